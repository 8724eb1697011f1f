package progress.message.zclient;

import java.io.IOException;

import progress.message.net.ISocket;

/**
 * One socket to the broker with its sender and listener threads, shared by the channels of a
 * connection. It also tells whether the socket is still connecting.
 */
public class ConnectionContext
{
    private final ISocket m_socket;
    private final ClientSender m_sender;
    private final ClientListener m_listener;
    private long m_socketId = 0;
    private boolean m_connectInProgress = false;
    private boolean m_closed = false;

    public ConnectionContext(ISocket socket, ClientSender sender, ClientListener listener)
    {
        m_socket = socket;
        m_sender = sender;
        m_listener = listener;
    }

    public ISocket getSocket()
    {
        return m_socket;
    }

    public ClientSender getClientSender()
    {
        return m_sender;
    }

    public ClientListener getClientListener()
    {
        return m_listener;
    }

    public synchronized long getSocketId()
    {
        return m_socketId;
    }

    public synchronized void setSocketId(long id)
    {
        m_socketId = id;
    }

    /** Registers a channel of the socket with its sender and listener. */
    public void newChannel(Connection conn, int channel)
    {
        m_sender.newChannel(conn, channel);
        m_listener.newChannel(conn, channel);
    }

    public synchronized void setConnectInProgress()
    {
        m_connectInProgress = true;
    }

    public synchronized void clearConnectInProgress()
    {
        m_connectInProgress = false;
    }

    public synchronized boolean isConnectInProgress()
    {
        return m_connectInProgress;
    }

    /** Closes the socket; the threads see it and end. */
    public void close()
    {
        synchronized (this) {
            if (m_closed)
                return;
            m_closed = true;
        }
        try {
            m_socket.close();
        } catch (IOException e) {
            // the socket is gone either way
        }
    }

    public String toString()
    {
        return "ConnectionContext[socket " + m_socketId + ", " + m_socket + "]";
    }
}
