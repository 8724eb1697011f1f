package progress.message.zclient;

/**
 * A request whose replies, any number of them, go to a message handler until it is cancelled.
 * Its tracking number is the request tag the replies carry.
 */
public class Solicitation extends Job
{
    private final Connection m_conn;
    private final MessageHandler m_handler;
    private int m_tracking = 0;

    public Solicitation(Connection conn, Envelope request, MessageHandler handler)
    {
        super(conn);
        m_conn = conn;
        m_handler = handler;
    }

    public MessageHandler getHandler()
    {
        return m_handler;
    }

    public synchronized int getTracking()
    {
        return m_tracking;
    }

    public synchronized void setTracking(int tracking)
    {
        m_tracking = tracking;
    }

    /** Stops taking replies: the solicitation leaves the connection's jobs. */
    public void cancel()
    {
        m_conn.removeRequest(getTracking());
        setStatus(DONE);
    }
}
