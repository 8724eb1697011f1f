/*
 * Narrows a session to the queue API: receivers and senders come from the inherited consumer and
 * producer factories and are cast to their queue types, and the protected constructor passes its
 * XA flag through to Session.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A session for queues only (topic operations fail on it).
 */
public class QueueSession extends Session implements javax.jms.QueueSession
{
    public QueueSession(Connection conn, boolean transacted, int ackMode) throws JMSException
    {
        super(conn, transacted, ackMode);
    }

    protected QueueSession(Connection conn, boolean transacted, int ackMode, boolean fromXASession)
        throws JMSException
    {
        super(conn, transacted, ackMode, fromXASession);
    }

    public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue) throws JMSException
    {
        return (javax.jms.QueueReceiver) createConsumer(queue);
    }

    public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue, String selector) throws JMSException
    {
        return (javax.jms.QueueReceiver) createConsumer(queue, selector);
    }

    public javax.jms.QueueSender createSender(javax.jms.Queue queue) throws JMSException
    {
        // A null queue gives a sender with no destination, built directly instead of through
        // createProducer; its delivery mode is set to PERSISTENT only when the session defaults to
        // persistent delivery.
        if (queue == null) {
            javax.jms.QueueSender sender = new QueueSender(this, null);
            if (isDefaultToPersistentDelivery())
                sender.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
            return sender;
        }
        return (javax.jms.QueueSender) createProducer(queue);
    }
}
