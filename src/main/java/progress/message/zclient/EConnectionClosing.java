package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * Thrown when the connection is closing while a send waits to be enqueued.
 */
public class EConnectionClosing extends EGeneralException
{
    public EConnectionClosing()
    {
        super(0);
    }
}
