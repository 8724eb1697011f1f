package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * Thrown when an mgram that carries no tracking number is asked for one.
 */
public class ENoTrackingNum extends EGeneralException
{
    public ENoTrackingNum()
    {
        super(0);
    }
}
