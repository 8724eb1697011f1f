package progress.message.client;

/**
 * Thrown by an operation that this client does not offer.
 */
public class ENotImplemented extends EGeneralException
{
    public ENotImplemented(String msg)
    {
        super(0, msg);
    }
}
