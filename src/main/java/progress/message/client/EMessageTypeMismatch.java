package progress.message.client;

/**
 * Thrown when a reply message is not of the type expected.
 */
public class EMessageTypeMismatch extends EGeneralException
{
    public EMessageTypeMismatch(String msg)
    {
        super(0, msg);
    }
}
