package progress.message.client;

/**
 * Thrown by a connect on a connection that is already connected.
 */
public class EAlreadyConnected extends EGeneralException
{
    public EAlreadyConnected()
    {
        super(0);
    }
}
