package progress.message.client;

/**
 * Thrown when an envelope holds no message.
 */
public class EEmptyEnvelope extends EGeneralException
{
    public EEmptyEnvelope()
    {
        super(0);
    }
}
