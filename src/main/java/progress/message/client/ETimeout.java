package progress.message.client;

/**
 * Thrown when a wait of the client times out.
 */
public class ETimeout extends EGeneralException
{
    public ETimeout()
    {
        super(0);
    }

    public ETimeout(String msg)
    {
        super(0, msg);
    }
}
