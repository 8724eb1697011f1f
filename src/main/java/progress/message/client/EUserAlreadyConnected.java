package progress.message.client;

/**
 * Broker status 129: the user (or durable subscriber) is already connected.
 */
public class EUserAlreadyConnected extends EGeneralException
{
    public EUserAlreadyConnected(String msg)
    {
        super(129, msg);
    }
}
