package progress.message.zclient;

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
     * With fault tolerance on, the connection enters recovery and reconnects on a thread of its
     * own, within its failover reconnect timeout; on success its jobs are resolved (resent),
     * otherwise the drop goes on to the next link.
     */
    static class ReconnectOnDrop extends SocketDropHandler
    {
        private final SocketDropHandler m_fallback;

        ReconnectOnDrop(Connection conn, SocketDropHandler next)
        {
            super(conn, next);
            m_fallback = next;
        }

        protected boolean handle(final int errcode, final int errinfo, final ConnectionContext ctx)
        {
            if (!m_conn.isFaultToleranceEnabled() || m_conn.getChannel() != 0)
                return false;
            Thread t = new Thread("Reconnect " + m_conn) {
                public void run()
                {
                    boolean ok = false;
                    m_conn.notifyStartOfRecovery();
                    try {
                        ok = m_conn.getReconnector().connect(true);
                    } catch (Exception e) {
                        SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                    }
                    m_conn.notifyEndOfRecovery(ok);
                    if (ok)
                        m_conn.resolveJobs();
                    else
                        m_fallback.handle(errcode, errinfo, ctx);
                }
            };
            t.setDaemon(true);
            t.start();
            return true;
        }
    }
}
