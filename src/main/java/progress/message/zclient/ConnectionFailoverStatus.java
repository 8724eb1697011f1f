package progress.message.zclient;

/**
 * The failover state the broker reported (FAILOVER_STATUS_NOTIFICATION): the state of the broker
 * the client is connected to (1, 2 or 3 when it takes clients; another state means it is a
 * standby), and the URLs of the local and of the standby brokers.
 */
public class ConnectionFailoverStatus
{
    private final int m_localState;
    private final String[] m_localURLs;
    private final String[] m_standbyURLs;

    public ConnectionFailoverStatus(int localState, String[] localURLs, String[] standbyURLs)
    {
        m_localState = localState;
        m_localURLs = localURLs;
        m_standbyURLs = standbyURLs;
    }

    public int getLocalState()
    {
        return m_localState;
    }

    public String[] getLocalURLs()
    {
        return m_localURLs;
    }

    public String[] getStandbyURLs()
    {
        return m_standbyURLs;
    }
}
