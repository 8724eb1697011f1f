package progress.message.util.jclient;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import progress.message.jimpl.Message;
import progress.message.jimpl.Session;

/**
 * Turns a message of another JMS provider into one of this client, which a producer can send:
 * the same kind of message, body, properties, correlation ID, type and reply-to (the producer
 * sets the other headers when it sends).
 */
public final class MessageUtil
{
    private MessageUtil() {}

    /**
     * A copy of the foreign message made by the session. The foreign message's body is read from
     * its start (bytes and stream messages are reset for that).
     */
    public static Message copyMessage(javax.jms.Message foreign, Session session) throws JMSException
    {
        javax.jms.Message copy;
        if (foreign instanceof TextMessage) {
            TextMessage m = session.createTextMessage();
            m.setText(((TextMessage) foreign).getText());
            copy = m;
        } else if (foreign instanceof BytesMessage) {
            BytesMessage from = (BytesMessage) foreign;
            BytesMessage m = session.createBytesMessage();
            from.reset();
            byte[] buf = new byte[4096];
            for (int n; (n = from.readBytes(buf)) > 0;)
                m.writeBytes(buf, 0, n);
            copy = m;
        } else if (foreign instanceof MapMessage) {
            MapMessage from = (MapMessage) foreign;
            MapMessage m = session.createMapMessage();
            for (Enumeration e = from.getMapNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                m.setObject(name, from.getObject(name));
            }
            copy = m;
        } else if (foreign instanceof ObjectMessage) {
            ObjectMessage m = session.createObjectMessage();
            m.setObject(((ObjectMessage) foreign).getObject());
            copy = m;
        } else if (foreign instanceof StreamMessage) {
            StreamMessage from = (StreamMessage) foreign;
            StreamMessage m = session.createStreamMessage();
            from.reset();
            try {
                while (true)
                    m.writeObject(from.readObject());
            } catch (MessageEOFException e) {
                // the whole body is copied
            }
            copy = m;
        } else {
            copy = session.createMessage();
        }

        for (Enumeration e = foreign.getPropertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            copy.setObjectProperty(name, foreign.getObjectProperty(name));
        }
        copy.setJMSCorrelationID(foreign.getJMSCorrelationID());
        copy.setJMSType(foreign.getJMSType());
        copy.setJMSReplyTo(foreign.getJMSReplyTo());
        return (Message) copy;
    }
}
