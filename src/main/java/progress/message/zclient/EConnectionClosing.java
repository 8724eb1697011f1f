package progress.message.zclient;

import progress.message.client.ENetworkFailure;

/**
 * Thrown when the connection is closing while a send waits to be enqueued.
 */
public class EConnectionClosing extends ENetworkFailure
{
    public EConnectionClosing()
    {
        super(0, null);
    }
}
