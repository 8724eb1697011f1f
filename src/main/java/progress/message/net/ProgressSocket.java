package progress.message.net;

import java.io.IOException;

/**
 * A connection to a broker over some transport. The constructor does not connect;
 * startTransportHandshake does, and it is the connect that startProgressHandshake completes.
 */
public abstract class ProgressSocket implements ISocket
{
    public ProgressSocket()
    {
    }

    /** Connects the transport. */
    public abstract void startTransportHandshake() throws IOException;

    public void startProgressHandshake() throws IOException
    {
        startTransportHandshake();
    }
}
