package progress.message.zclient;

import java.util.Vector;

import progress.message.client.EBrokerFailoverRedirected;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.net.ESocketConnectTimeout;

/**
 * Connects a fault tolerant connection: tries the brokers of its connect table (the URLs it was
 * given, from the chosen one on, then the local and standby URLs its broker reported) until one
 * takes it. It goes on trying round after round within the connection's initial connect timeout
 * (a first connect) or failover reconnect timeout (a recovery), unless the reconnect is preempted.
 */
public class ReconnectHelper
{
    private static final long RETRY_PAUSE = 1000L;

    private final Connection m_conn;
    private String[] m_initialChoices = new String[0];
    private int m_initialOffset = 0;
    private String[] m_localURLs = null;
    private String[] m_standbyURLs = null;
    private String[] m_connectTable = new String[0];
    private volatile boolean m_preempted = false;

    public ReconnectHelper(Connection conn)
    {
        m_conn = conn;
    }

    /**
     * Connects to url; when the broker there is a standby that redirects to its active peer, the
     * redirect is followed once.
     */
    public static boolean connectAndChaseSingleFailoverRedirect(Connection conn, String url, boolean recover)
        throws EGeneralException
    {
        try {
            return conn.connectWithRecoveryOpt(url, recover);
        } catch (EBrokerFailoverRedirected e) {
            return conn.connectWithRecoveryOpt(e.getMessage(), recover);
        }
    }

    /** The URLs given to connect, and the one to try first. */
    public synchronized void notifyInitialChoices(String[] urls, int offset)
    {
        m_initialChoices = urls == null ? new String[0] : urls;
        m_initialOffset = offset;
        reloadConnectTable();
    }

    /** The URLs of the broker's own node and of its standby. */
    public synchronized void notifyRedundancyAssociation(String[] localURLs, String[] standbyURLs)
    {
        m_localURLs = localURLs;
        m_standbyURLs = standbyURLs;
    }

    public synchronized String[] getLocalBrokerURLs()
    {
        return m_localURLs;
    }

    public synchronized String[] getStandbyBrokerURLs()
    {
        return m_standbyURLs;
    }

    /** Rebuilds the connect table from the initial choices and the reported URLs. */
    public synchronized void reloadConnectTable()
    {
        Vector v = new Vector();
        int n = m_initialChoices.length;
        for (int i = 0; i < n; i++)
            addNew(v, m_initialChoices[(m_initialOffset + i) % n]);
        addAll(v, m_localURLs);
        addAll(v, m_standbyURLs);
        m_connectTable = new String[v.size()];
        v.copyInto(m_connectTable);
    }

    private static void addAll(Vector v, String[] urls)
    {
        if (urls != null)
            for (int i = 0; i < urls.length; i++)
                addNew(v, urls[i]);
    }

    private static void addNew(Vector v, String url)
    {
        if (url != null && url.length() > 0 && !v.contains(url))
            v.addElement(url);
    }

    /** Stops a reconnect that is going on. */
    public void preemptFTReconnect()
    {
        m_preempted = true;
    }

    /**
     * Connects to the first broker of the connect table that takes the connection, round after
     * round until the timeout runs out (negative: no limit): a first connect within the initial
     * connect timeout while no broker is reached, and then the last failure is thrown; a recovery within the failover
     * reconnect timeout, and then false is returned.
     */
    public boolean connect(boolean recover) throws EGeneralException
    {
        m_preempted = false;
        long timeout = recover ? m_conn.getFailoverReconnectTimeout() : m_conn.getInitialConnectTimeout();
        long deadline = System.currentTimeMillis() + timeout;
        EGeneralException failure = null;
        do {
            String[] table;
            synchronized (this) {
                reloadConnectTable();
                table = m_connectTable;
            }
            for (int i = 0; i < table.length; i++) {
                if (m_preempted)
                    return false;
                try {
                    if (connectAndChaseSingleFailoverRedirect(m_conn, table[i], recover))
                        return true;
                } catch (EGeneralException e) {
                    failure = e;
                }
            }
            // a first connect waits for a broker that is not there yet; any other refusal ends it
            if (!recover && !(failure instanceof ENetworkFailure || failure instanceof ESocketConnectTimeout))
                break;
            if (timeout >= 0 && System.currentTimeMillis() >= deadline)
                break;
            try {
                Thread.sleep(RETRY_PAUSE);
            } catch (InterruptedException e) {
                break;
            }
        } while ((timeout < 0 || System.currentTimeMillis() < deadline) && !m_preempted);
        if (failure != null && !recover)
            throw failure;
        return false;
    }
}
