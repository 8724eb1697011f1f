package progress.message.zclient;

import java.util.Vector;

/**
 * A link of the chain of handlers a connection runs when its socket drops (see
 * DefaultSocketDropHandlerChainFactory). Each link either handles the drop or passes it on. The
 * head of the chain handles each socket once, though its sender and listener both report it.
 */
public class SocketDropHandler
{
    protected final Connection m_conn;
    protected final SocketDropHandler m_next;
    private ConnectionContext m_lastDropped = null;

    public SocketDropHandler(Connection conn, SocketDropHandler next)
    {
        m_conn = conn;
        m_next = next;
    }

    /** The socket of ctx dropped with the error code and info given. */
    public void socketDropped(int errcode, int errinfo, ConnectionContext ctx)
    {
        synchronized (this) {
            if (ctx == m_lastDropped)
                return;
            m_lastDropped = ctx;
        }
        pass(errcode, errinfo, ctx);
    }

    private void pass(int errcode, int errinfo, ConnectionContext ctx)
    {
        if (handle(errcode, errinfo, ctx))
            return;
        if (m_next != null)
            m_next.pass(errcode, errinfo, ctx);
    }

    /**
     * Handles the drop; false passes it to the next link. This link reports the drop to every
     * channel of the socket (the user is told through "$SYS.client.brokerConnectionDropped").
     */
    protected boolean handle(int errcode, int errinfo, ConnectionContext ctx)
    {
        Vector channels = channels();
        for (int i = 0; i < channels.size(); i++)
            ((Connection) channels.elementAt(i)).connectionDropped(errcode, errinfo);
        return true;
    }

    /** The channels of the socket (a copy). */
    protected Vector channels()
    {
        Vector channels = new Vector();
        synchronized (m_conn.m_brethren) {
            for (int i = 0; i < m_conn.m_brethren.size(); i++)
                if (m_conn.m_brethren.elementAt(i) != null)
                    channels.addElement(m_conn.m_brethren.elementAt(i));
        }
        return channels;
    }
}
