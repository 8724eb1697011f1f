package progress.message.zclient;

/** The outcome of a connect loop that found a standby broker: the URL of the active one. */
public class FailoverRedirectData
{
    private final String m_newBrokerURL;

    public FailoverRedirectData(String newBrokerURL)
    {
        m_newBrokerURL = newBrokerURL;
    }

    public String getNewBrokerURL()
    {
        return m_newBrokerURL;
    }
}
