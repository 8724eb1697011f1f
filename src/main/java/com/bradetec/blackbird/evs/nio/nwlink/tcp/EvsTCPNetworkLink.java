/*
 * Carries a byte stream over a single NIO TCP channel: either a listening server channel that
 * accept turns into new links, or a client channel that connect opens to the configured remote
 * address. Accepted channels go through the same constructor path as client channels, so they get
 * the same config, socket options and blocking mode. addWrite appends to a first-in, first-out
 * queue that write drains in order, telling each listener when its buffer is empty. A stalled
 * non-blocking step ORs its operation bit into the caller's result; accept, connect and write
 * clear only their own bit once they succeed.
 */
package com.bradetec.blackbird.evs.nio.nwlink.tcp;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;

/**
 * The "tcp" network link: a SocketChannel (client and accepted links, mode 1) or a listening
 * ServerSocketChannel (mode 0), blocking or non-blocking as the configuration says. Writes are
 * queued by addWrite and written by write; a non-blocking operation that cannot go on returns
 * with the channel and the SelectionKey operation to wait for in the link result.
 */
public final class EvsTCPNetworkLink implements IEvsNetworkLink
{
    private final INetworkLinkConfig m_config;
    /**
     * Read from the config once; the channel is switched to this mode in the constructor and it
     * stays fixed for the life of the link.
     */
    private final boolean m_blocking;

    /** listening links only */
    private final ServerSocketChannel m_serverChannel;

    /** client and accepted links only */
    private final SocketChannel m_channel;

    /**
     * Buffers waiting to be written, oldest first; the head stays in place until write has sent
     * all of its bytes, so a partly written buffer resumes where it stopped.
     */
    private final ArrayDeque<WriteHolder> m_writeQueue = new ArrayDeque<WriteHolder>();

    /**
     * @param mode    0 listens on the configured local address and port (port 0 or less: any
     *                free port), 1 connects to the configured remote address and port
     * @param channel the ServerSocketChannel (mode 0) or SocketChannel (mode 1) to use, or null
     *                to open one
     */
    public EvsTCPNetworkLink(int mode, SelectableChannel channel, INetworkLinkConfig config)
    throws EEvsIOException
    {
        m_config = config;
        m_blocking = config.getBlockingIO();
        try
        {
            if (mode == 0)
            {
                m_channel = null;
                // A channel passed in is used as given and must suit the mode, or the cast throws
                // ClassCastException.
                m_serverChannel = (channel != null) ? (ServerSocketChannel) channel : ServerSocketChannel.open();
                // A channel that is already bound (local port other than -1) keeps its address and
                // backlog; only an unbound one gets the buffer size and is bound here.
                if (m_serverChannel.socket().getLocalPort() == -1)
                {
                    // accepted sockets take their receive buffer size from the listening one
                    if (config.getSocketMaxRcvBufferSize() > 0)
                    {
                        // Set before bind, so the size is in place before any connection is
                        // accepted.
                        m_serverChannel.socket().setReceiveBufferSize(config.getSocketMaxRcvBufferSize());
                    }
                    String host = config.getLocalInterfaceAddress();
                    // Negative ports become 0, which binds to any free port: -1 gives 0, while
                    // 8080 stays 8080.
                    int port = Math.max(0, config.getLocalPort());
                    // With no interface address the socket binds to the wildcard address and
                    // listens on all local interfaces.
                    InetSocketAddress address = (host == null) ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
                    // The name could not be looked up; the channel is closed here because the
                    // EEvsIOException thrown next is not an IOException and skips the cleanup in
                    // the catch block.
                    if (address.isUnresolved())
                    {
                        m_serverChannel.close();
                        throw new EEvsIOException("Unknown local host: " + host, new UnknownHostException(host));
                    }
                    // ServerSocketChannel.bind treats a backlog of 0 or less as the
                    // implementation's default.
                    m_serverChannel.bind(address, config.getTCPServerBackLog());
                }
                // Done for channels passed in as well, so a bound channel handed in still takes
                // this link's blocking mode.
                m_serverChannel.configureBlocking(m_blocking);
            }
            else if (mode == 1)
            {
                m_serverChannel = null;
                m_channel = (channel != null) ? (SocketChannel) channel : SocketChannel.open();
                // Options are set before connect, so sizes and timeout hold from the first byte;
                // channels from accept pass through here too.
                applySocketOptions(m_channel.socket());
                m_channel.configureBlocking(m_blocking);
            }
            else
            {
                // Nothing has been opened at this point, and this exception is not an IOException,
                // so no cleanup runs.
                throw new EEvsIOException("Invalid TCP link type: " + mode);
            }
        }
        catch (IOException e)
        {
            try
            {
                // Only a channel this constructor opened is closed; a channel passed in stays
                // open, which is why accept closes its accepted channel itself.
                if (channel == null)
                {
                    // close uses neither argument and closes whichever channel field was set
                    // before the failure; a final field not yet assigned still reads as null.
                    close(null, true);
                }
            }
            catch (Exception ignored)
            {
            }
            throw new EEvsIOException("TCP link create", e);
        }
    }

