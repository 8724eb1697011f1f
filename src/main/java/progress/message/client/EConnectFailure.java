package progress.message.client;

/**
 * A connect refused by the broker, with its error id.
 */
public class EConnectFailure extends EGeneralException
{
    public EConnectFailure(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
