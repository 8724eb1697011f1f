package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;
import progress.message.zclient.IMessageHandler;

/**
 * Receives the messages of a queue: the broker hands each message of the queue to one of its
 * receivers.
 */
public class QueueReceiver extends MessageConsumer implements javax.jms.QueueReceiver
{
    public QueueReceiver(Session session, javax.jms.Queue queue) throws JMSException
    {
        this(session.getJconnection(), session, queue, null, null);
    }

    public QueueReceiver(Session session, javax.jms.Queue queue, String selector) throws JMSException
    {
        this(session.getJconnection(), session, queue, selector, null);
    }

    public QueueReceiver(Connection conn, Session session, javax.jms.Queue queue, String selector,
                         IMessageHandler ihandler) throws JMSException
    {
        super(conn, session, queue, selector, false, ihandler);
        open();
    }

    /**
     * Makes sure the broker goes on handing this receiver messages: subscribes again when the
     * subscription was lost (cancelled or failed).
     */
    public void makeGetRequest() throws EGeneralException
    {
        if (isClosing() || isSubscribed())
            return;
        try {
            unsubscribeInternal();
            subscribe();
        } catch (JMSException e) {
            Exception linked = e.getLinkedException();
            if (linked instanceof EGeneralException)
                throw (EGeneralException) linked;
            throw new EGeneralException(104, e.getMessage());
        }
    }

    void gotMessage() throws JMSException
    {
        try {
            makeGetRequest();
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public javax.jms.Queue getQueue() throws JMSException
    {
        if (isClosing())
            throw new javax.jms.IllegalStateException(prAccessor.getString("CONSUMER_CLOSED"));
        return (javax.jms.Queue) m_appDest;
    }

    /** The client ID of the receiver's connection. */
    public String getClientID() throws JMSException
    {
        return m_jconnection.getClientID();
    }
}
