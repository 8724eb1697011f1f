package progress.message.jimpl;

import java.util.Hashtable;

import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.MessageHandler;

/**
 * Makes the zclient connections of a JMS connection: its own and those of its sessions and
 * durable subscribers.
 */
public class ZConnectionFactory
{
    private final Connection m_jconnection;
    private final Hashtable m_props;
    private final String m_origAppid;
    private RejectionListener m_rejectionListener = null;

    /**
     * @param props the connection's settings (from its factory), or null
     * @param origAppid the application id the connection was made with, or null
     */
    public ZConnectionFactory(Connection jconnection, Hashtable props, String origAppid)
    {
        m_jconnection = jconnection;
        m_props = props;
        m_origAppid = origAppid;
    }

    /**
     * A new, unconnected zclient connection.
     * @param creds the user's credentials; null for a sub-connection, which takes its parent's
     * @param trackRejections true to have the broker's rejections of its asynchronous sends go to
     *        the rejection processor (a session replaces it with its own listener)
     */
    public progress.message.zclient.Connection createZConnection(String appid, Credentials creds,
                                                                 MessageHandler handler, boolean trackRejections,
                                                                 RejectionProcessor rejectionProc)
        throws EGeneralException
    {
        progress.message.zclient.Connection zc = new progress.message.zclient.Connection(appid, creds, handler);
        if (trackRejections && rejectionProc != null)
            zc.setRejectionListener(rejectionProc);
        return zc;
    }

    /**
     * True when the settings ask for the local store (EnableLocalStore); then the operations
     * that need the broker at once are refused (Connection.checkPersistence).
     */
    public boolean isPersistenceEnabled()
    {
        return m_props != null && Boolean.TRUE.equals(m_props.get("EnableLocalStore"));
    }

    public void setRejectionListener(RejectionListener listener)
    {
        m_rejectionListener = listener;
    }
}
