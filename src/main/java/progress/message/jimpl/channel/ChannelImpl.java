package progress.message.jimpl.channel;

import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;

import progress.message.jclient.Channel;
import progress.message.jimpl.Connection;

/**
 * A channel: a large body that goes apart from the message announcing it, in chunks through a
 * queue of the channel's own, each chunk in a transaction of its own. The sender's chunks are
 * committed with the channel's duplicate detection (a chunk sent again after a failure is refused
 * by the broker as a duplicate, so none arrives twice); the receiver takes them in order. Until
 * its side of the transfer is done, a channel is unfinished (ChannelAdminImpl lists it) and can go
 * on from where it stopped, on another connection of the same client.
 */
public class ChannelImpl implements Channel
{
    /** The channel property of the announcing message: "id;length". */
    static final String PROPERTY = "JMS_SonicMQ_channel";
    static final String QUEUE_PREFIX = "channel.";
    static final String SEQUENCE_PROPERTY = "JMS_channelSeq";
    static final int CHUNK_SIZE = 32 * 1024;
    /** How long the receiver waits for the sender's next chunk. */
    static final long CHUNK_WAIT = 30000;
    /** The duplicate-detection client numbers of the two ends. */
    static final int SENDER = 0;
    static final int RECEIVER = 1;

    private String m_id;
    private final int m_length;
    private final byte[] m_data;        // the sender's body; null at the receiver
    private final List m_chunks = new ArrayList(); // byte[], what the receiver has so far
    private int m_received = 0;
    private int m_sent = 0;             // chunks the sender has committed
    private Connection m_conn;          // the connection the receiver reads through

    /** A channel to send this body on (Message.setChannel, then send the message). */
    public ChannelImpl(byte[] data)
    {
        m_data = data.clone();
        m_length = data.length;
    }

    /** The receiving end of a channel that a message announced. */
    ChannelImpl(String id, int length)
    {
        m_id = id;
        m_length = length;
        m_data = null;
    }

    public String getChannelID()
    {
        return m_id;
    }

    public boolean isFinished()
    {
        return m_data != null ? m_sent == chunkCount() : m_received == m_length;
    }

    /**
     * The body. At the receiver it is read to its end first, from the channel's queue through the
     * connection the channel is on now (the one that received or restored it).
     */
    public synchronized byte[] getData() throws JMSException
    {
        if (m_data != null)
            return m_data.clone();
        if (!isFinished()) {
            receive(m_conn);
            ChannelAdminImpl.finished(this, m_conn);
        }
        byte[] all = new byte[m_length];
        int pos = 0;
        for (int i = 0; i < m_chunks.size(); i++) {
            byte[] c = (byte[]) m_chunks.get(i);
            System.arraycopy(c, 0, all, pos, c.length);
            pos += c.length;
        }
        return all;
    }

    synchronized void bind(Connection conn)
    {
        m_conn = conn;
    }

    boolean isSender()
    {
        return m_data != null;
    }

    /** Names the channel (once) and writes its property into the announcing message. */
    synchronized void announce(progress.message.jimpl.Message msg, String id)
    {
        if (m_id == null)
            m_id = id;
        msg.getProperties().put(PROPERTY, m_id + ";" + m_length);
    }

    /** The channel a message's property announces. */
    static ChannelImpl fromProperty(String value)
    {
        int sep = value.lastIndexOf(';');
        return new ChannelImpl(value.substring(0, sep), Integer.parseInt(value.substring(sep + 1)));
    }

    private int chunkCount()
    {
        return (m_length + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    /** Sends the chunks not yet committed, each in its own transaction. */
    synchronized void send(Connection conn) throws JMSException
    {
        Session s = conn.createSession(true, Session.SESSION_TRANSACTED);
        try {
            Queue q = s.createQueue(QUEUE_PREFIX + m_id);
            MessageProducer p = s.createProducer(q);
            while (m_sent < chunkCount()) {
                int off = m_sent * CHUNK_SIZE;
                BytesMessage chunk = s.createBytesMessage();
                chunk.writeBytes(m_data, off, Math.min(CHUNK_SIZE, m_length - off));
                chunk.setIntProperty(SEQUENCE_PROPERTY, m_sent);
                p.send(chunk);
                try {
                    ((progress.message.jimpl.Session) s).commit(m_id, SENDER, true, m_sent, m_id);
                } catch (TransactionRolledBackException e) {
                    if (!"-18".equals(e.getErrorCode()))
                        throw e;
                    // a duplicate: the broker has this chunk from before a failure
                }
                m_sent++;
            }
        } finally {
            s.close();
        }
    }

    /** Takes the chunks still to come, in order; the last one ends the channel's records at the broker. */
    private void receive(Connection conn) throws JMSException
    {
        Session s = conn.createSession(true, Session.SESSION_TRANSACTED);
        try {
            MessageConsumer c = s.createConsumer(s.createQueue(QUEUE_PREFIX + m_id));
            while (m_received < m_length) {
                BytesMessage chunk = (BytesMessage) c.receive(CHUNK_WAIT);
                if (chunk == null)
                    throw new JMSException("channel " + m_id + ": no chunk after " + m_received + " bytes");
                int seq = chunk.getIntProperty(SEQUENCE_PROPERTY);
                byte[] b = new byte[(int) chunk.getBodyLength()];
                chunk.readBytes(b);
                s.commit();
                if (seq == m_chunks.size()) {
                    m_chunks.add(b);
                    m_received += b.length;
                }
            }
        } finally {
            s.close();
        }
        try {
            conn.getZConnection().getDefaultSession().deleteChannelDupDetectInfo(m_id, m_id);
        } catch (java.io.IOException e) {
            // the records go with the broker's lifespan for them
        }
    }
}
