package progress.message.net;

import progress.message.client.EGeneralException;

/**
 * The socket to the broker did not connect within the connect timeout.
 */
public class ESocketConnectTimeout extends EGeneralException
{
    public ESocketConnectTimeout(String msg)
    {
        super(0, msg);
    }
}
