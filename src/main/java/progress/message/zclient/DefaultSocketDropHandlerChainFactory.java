package progress.message.zclient;

import java.util.Vector;

/**
 * The chain a connection runs when its socket drops: a drop while connecting fails the connect;
 * with fault tolerance the connection reconnects (ReconnectHelper) and resends its pending jobs;
 * otherwise every channel is told it dropped.
 */
public class DefaultSocketDropHandlerChainFactory implements ISocketDropHandlerChainFactory
{
    public SocketDropHandler create(Connection conn)
    {
        SocketDropHandler drop = new SocketDropHandler(conn, null);
        SocketDropHandler reconnect = new ReconnectOnDrop(conn, drop);
        return new FailConnectOnDrop(conn, reconnect);
    }

    /** A socket that drops while connecting fails the connect. */
    static class FailConnectOnDrop extends SocketDropHandler
    {
        FailConnectOnDrop(Connection conn, SocketDropHandler next)
        {
            super(conn, next);
        }

        protected boolean handle(int errcode, int errinfo, ConnectionContext ctx)
        {
            if (!ctx.isConnectInProgress() || m_conn.getState() != Connection.CONNECTING)
                return false;
            m_conn.connectFailure(errcode, errinfo, ctx.getSocket(), m_conn.getSocketDropCause());
            return true;
        }
    }

    /**
     * With fault tolerance on, the connection recovers on a thread of its own: every channel of
     * the socket enters recovery (its senders wait), channel 0 reconnects within the failover
     * reconnect timeout (ReconnectHelper), the other channels are tunnelled again, the messages
     * still waiting for an ack are sent again and the jobs resolved, and then the channels leave
     * recovery (channel 0 tells the user "$SYS.client.brokerConnectionReconnected"). If the
     * reconnect fails, every channel is told it dropped.
     */
    static class ReconnectOnDrop extends SocketDropHandler
    {
        ReconnectOnDrop(Connection conn, SocketDropHandler next)
        {
            super(conn, next);
        }

        protected boolean handle(final int errcode, final int errinfo, final ConnectionContext ctx)
        {
            // a drop of a connection that is closing or closed is no loss to recover from
            if (!m_conn.isFaultToleranceEnabled() || m_conn.getChannel() != 0
                || m_conn.getState() != Connection.CONNECTED)
                return false;
            Thread t = new Thread("Reconnect " + m_conn) {
                public void run()
                {
                    recover(errcode, errinfo);
                }
            };
            t.setDaemon(true);
            t.start();
            return true;
        }

        private void recover(int errcode, int errinfo)
        {
            Vector channels = channels();
            for (int i = 0; i < channels.size(); i++)
                ((Connection) channels.elementAt(i)).notifyStartOfRecovery();
            // the recovery thread's own requests (the tunnels) are jobs of the recovery
            m_conn.allowRecoveryJobs();
            boolean ok = false;
            try {
                ok = m_conn.getReconnector().connect(true);
            } catch (Exception e) {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
            Vector recovered = new Vector();
            if (ok) {
                recovered.addElement(m_conn);
                for (int i = 0; i < channels.size(); i++) {
                    Connection c = (Connection) channels.elementAt(i);
                    if (c == m_conn)
                        continue;
                    try {
                        c.connectWithRecoveryOpt(m_conn, true);
                        recovered.addElement(c);
                    } catch (Exception e) {
                        SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                    }
                }
                for (int i = 0; i < recovered.size(); i++) {
                    Connection c = (Connection) recovered.elementAt(i);
                    c.getConnectionInfo().allInDoubtMsgsAcked(new Vector(), new Vector(), new Vector());
                    c.resolveJobs();
                }
            }
            m_conn.disallowRecoveryJobs();
            for (int i = 0; i < channels.size(); i++)
                ((Connection) channels.elementAt(i)).notifyEndOfRecovery(ok);
            if (ok) {
                try {
                    m_conn.performPostConnectOperations(true);
                } catch (Exception e) {
                    SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                }
                for (int i = 0; i < channels.size(); i++) {
                    Connection c = (Connection) channels.elementAt(i);
                    if (!recovered.contains(c))
                        c.connectionDropped(errcode, errinfo, Connection.CONNECTED);
                }
            } else {
                // a refused attempt leaves channel 0 UNCONNECTED (connectFailure), a state whose
                // drop tells no one: the channels drop as the connected ones they were
                for (int i = 0; i < channels.size(); i++)
                    ((Connection) channels.elementAt(i)).connectionDropped(errcode, errinfo, Connection.CONNECTED);
            }
        }
    }
}
