package progress.message.zclient;

/** Receives the messages delivered to a MessageHandler. */
public interface IMessageHandler
{
    void handleMessage(Session session, Envelope envelope);
}
