package progress.message.client;

/**
 * Thrown for a time to live that is not valid.
 */
public class EInvalidTTLException extends EGeneralException
{
    public EInvalidTTLException(String msg)
    {
        super(0, msg);
    }
}
