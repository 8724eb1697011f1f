package progress.message.client;

/**
 * Thrown when the broker redirects the client to another broker.
 */
public class EBrokerRedirected extends EGeneralException
{
    private final String m_newBrokerURL;

    public EBrokerRedirected(String newBrokerURL)
    {
        super(0, newBrokerURL);
        m_newBrokerURL = newBrokerURL;
    }

    public String getNewBrokerURL()
    {
        return m_newBrokerURL;
    }
}
