package progress.message.client;

/**
 * Thrown for a port outside 0..65535.
 */
public class EInvalidPort extends EGeneralException
{
    public EInvalidPort(String msg)
    {
        super(0, msg);
    }
}
