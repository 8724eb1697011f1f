package progress.message.client;

/**
 * The broker failed to authenticate itself to the client.
 */
public class EInauthenticBroker extends ESecurityGeneralException
{
    public EInauthenticBroker()
    {
        super(null);
    }
}
