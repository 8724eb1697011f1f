/*
 * Security failures keep EGeneralException's error id; the one-argument constructor sets it to 0.
 */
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

    public ESecurityGeneralException(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
