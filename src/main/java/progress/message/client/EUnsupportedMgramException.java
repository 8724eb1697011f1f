package progress.message.client;

/**
 * Thrown when no mgram converter exists for a protocol version.
 */
public class EUnsupportedMgramException extends EGeneralException
{
    public EUnsupportedMgramException(String msg)
    {
        super(0, msg);
    }
}
