package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A message sent without waiting for the broker was rejected by it.
 */
public class JMSAsynchronousDeliveryException extends JMSException
{
    private javax.jms.Message m_message;
    private javax.jms.Destination m_destination;

    /**
     * @param cause the exception the rejection maps to
     * @param message the rejected message, or null
     * @param destination its destination, or null
     */
    public JMSAsynchronousDeliveryException(JMSException cause, javax.jms.Message message,
                                            javax.jms.Destination destination)
    {
        super(cause.getMessage(), cause.getErrorCode());
        setLinkedException(cause.getLinkedException() != null ? cause.getLinkedException() : cause);
        m_message = message;
        m_destination = destination;
    }

    public javax.jms.Destination getDestination()
    {
        return m_destination;
    }
}
