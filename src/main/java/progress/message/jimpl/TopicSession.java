/*
 * Adds topic-named factories over Session's general consumer and producer creation. Subscribers
 * and publishers come from createConsumer and createProducer and are cast to the topic interfaces,
 * except a publisher with no topic. The protected constructor passes fromXASession on to Session
 * for subclasses.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A session for topics only (queue operations fail on it).
 */
public class TopicSession extends Session implements javax.jms.TopicSession
{
    public TopicSession(Connection conn, boolean transacted, int ackMode) throws JMSException
    {
        super(conn, transacted, ackMode);
    }

    /**
     * For subclasses; fromXASession goes to Session unchanged.
     */
    protected TopicSession(Connection conn, boolean transacted, int ackMode, boolean fromXASession)
        throws JMSException
    {
        super(conn, transacted, ackMode, fromXASession);
    }

    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic) throws JMSException
    {
        // The cast expects createConsumer to return a TopicSubscriber when given a topic.
        return (javax.jms.TopicSubscriber) createConsumer(topic);
    }

    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic, String selector, boolean noLocal)
        throws JMSException
    {
        return (javax.jms.TopicSubscriber) createConsumer(topic, selector, noLocal);
    }

    public javax.jms.TopicPublisher createPublisher(javax.jms.Topic topic) throws JMSException
    {
        // A null topic gives a publisher with no destination, built here directly instead of
        // through createProducer; the session's persistent default is applied to it in this
        // branch.
        if (topic == null) {
            javax.jms.TopicPublisher publisher = new TopicPublisher(this, null);
            if (isDefaultToPersistentDelivery())
                publisher.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
            return publisher;
        }
        return (javax.jms.TopicPublisher) createProducer(topic);
    }
}
