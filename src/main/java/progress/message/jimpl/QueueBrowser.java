package progress.message.jimpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;
import progress.message.jclient.DestinationFactory;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.SessionConfig;

/**
 * Looks at the messages of a queue without taking them. The enumeration asks the broker for
 * the messages in batches, from where the last batch ended: an admin request
 * "&lt;adminPrefix&gt;.browseQueue" with the queue name, the routing node (boolean + UTF), the
 * selector ("" for none), the position and the batch size; the reply holds a boolean (false: UTF
 * error text and int code follow), the number of messages, and each message as an int length and
 * the mgram's bytes.
 */
public class QueueBrowser implements javax.jms.QueueBrowser
{
    private final Session m_session;
    private final javax.jms.Queue m_queue;
    private final String m_selector;
    private volatile boolean m_closing = false;

    public QueueBrowser(Session session, javax.jms.Queue queue) throws JMSException
    {
        this(session, queue, null);
    }

    public QueueBrowser(Session session, javax.jms.Queue queue, String selector) throws JMSException
    {
        if (queue == null)
            throw new javax.jms.InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
        m_session = session;
        m_queue = queue;
        ((Destination) DestinationFactory.createSonicDestination(queue)).validateForConsume(session.getJconnection());
        m_selector = (selector != null && selector.trim().length() == 0) ? null : selector;
        MessageSelector.create(m_selector); // a selector that does not parse is refused here
        session.addBrowser(this);
    }

    private void checkOpen() throws JMSException
    {
        if (m_closing)
            throw new javax.jms.IllegalStateException(prAccessor.getString("BROWSER_CLOSED"));
        if (m_session.isClosing())
            throw m_session.getJMSObjectClosedException();
    }

    public javax.jms.Queue getQueue() throws JMSException
    {
        return m_queue;
    }

    public String getMessageSelector() throws JMSException
    {
        checkOpen();
        return m_selector;
    }

    public Enumeration getEnumeration() throws JMSException
    {
        checkOpen();
        return new Browse();
    }

    /**
     * An admin request of the session's connection, "&lt;adminPrefix&gt;.op", that names the queue
     * first: its name and routing node (boolean + UTF).
     */
    static progress.message.zclient.Message queueRequest(Session session, String op, javax.jms.Queue queue)
        throws IOException, JMSException
    {
        progress.message.zclient.Connection zc = session.getZconnection();
        progress.message.zclient.Message req = new progress.message.zclient.Message(
            SessionConfig.getAdminPrefix(zc.getEffectiveUid(), zc.getApplicationId()) + "." + op);
        String routing = DestUtil.getRoutingName(queue);
        req.writeUTF(DestUtil.getDestinationName(queue));
        req.writeBoolean(routing != null);
        if (routing != null)
            req.writeUTF(routing);
        return req;
    }

    /**
     * Sends the admin request on the session's ack session and reads the boolean its reply starts
     * with; false: the UTF error text and int code follow (3005: no such destination).
     */
    static progress.message.zclient.Message request(Session session, progress.message.zclient.Message req)
        throws EGeneralException, IOException, JMSException
    {
        progress.message.zclient.Message reply =
            session.getAckSession().request(new Envelope(req), -1, session.getAckSession().getConnection());
        if (!reply.readBoolean()) {
            String err = reply.readUTF();
            int code = reply.readInt();
            if (code == 3005)
                throw new javax.jms.InvalidDestinationException(err);
            throw JMSExceptionUtil.createJMSException(err, String.valueOf(code), null);
        }
        return reply;
    }

    /** Reads one batch of messages from position pos. */
    LinkedList fetch(int pos, int max) throws JMSException
    {
        checkOpen();
        try {
            progress.message.zclient.Message req = queueRequest(m_session, "browseQueue", m_queue);
            req.writeUTF(m_selector == null ? "" : m_selector);
            req.writeInt(pos);
            req.writeInt(max);
            progress.message.zclient.Message reply = request(m_session, req);
            LinkedList batch = new LinkedList();
            int n = reply.readInt();
            for (int i = 0; i < n; i++) {
                byte[] b = new byte[reply.readInt()];
                reply.readFully(b);
                Envelope env = new Envelope(MgramFactory.getMgramFactory().createMgram(new ByteArrayInputStream(b)),
                                            false, null, null);
                Message msg = Message.createMessage(env);
                msg.setPropertiesReadOnly(true);
                msg.setBodyReadOnly(true);
                batch.add(msg);
            }
            return batch;
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /** The messages of the queue, fetched a batch (the connection's prefetch count) at a time. */
    private final class Browse implements Enumeration
    {
        private LinkedList m_batch = new LinkedList();
        private int m_pos = 0;
        private boolean m_end = false;

        public synchronized boolean hasMoreElements()
        {
            if (m_batch.isEmpty() && !m_end && !m_closing) {
                int max = Math.max(1, m_session.getJconnection().getPrefetchCount());
                try {
                    m_batch = fetch(m_pos, max);
                } catch (JMSException e) {
                    m_session.getJconnection().onException(e);
                    m_batch = new LinkedList();
                }
                m_pos += m_batch.size();
                m_end = m_batch.size() < max;
            }
            return !m_batch.isEmpty();
        }

        public synchronized Object nextElement()
        {
            if (!hasMoreElements())
                throw new NoSuchElementException();
            return m_batch.removeFirst();
        }
    }

    public void close() throws JMSException
    {
        m_closing = true;
        m_session.removeBrowser(this);
    }

    public boolean isClosing()
    {
        return m_closing;
    }

    /** Nothing is held for a browser while the connection is stopped: fetching is on request. */
    public void start() throws JMSException
    {
    }

    public void stop() throws JMSException
    {
    }
}
