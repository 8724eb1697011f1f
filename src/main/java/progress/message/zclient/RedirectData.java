package progress.message.zclient;

/** The outcome of a connect loop that the broker redirected (load balancing): the new URL. */
public class RedirectData
{
    private final String m_newBrokerURL;

    public RedirectData(String newBrokerURL)
    {
        m_newBrokerURL = newBrokerURL;
    }

    public String getNewBrokerURL()
    {
        return m_newBrokerURL;
    }
}
