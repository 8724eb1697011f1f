package progress.message.client;

/**
 * Thrown when a message that was never sent is asked for its send data.
 */
public class EMessageNotSent extends EGeneralException
{
    public EMessageNotSent(String msg)
    {
        super(0, msg);
    }
}
