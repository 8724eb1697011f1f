package progress.message.zclient;

/**
 * A binding of a subject to a MessageHandler, with the IMessageHandler that takes the messages;
 * without one the MessageHandler's own handler does.
 */
public class HandlerIHandlerContainer
{
    private final MessageHandler m_handler;
    private final IMessageHandler m_ihandler;

    public HandlerIHandlerContainer(MessageHandler handler, IMessageHandler ihandler)
    {
        m_handler = handler;
        m_ihandler = ihandler;
    }

    public MessageHandler getHandler()
    {
        return m_handler;
    }

    public IMessageHandler getIHandler()
    {
        return m_ihandler;
    }

    /** Hands the envelope to the bound handler. */
    void deliver(Session session, Envelope env)
    {
        if (m_ihandler != null)
            m_ihandler.handleMessage(session, env);
        else
            m_handler.handleMessage(session, env);
    }
}
