package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A connection to a broker over some transport. The constructor does not connect;
 * startTransportHandshake does.
 */
public abstract class ProgressSocket
{
    public ProgressSocket()
    {
    }

    /** Connects the transport. */
    public abstract void startTransportHandshake() throws IOException;

    /**
     * @param bufferSize initial buffer size, 0 or less for an unbuffered stream
     */
    public abstract InputStream getInputStream(int bufferSize, int minSize, int maxSize) throws IOException;

    /**
     * @param bufferSize buffer size, 0 or less for an unbuffered stream
     */
    public abstract OutputStream getOutputStream(int bufferSize, int minSize, int maxSize) throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    /** @return longest time in ms the connection may stay idle, 0 for no limit */
    public abstract long getKeepAliveTimeout();

    public abstract void setSoTimeout(int millis) throws IOException;

    public abstract int getPort();

    public abstract InetAddress getInetAddress();

    public abstract void close() throws IOException;
}
