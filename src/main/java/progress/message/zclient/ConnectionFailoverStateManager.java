package progress.message.zclient;

import progress.message.msg.IFailoverStatusNotificationHandle;

/**
 * Keeps the failover status of a connection's broker from its notifications and tells the
 * connection's reconnect helper the broker URLs to use on a reconnect.
 */
public class ConnectionFailoverStateManager
{
    private final Connection m_conn;
    private ConnectionFailoverStatus m_status = new ConnectionFailoverStatus(0, null, null);

    public ConnectionFailoverStateManager(Connection conn)
    {
        m_conn = conn;
    }

    /** Takes a FAILOVER_STATUS_NOTIFICATION. */
    public void update(IFailoverStatusNotificationHandle h)
    {
        ConnectionFailoverStatus s = new ConnectionFailoverStatus(h.getState(), h.getLocalURLs(), h.getStandbyURLs());
        synchronized (this) {
            m_status = s;
        }
        ReconnectHelper rh = m_conn.getReconnector();
        if (rh != null && (s.getLocalURLs() != null || s.getStandbyURLs() != null))
            rh.notifyRedundancyAssociation(s.getLocalURLs(), s.getStandbyURLs());
    }

    public synchronized ConnectionFailoverStatus getConnectionFailoverStatus()
    {
        return m_status;
    }
}
