package progress.message.client;

/**
 * Thrown when the connection is not connected (error id 106, connection closed).
 */
public class ENotConnected extends ENetworkFailure
{
    public ENotConnected()
    {
        super(106, null);
    }
}
