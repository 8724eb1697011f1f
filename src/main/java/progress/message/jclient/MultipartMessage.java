package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A message whose body is a sequence of parts.
 */
public interface MultipartMessage extends javax.jms.Message
{
    void addPart(Part part) throws JMSException;

    /** A part that holds a message made by a session of this client. */
    MessagePart createMessagePart(javax.jms.Message message, String contentType) throws JMSException;

    int getPartCount() throws JMSException;

    Part getPart(int index) throws JMSException;
}
