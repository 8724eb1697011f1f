package progress.message.client;

/**
 * Thrown for a transaction that the broker does not know.
 */
public class EUnknownTransaction extends EGeneralException
{
    public EUnknownTransaction(String msg)
    {
        super(0, msg);
    }
}
