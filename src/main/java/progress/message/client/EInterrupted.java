package progress.message.client;

/**
 * Thrown when a wait of the client is interrupted.
 */
public class EInterrupted extends EGeneralException
{
    public EInterrupted()
    {
        super(0);
    }
}
