package progress.message.jclient;

/**
 * Told of messages that the broker rejected after an asynchronous send.
 */
public interface RejectionListener
{
    /**
     * @param message the rejected message, or null when it could not be rebuilt
     */
    void onRejectedMessage(javax.jms.Message message, JMSAsynchronousDeliveryException e);
}
