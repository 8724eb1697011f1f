package progress.message.client;

/**
 * Thrown when a reply is asked of an envelope that is not a request.
 */
public class EEnvelopeIsNotRequest extends EGeneralException
{
    public EEnvelopeIsNotRequest()
    {
        super(0);
    }
}
