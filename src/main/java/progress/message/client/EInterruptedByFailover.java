package progress.message.client;

/**
 * Thrown when a send is interrupted by a fault-tolerant reconnect; the caller sends again.
 */
public class EInterruptedByFailover extends EInterrupted
{
    public EInterruptedByFailover()
    {
        super();
    }
}
