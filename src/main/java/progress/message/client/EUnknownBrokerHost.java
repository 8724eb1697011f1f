package progress.message.client;

/**
 * The broker host cannot be resolved or is malformed.
 */
public class EUnknownBrokerHost extends EGeneralException
{
    public EUnknownBrokerHost(String msg)
    {
        super(0, msg);
    }
}
