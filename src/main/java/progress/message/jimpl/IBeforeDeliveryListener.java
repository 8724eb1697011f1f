package progress.message.jimpl;

/** Told just before a session hands a message to a message listener. */
public interface IBeforeDeliveryListener
{
    void beforeDelivery(Session session, Message message);
}
