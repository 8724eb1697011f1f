package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;

/**
 * Sends messages to a queue.
 */
public class QueueSender extends MessageProducer implements javax.jms.QueueSender
{
    public QueueSender(Session session, javax.jms.Queue queue) throws JMSException
    {
        super(session, queue);
    }

    public javax.jms.Queue getQueue() throws JMSException
    {
        return (javax.jms.Queue) getDestination();
    }

    public void send(javax.jms.Queue queue, javax.jms.Message message) throws JMSException
    {
        send((javax.jms.Destination) queue, message);
    }

    public void send(javax.jms.Queue queue, javax.jms.Message message, int deliveryMode, int priority,
                     long timeToLive) throws JMSException
    {
        send((javax.jms.Destination) queue, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Has the broker put a copy of a received queue message (named by its guaranteed tracking
     * number) on another queue, in the same step as its acknowledgement. Admin request
     * "&lt;adminPrefix&gt;.ackAndForward": queue name, routing node (boolean + UTF), client ID ("" for
     * none), tracking number, whether the received message was persistent, and the forwarded copy's
     * delivery mode, priority and expiration; the reply is a boolean (false: UTF error text and int
     * code follow).
     */
    static void sendAckForward(Session session, javax.jms.Queue queue, String clientID, long guarTracking,
                               boolean persistent, int deliveryMode, int priority, long expiration)
        throws JMSException
    {
        try {
            progress.message.zclient.Message req = QueueBrowser.queueRequest(session, "ackAndForward", queue);
            req.writeUTF(clientID == null ? "" : clientID);
            req.writeLong(guarTracking);
            req.writeBoolean(persistent);
            req.writeInt(deliveryMode);
            req.writeInt(priority);
            req.writeLong(expiration);
            QueueBrowser.request(session, req);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }
}
