package progress.message.client;

/**
 * Thrown when a request finds no subscriber to answer it.
 */
public class ENoSubscribersFound extends EGeneralException
{
    public ENoSubscribersFound(String msg)
    {
        super(0, msg);
    }
}
