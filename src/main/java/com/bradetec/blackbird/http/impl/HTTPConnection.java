package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsEOFException;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPConnection;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP connection over a "tcp" network link: a line reader and an input buffer in front of
 * the link, and header bytes buffered until the message body (or the end of the header) is
 * queued. A client connection makes its link on connect and can be closed and connected again;
 * a server connection gets the link it was accepted on.
 */
public class HTTPConnection implements IHTTPConnection
{
    private static final int INITIAL_INPUT_SIZE = 16384;

    /** client side: the settings the link is made from; null on the server side */
    private final INetworkLinkConfig m_config;

    private IEvsNetworkLink m_transport;
    private boolean m_connected;

    /** unread input between position and limit */
    private ByteBuffer m_in = emptyInput();

    /** header bytes not queued on the link yet */
    private final ByteArrayOutputStream m_out = new ByteArrayOutputStream(512);

    /** read the link one byte at a time, so that nothing past a line is taken off it */
    private boolean m_exactReads = false;

    /**
     * Client side connection; the link is made and connected by connect().
     * @param config remote host and port and the link settings
     */
    public HTTPConnection(INetworkLinkConfig config)
    {
        m_config = config;
    }

    /**
     * Server side connection on an accepted link.
     */
    public HTTPConnection(IEvsNetworkLink transport)
    {
        m_config = null;
        m_transport = transport;
        m_connected = true;
    }

    private static ByteBuffer emptyInput()
    {
        ByteBuffer in = ByteBuffer.allocate(INITIAL_INPUT_SIZE);
        in.limit(0);
        return in;
    }

    /**
     * Makes the link if there is none and connects it.
     * @return false if the connect would block
     */
    public synchronized boolean connect(EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (m_transport == null)
        {
            m_transport = EvsNetworkLinkFactory.create("tcp", 1, null, m_config);
            m_in = emptyInput();
            m_out.reset();
        }
        if (!m_connected)
        {
            m_connected = m_transport.connect(result);
        }
        return m_connected;
    }

    public synchronized boolean isConnected()
    {
        return m_connected;
    }

    public int getRemotePort()
    {
        IEvsNetworkLink transport = m_transport;
        return (transport == null) ? -1 : transport.getPort();
    }

    public InetAddress getRemoteInetAddress()
    {
        IEvsNetworkLink transport = m_transport;
        return (transport == null) ? null : transport.getInetAddress();
    }

    public Object getTransport()
    {
        return m_transport;
    }

    void setExactReads(boolean exactReads)
    {
        m_exactReads = exactReads;
    }

    /** @return the number of bytes read from the link and not taken yet */
    public synchronized int available()
    {
        return m_in.remaining();
    }

    /**
     * Reads into the buffer.
     * @return the bytes read, 0 if it would block
     * @throws EEvsEOFException at the end of the stream
     */
    synchronized int read(ByteBuffer dst, EvsNetworkLinkResult result) throws EEvsIOException
    {
        int n = read(dst, dst.remaining(), result);
        if (n == -1)
        {
            throw new EEvsEOFException(prAccessor.getString("HTTP connection closed by peer"));
        }
        return n;
    }

    /**
     * Reads at most max bytes into the buffer, the buffered input first.
     * @return the bytes read, 0 if it would block, -1 at the end of the stream
     */
    synchronized int read(ByteBuffer dst, int max, EvsNetworkLinkResult result) throws EEvsIOException
    {
        int want = Math.min(max, dst.remaining());
        if (m_in.hasRemaining())
        {
            int n = Math.min(want, m_in.remaining());
            ByteBuffer src = m_in.duplicate();
            src.limit(src.position() + n);
            dst.put(src);
            m_in.position(m_in.position() + n);
            return n;
        }
        if (want <= 0)
        {
            return 0;
        }
        int oldLimit = dst.limit();
        dst.limit(dst.position() + want);
        try
        {
            return transport().read(dst, result);
        }
        finally
        {
            dst.limit(oldLimit);
        }
    }

