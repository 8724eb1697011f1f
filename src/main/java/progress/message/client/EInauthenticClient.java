package progress.message.client;

/**
 * The broker refused the client's credentials: error id -25, the connect failure code of it.
 */
public class EInauthenticClient extends ESecurityGeneralException
{
    public EInauthenticClient()
    {
        super(-25, "the broker refused the client's credentials");
    }
}
