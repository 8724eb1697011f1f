package progress.message.client;

/**
 * Base of the security failures.
 */
public class ESecurityGeneralException extends EGeneralException
{
    public ESecurityGeneralException(String msg)
    {
        super(0, msg);
    }
}
