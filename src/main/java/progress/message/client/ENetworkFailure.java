package progress.message.client;

/**
 * A failure of the link to the broker, with its error id.
 */
public class ENetworkFailure extends EGeneralException
{
    public ENetworkFailure(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
