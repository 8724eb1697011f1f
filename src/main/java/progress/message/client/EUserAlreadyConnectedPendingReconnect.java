package progress.message.client;

/**
 * The user is already connected and that connection is waiting to reconnect.
 */
public class EUserAlreadyConnectedPendingReconnect extends EGeneralException
{
    public EUserAlreadyConnectedPendingReconnect(String msg)
    {
        super(0, msg);
    }
}
