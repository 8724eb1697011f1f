package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * An ack sent with a tracking number of its own, waiting for the broker to ack it in turn.
 * After a reconnect the connection sends it again (Connection.resolveJob).
 */
public class SynchronousAck extends Job
{
    private final IMgram m_ack;

    public SynchronousAck(IMgram ack, Connection conn)
    {
        super(conn);
        m_ack = ack;
    }

    public IMgram getAck()
    {
        return m_ack;
    }
}
