package progress.message.net;

import java.io.IOException;

/**
 * Accepts connections over some transport.
 */
public abstract class ProgressServerSocket
{
    public ProgressServerSocket()
    {
    }

    /** Waits for the next connection. */
    public abstract ProgressSocket accept() throws IOException;

    public abstract void close() throws IOException;
}
