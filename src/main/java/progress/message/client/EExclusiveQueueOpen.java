package progress.message.client;

/**
 * The connection cannot resume because an exclusive queue it used is open elsewhere.
 */
public class EExclusiveQueueOpen extends EGeneralException
{
    public EExclusiveQueueOpen(String msg)
    {
        super(0, msg);
    }
}
