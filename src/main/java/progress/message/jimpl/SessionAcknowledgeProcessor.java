package progress.message.jimpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Iterator;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;

/**
 * Sends the queued acknowledgements of a DUPS_OK session in batches: it waits for one, lets
 * more gather for a short while, then batches them per consumer and sends them asynchronously.
 * Interrupting it (Session.close) sends what is left and ends it.
 */
public class SessionAcknowledgeProcessor extends Thread
{
    /** How long acknowledgements gather before a batch goes (ms). */
    static final long GATHER_TIME = 50;

    private final Session m_session;

    public SessionAcknowledgeProcessor(Session session)
    {
        super("JMS Session Acknowledge Processor");
        m_session = session;
    }

    public void run()
    {
        SessionAcknowledgeQueue q = m_session.getAcknowledgeQueue();
        if (q == null)
            return;
        try {
            while (true) {
                q.waitForAcks();
                Thread.sleep(GATHER_TIME);
                flush(m_session, q);
            }
        } catch (InterruptedException e) {
            flush(m_session, q);
        }
    }

    /** Sends the queued acknowledgements now (also MessageConsumer.closeInternal, before its channel closes). */
    static void flush(Session session, SessionAcknowledgeQueue q)
    {
        ArrayList acks = q.drain();
        if (acks.isEmpty())
            return;
        LinkedHashSet consumers = new LinkedHashSet();
        try {
            for (int i = 0; i < acks.size(); i++) {
                Object[] a = (Object[]) acks.get(i);
                ((MessageConsumer) a[0]).batchAck((Envelope) a[1]);
                consumers.add(a[0]);
            }
            for (Iterator it = consumers.iterator(); it.hasNext();)
                ((MessageConsumer) it.next()).sendBatch(true);
        } catch (JMSException e) {
            if (!session.isClosing())
                session.getJconnection().onException(e);
        }
    }
}
