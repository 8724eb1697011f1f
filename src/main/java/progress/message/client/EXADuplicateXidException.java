package progress.message.client;

/**
 * Thrown when an xid is already known to the broker.
 */
public class EXADuplicateXidException extends EGeneralException
{
    public EXADuplicateXidException(String msg)
    {
        super(0, msg);
    }
}
