package progress.message.client;

/**
 * Thrown for a call that the object's state does not allow, with its error id.
 */
public class EUsage extends EGeneralException
{
    public EUsage(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
