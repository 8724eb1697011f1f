package progress.message.client;

/**
 * Thrown when a connection is created without a message handler.
 */
public class EDefaultHandlerNotSet extends EGeneralException
{
    public EDefaultHandlerNotSet()
    {
        super(0);
    }
}
