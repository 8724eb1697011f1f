package progress.message.jimpl;

/** Told just after a session handed a message to a message listener and acknowledged it. */
public interface IAfterDeliveryListener
{
    void afterDelivery(Session session, Message message);
}
