package progress.message.client;

/**
 * Thrown when the broker redirects the client to its fault-tolerant peer; the message is the new broker URL.
 */
public class EBrokerFailoverRedirected extends EGeneralException
{
    public EBrokerFailoverRedirected(String newBrokerURL)
    {
        super(0, newBrokerURL);
    }
}
