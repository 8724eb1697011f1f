package progress.message.client;

/**
 * The broker has rolled the transaction back.
 */
public class ETransactionRollbackByBroker extends ETransactionFailure
{
    public ETransactionRollbackByBroker(String msg)
    {
        super(0, msg);
    }
}
