package progress.message.client;

/**
 * A failed transaction operation, with its error id.
 */
public class ETransactionFailure extends EGeneralException
{
    public ETransactionFailure(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
