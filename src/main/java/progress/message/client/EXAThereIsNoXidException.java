package progress.message.client;

/**
 * Thrown for an xid that the broker does not know.
 */
public class EXAThereIsNoXidException extends EGeneralException
{
    public EXAThereIsNoXidException(String msg)
    {
        super(0, msg);
    }
}