    /**
     * Reads one line.
     * @return the line without its CRLF, or null if it is not complete yet (would block)
     * @throws EEvsEOFException at the end of the stream
     */
    synchronized String readLine(int maxLen, EvsNetworkLinkResult result) throws EEvsIOException
    {
        while (true)
        {
            int pos = m_in.position();
            for (int i = pos; i < m_in.limit(); i++)
            {
                if (m_in.get(i) == '\n')
                {
                    int end = (i > pos && m_in.get(i - 1) == '\r') ? i - 1 : i;
                    byte[] line = new byte[end - pos];
                    m_in.get(line);
                    m_in.position(i + 1);
                    return new String(line, StandardCharsets.ISO_8859_1);
                }
            }
            if (m_in.remaining() >= maxLen)
            {
                throw new EEvsIOException(prAccessor.getString("HTTP line too long"));
            }
            int n = readMore(m_exactReads ? 1 : 0, result);
            if (n == -1)
            {
                throw new EEvsEOFException(prAccessor.getString("HTTP connection closed by peer"));
            }
            if (n == 0)
            {
                return null;
            }
        }
    }

    /**
     * Reads until at least n bytes are buffered.
     * @return false if it would block
     * @throws EEvsEOFException at the end of the stream
     */
    public synchronized boolean fill(int n, EvsNetworkLinkResult result) throws EEvsIOException
    {
        while (m_in.remaining() < n)
        {
            int nRead = readMore(0, result);
            if (nRead == -1)
            {
                throw new EEvsEOFException(prAccessor.getString("HTTP connection closed by peer"));
            }
            if (nRead == 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads what the link has into the input buffer, as long as less than limit bytes are
     * buffered.
     * @return the bytes read, 0 if none, -1 at the end of the stream
     */
    public synchronized int readAhead(int limit, EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (m_in.remaining() >= limit)
        {
            return 0;
        }
        return readMore(limit - m_in.remaining(), result);
    }

    /**
     * Appends what the link has to the input buffer, which grows when full.
     * @param max read at most this many bytes; 0 for no limit
     */
    private int readMore(int max, EvsNetworkLinkResult result) throws EEvsIOException
    {
        m_in.compact();
        if (!m_in.hasRemaining())
        {
            ByteBuffer larger = ByteBuffer.allocate(m_in.capacity() * 2);
            m_in.flip();
            larger.put(m_in);
            m_in = larger;
        }
        if (max > 0 && m_in.remaining() > max)
        {
            m_in.limit(m_in.position() + max);
        }
        try
        {
            return transport().read(m_in, result);
        }
        finally
        {
            m_in.flip();
        }
    }

    /**
     * Buffers header bytes; they go out ahead of the next body buffer or on commit.
     */
    void bufferedWrite(byte[] data, EvsNetworkLinkResult result)
    {
        m_out.write(data, 0, data.length);
    }

    /**
     * Queues a body buffer behind the buffered header bytes.
     * @param listener told when the buffer is written, or null
     */
    void addData(ByteBuffer data, IEvsAsyncWriteListener listener) throws EEvsIOException
    {
        if (m_out.size() > 0)
        {
            commitBufferedData(null);
        }
        transport().addWrite(data, listener);
    }

    /**
     * Queues the buffered header bytes.
     * @param listener told when they are written, or null
     * @return true: queuing does not block, write() sends them
     */
    boolean commitBufferedData(IEvsAsyncWriteListener listener) throws EEvsIOException
    {
        transport().addWrite(ByteBuffer.wrap(m_out.toByteArray()), listener);
        m_out.reset();
        return true;
    }

    /**
     * Writes what is queued.
     * @return false if it would block
     */
    boolean write(EvsNetworkLinkResult result) throws EEvsIOException
    {
        return transport().write(result);
    }

    private IEvsNetworkLink transport() throws EEvsIOException
    {
        if (m_transport == null)
        {
            throw new EEvsIOException(prAccessor.getString("HTTP connection closed"));
        }
        return m_transport;
    }

    /**
     * Closes the link; input read before stays readable. A client connection connects a new
     * link, with empty buffers, on its next connect().
     */
    public synchronized void close(EvsNetworkLinkResult result) throws EEvsIOException
    {
        IEvsNetworkLink transport = m_transport;
        m_transport = null;
        m_connected = false;
        if (transport != null)
        {
            transport.close(result, true);
        }
    }

    public String toString()
    {
        return "HTTP connection on " + m_transport;
    }
}
