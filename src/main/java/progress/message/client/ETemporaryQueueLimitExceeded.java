package progress.message.client;

/**
 * Thrown when no more temporary queues may be created.
 */
public class ETemporaryQueueLimitExceeded extends EGeneralException
{
    public ETemporaryQueueLimitExceeded(String msg)
    {
        super(0, msg);
    }
}
