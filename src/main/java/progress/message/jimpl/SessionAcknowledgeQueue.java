package progress.message.jimpl;

import java.util.ArrayList;

import progress.message.zclient.Envelope;

/**
 * The acknowledgements of a DUPS_OK session that wait to be sent in a batch by the session's
 * SessionAcknowledgeProcessor.
 */
public class SessionAcknowledgeQueue
{
    private final Session m_session;
    private ArrayList m_acks = new ArrayList();

    public SessionAcknowledgeQueue(Session session)
    {
        m_session = session;
    }

    synchronized void add(MessageConsumer consumer, Envelope env)
    {
        m_acks.add(new Object[] { consumer, env });
        notifyAll();
    }

    /** Waits until an acknowledgement is queued. */
    synchronized void waitForAcks() throws InterruptedException
    {
        while (m_acks.isEmpty())
            wait();
    }

    /** Takes out every queued acknowledgement ({consumer, envelope} each). */
    synchronized ArrayList drain()
    {
        ArrayList acks = m_acks;
        m_acks = new ArrayList();
        return acks;
    }

    Session getSession()
    {
        return m_session;
    }
}
