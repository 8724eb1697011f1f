package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.zclient.IMessageHandler;

/**
 * Receives the messages published to a topic (or to the topics a pattern names) while it is
 * open; with noLocal, not those its own connection published.
 */
public class TopicSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber
{
    public TopicSubscriber(Session session, javax.jms.Topic topic) throws JMSException
    {
        this(session, topic, null, false);
    }

    public TopicSubscriber(Session session, javax.jms.Topic topic, String selector, boolean noLocal)
        throws JMSException
    {
        super(session.getJconnection(), session, topic, selector, noLocal, null);
        open();
    }

    public TopicSubscriber(Connection conn, Session session, javax.jms.Topic topic, String selector,
                           IMessageHandler ihandler) throws JMSException
    {
        super(conn, session, topic, selector, false, ihandler);
        open();
    }

    /** For subclasses that subscribe their own way (DurableSubscriber). */
    TopicSubscriber(Connection conn, Session session, javax.jms.Topic topic, String selector, boolean noLocal,
                    IMessageHandler ihandler, boolean subscribeLater) throws JMSException
    {
        super(conn, session, topic, selector, noLocal, ihandler);
    }

    public javax.jms.Topic getTopic() throws JMSException
    {
        if (isClosing())
            throw new javax.jms.IllegalStateException(prAccessor.getString("CONSUMER_CLOSED"));
        return (javax.jms.Topic) m_appDest;
    }

    public boolean getNoLocal() throws JMSException
    {
        if (isClosing())
            throw new javax.jms.IllegalStateException(prAccessor.getString("CONSUMER_CLOSED"));
        return m_noLocal;
    }
}
