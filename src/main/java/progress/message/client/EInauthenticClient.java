package progress.message.client;

/**
 * The broker refused the client's credentials.
 */
public class EInauthenticClient extends ESecurityGeneralException
{
    public EInauthenticClient()
    {
        super(null);
    }
}
