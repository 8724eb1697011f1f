package progress.message.client;

/**
 * Broker status 157: the durable subscriber is not registered.
 */
public class EClientNotRegistered extends EGeneralException
{
    public EClientNotRegistered()
    {
        super(157);
    }
}
