package progress.message.zclient;

import java.io.IOException;

import progress.message.net.ISocket;

/**
 * Base of Connection: the socket to the broker and the debug members.
 */
public abstract class BaseConnection extends DebugObject
{
    /** The socket to the broker; set by connect. */
    protected ISocket m_socket = null;

    public BaseConnection()
    {
        super();
    }

    /**
     * Closes the socket to the broker. The listener sees the end of its stream and reports the
     * drop.
     */
    public void close()
    {
        ISocket s = m_socket;
        if (s == null)
            return;
        try {
            s.close();
        } catch (IOException e) {
            if (DEBUG)
                debug("close: " + e);
        }
    }
}
