package progress.message.client;

/**
 * Thrown when the connection can no longer be used.
 */
public class EUnusableConnection extends EGeneralException
{
    public EUnusableConnection()
    {
        super(0);
    }
}
