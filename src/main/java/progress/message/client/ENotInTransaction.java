package progress.message.client;

/**
 * Thrown when a transaction operation is used outside a transaction.
 */
public class ENotInTransaction extends EGeneralException
{
    public ENotInTransaction(String msg)
    {
        super(0, msg);
    }
}
