package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.SessionConfig;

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
        progress.message.zclient.Connection zc = session.getZconnection();
        try {
            progress.message.zclient.Message req = new progress.message.zclient.Message(
                SessionConfig.getAdminPrefix(zc.getEffectiveUid(), zc.getApplicationId()) + ".ackAndForward");
            String routing = DestUtil.getRoutingName(queue);
            req.writeUTF(DestUtil.getDestinationName(queue));
            req.writeBoolean(routing != null);
            if (routing != null)
                req.writeUTF(routing);
            req.writeUTF(clientID == null ? "" : clientID);
            req.writeLong(guarTracking);
            req.writeBoolean(persistent);
            req.writeInt(deliveryMode);
            req.writeInt(priority);
            req.writeLong(expiration);
            progress.message.zclient.Message reply =
                session.getAckSession().request(new Envelope(req), -1, session.getAckSession().getConnection());
            if (!reply.readBoolean()) {
                String err = reply.readUTF();
                int code = reply.readInt();
                if (code == 3005)
                    throw new javax.jms.InvalidDestinationException(err);
                throw JMSExceptionUtil.createJMSException(err, String.valueOf(code), null);
            }
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }
}
