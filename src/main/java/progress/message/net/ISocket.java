package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * The socket a connection talks to its broker through: a plain TCP socket or a socket over an
 * EVS link (HTTP tunnel). The connection opens it, starts the handshake, then reads and writes
 * its streams with the buffer sizes it negotiates.
 */
public interface ISocket
{
    /**
     * Completes the connect that creating the socket leaves out.
     */
    public void startProgressHandshake() throws IOException;

    /**
     * The first call creates the stream; later calls give a stream with the new buffer sizes.
     */
    public InputStream getInputStream(int bufferSize, int minSize, int maxSize) throws IOException;

    public OutputStream getOutputStream(int bufferSize, int minSize, int maxSize) throws IOException;

    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream() throws IOException;

    /**
     * Keep-alive interval of the link in milliseconds, 0 for none.
     */
    public long getKeepAliveTimeout();

    public void setSoTimeout(int millis) throws IOException;

    public int getPort();

    public InetAddress getInetAddress();

    public void close() throws IOException;
}
