package progress.message.client;

/**
 * Thrown when an anonymous principal tries to connect.
 */
public class EAnonymousConnectionDisallowed extends EGeneralException
{
    public EAnonymousConnectionDisallowed()
    {
        super(0);
    }
}
