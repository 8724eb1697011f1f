package progress.message.zclient;

import progress.message.client.ESecurityGeneralException;

/**
 * The security attributes asked for cannot be combined.
 */
public class ESecurityInvalidLogistics extends ESecurityGeneralException
{
    public ESecurityInvalidLogistics(String msg)
    {
        super(msg);
    }
}