    /**
     * Copies the configured options onto a client or accepted socket; no-delay and keep-alive are
     * always set, while sizes and timeout of 0 or less are skipped so the socket keeps its
     * defaults.
     */
    private void applySocketOptions(Socket socket) throws IOException
    {
        socket.setTcpNoDelay(m_config.getTCPNoDelay());
        socket.setKeepAlive(m_config.getTCPKeelAlive());
        if (m_config.getTCPLinger())
        {
            // Linger is only turned on here; when the config has it off, the socket's own setting
            // is left unchanged.
            socket.setSoLinger(true, m_config.getTCPLingerTime());
        }
        if (m_config.getSocketMaxSendBufferSize() > 0)
        {
            socket.setSendBufferSize(m_config.getSocketMaxSendBufferSize());
        }
        if (m_config.getSocketMaxRcvBufferSize() > 0)
        {
            socket.setReceiveBufferSize(m_config.getSocketMaxRcvBufferSize());
        }
        if (m_config.getSocketSoTimeout() > 0)
        {
            socket.setSoTimeout(m_config.getSocketSoTimeout());
        }
    }

    public IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (m_serverChannel == null)
        {
            throw new EEvsIOException("Accept not supported for client link");
        }
        try
        {
            // In blocking mode this waits for a connection; in non-blocking mode it returns null
            // at once when none is pending.
            SocketChannel accepted = m_serverChannel.accept();
            if (accepted == null)
            {
                // The caller waits for OP_ACCEPT on the listening channel and then calls accept
                // again.
                result.channel = m_serverChannel;
                result.blockingOps |= SelectionKey.OP_ACCEPT;
                return null;
            }
            result.blockingOps &= ~SelectionKey.OP_ACCEPT;
            try
            {
                // The accepted channel takes the mode 1 path with this link's config; connect on
                // the new link then returns true at once, since the channel is already connected.
                return new EvsTCPNetworkLink(1, accepted, m_config);
            }
            catch (EEvsIOException e)
            {
                // The constructor leaves a channel passed in open when it fails, so the accepted
                // channel is closed here before the error is rethrown.
                try
                {
                    accepted.close();
                }
                catch (IOException ignored)
                {
                }
                throw e;
            }
        }
        catch (IOException e)
        {
            throw new EEvsIOException("TCP link accept", e);
        }
    }

    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (m_channel == null)
        {
            throw new EEvsIOException("Connect not supported for listening link");
        }
        try
        {
            boolean connected;
            // Three states: already connected, a non-blocking connect still in progress, or no
            // connect started yet.
            if (m_channel.isConnected())
            {
                // accepted links are connected already
                connected = true;
            }
            else if (m_channel.isConnectionPending())
            {
                // Returns false while the handshake is still running, and throws IOException if
                // the connection failed.
                connected = m_channel.finishConnect();
            }
            else
            {
                String host = m_config.getRemoteInterfaceAddress();
                // The remote address is looked up here on each fresh connect, not in the
                // constructor.
                InetSocketAddress address = new InetSocketAddress(host, m_config.getRemotePort());
                if (address.isUnresolved())
                {
                    throw new EEvsIOException("Unknown host: " + host, new UnknownHostException(host));
                }
                // A blocking channel returns only once connected; a non-blocking one usually
                // returns false, and the next connect call goes to finishConnect.
                connected = m_channel.connect(address);
            }
            if (connected)
            {
                // Clears only the connect bit, so bits left by other pending operations in the
                // same result stay set.
                result.blockingOps &= ~SelectionKey.OP_CONNECT;
            }
            else
            {
                result.channel = m_channel;
                result.blockingOps |= SelectionKey.OP_CONNECT;
            }
            return connected;
        }
        catch (IOException e)
        {
            throw new EEvsIOException("TCP link connect", e);
        }
    }

    public INetworkLinkConfig getNetworkLinkConfig()
    {
        return m_config;
    }

    public boolean isBlocking()
    {
        return m_blocking;
    }

    public void setSOTimeout(int timeout) throws EEvsIOException
    {
        try
        {
            if (m_channel != null)
            {
                m_channel.socket().setSoTimeout(timeout);
            }
            else
            {
                m_serverChannel.socket().setSoTimeout(timeout);
            }
        }
        catch (IOException e)
        {
            throw new EEvsIOException("TCP link set SO timeout", e);
        }
    }

    public int getSOTimeout() throws EEvsIOException
    {
        try
        {
            return (m_channel != null) ? m_channel.socket().getSoTimeout() : m_serverChannel.socket().getSoTimeout();
        }
        catch (IOException e)
        {
            throw new EEvsIOException("TCP link get SO timeout", e);
        }
    }

    public int read(ByteBuffer dst, EvsNetworkLinkResult result) throws EEvsIOException
    {
        try
        {
            int nRead = m_channel.read(dst);
            // A 0 from a full dst is not a stall, so no wait is asked for: a dst with 0 bytes
            // remaining returns 0 and leaves blockingOps untouched. A -1 at end of stream is
            // returned as is.
            if (nRead == 0 && dst.hasRemaining())
            {
                // non-blocking and nothing there yet
                result.channel = m_channel;
                result.blockingOps |= SelectionKey.OP_READ;
            }
            return nRead;
        }
        catch (IOException e)
        {
            throw new EEvsIOException("TCP link read", e);
        }
    }

    public void addWrite(ByteBuffer src, IEvsAsyncWriteListener listener) throws EEvsIOException
    {
        // Checked here so the queue never holds a null buffer.
        if (src == null)
        {
            throw new NullPointerException("null write buffer");
        }
        // Nothing is sent here; data only leaves when write is called.
        m_writeQueue.add(new WriteHolder(src, listener));
    }

    public boolean write(EvsNetworkLinkResult result) throws EEvsIOException
    {
        try
        {
            while (!m_writeQueue.isEmpty())
            {
                WriteHolder holder = m_writeQueue.peek();
                // Writes as much of the head buffer as the socket takes; a blocking channel writes
                // the whole buffer before returning.
                m_channel.write(holder.data);
                // For example, if the socket takes 6000 bytes of a 10000-byte buffer, the buffer
                // stays at the head with position 6000, and the next write call sends the other
                // 4000.
                if (holder.data.hasRemaining())
                {
                    // non-blocking and the socket's send buffer is full
                    result.channel = m_channel;
                    result.blockingOps |= SelectionKey.OP_WRITE;
                    return false;
                }
                // Removed before the listener runs, so a buffer the listener passes to addWrite
                // goes behind the rest and is written in this same loop.
                m_writeQueue.remove();
                if (holder.listener != null)
                {
                    holder.listener.onAsyncWriteComplete(holder.data);
                }
            }
            // An empty queue counts as done, so write with nothing queued returns true.
            result.blockingOps &= ~SelectionKey.OP_WRITE;
            return true;
        }
        catch (IOException e)
        {
            throw new EEvsIOException("TCP link write", e);
        }
    }

    /**
     * Closes the channel at once; a thread blocked on it gets an exception, the peer's stream
     * ends. Writes still queued are dropped.
     */
    public boolean close(EvsNetworkLinkResult result, boolean blocking) throws EEvsIOException
    {
        try
        {
            // Only one of the two channels is set on any link, so at most one close runs; result
            // and blocking are not used, and the call finishes at once.
            if (m_channel != null)
            {
                m_channel.close();
            }
            if (m_serverChannel != null)
            {
                m_serverChannel.close();
            }
            return true;
        }
        catch (IOException e)
        {
            throw new EEvsIOException("TCP link close", e);
        }
    }

    public int getPort()
    {
        if (m_channel == null)
        {
            // For a listening link this is the local port, or -1 while the channel is not bound.
            return m_serverChannel.socket().getLocalPort();
        }
        Socket socket = m_channel.socket();
        // Before the socket is connected, the configured remote port is returned instead of the
        // peer's.
        return socket.isConnected() ? socket.getPort() : m_config.getRemotePort();
    }

    public InetAddress getInetAddress()
    {
        // For a listening link this is the bound local address; for a client link it is the peer's
        // address, which is null until connected.
        return (m_channel == null) ? m_serverChannel.socket().getInetAddress() : m_channel.socket().getInetAddress();
    }

    public SelectableChannel getChannel()
    {
        return m_channel;
    }

    public SelectableChannel getServerChannel()
    {
        return m_serverChannel;
    }

    public int getRequestedHeaderReserve()
    {
        // TCP adds no framing, so writers need keep no space in front of or behind a buffer.
        return 0;
    }

    public int getRequestedTrailerReserve()
    {
        return 0;
    }

    public long getKeepAlive()
    {
        // 0 means that a TCP link sets no idle limit.
        return 0;
    }

    public String toString()
    {
        // Either socket address prints as null while that side is not yet bound or connected.
        return (m_channel == null) ? "TCP link listening on " + m_serverChannel.socket().getLocalSocketAddress()
                                   : "TCP link " + m_channel.socket().getLocalSocketAddress() + "->" + m_channel.socket().getRemoteSocketAddress();
    }

    /**
     * Pairs a queued buffer with the listener to tell once the buffer is fully written; the
     * listener may be null.
     */
    private static final class WriteHolder
    {
        final ByteBuffer data;
        final IEvsAsyncWriteListener listener;

        WriteHolder(ByteBuffer data, IEvsAsyncWriteListener listener)
        {
            this.data = data;
            this.listener = listener;
        }
    }
}
