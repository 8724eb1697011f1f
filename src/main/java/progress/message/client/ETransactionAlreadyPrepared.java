package progress.message.client;

/**
 * Thrown when a prepared transaction is used as an open one.
 */
public class ETransactionAlreadyPrepared extends EGeneralException
{
    public ETransactionAlreadyPrepared(String msg)
    {
        super(0, msg);
    }
}
