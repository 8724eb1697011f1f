package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;

/**
 * Takes the messages of the subjects it is bound to. A connection hands it the messages through
 * handleMessage, which passes them to the IMessageHandler given to the constructor (or set by
 * replaceHandler); subclasses override handleMessage instead. Bindings made before the handler
 * is added to a connection take effect when it is.
 */
public class MessageHandler
{
    private IMessageHandler m_ihandler;
    private boolean m_jms;
    private boolean m_nonTransacted;
    private boolean m_guaranteed = false;
    private boolean m_visible = true;
    private String m_name = null;

    private Connection m_conn = null;

    /** subject string -> HandlerIHandlerContainer */
    private final Hashtable m_bindings = new Hashtable();

    public MessageHandler()
    {
        this(null, false, true);
    }

    /**
     * @param ihandler takes the messages; null to have them go to handleMessage of this object
     * @param jms true for the handlers of the JMS layer
     * @param nonTransacted false for the handler of a transacted JMS session
     */
    public MessageHandler(IMessageHandler ihandler, boolean jms, boolean nonTransacted)
    {
        m_ihandler = ihandler;
        m_jms = jms;
        m_nonTransacted = nonTransacted;
    }

    /**
     * Called for each message delivered to this handler. Passes it to the IMessageHandler.
     */
    public void handleMessage(Session session, Envelope envelope)
    {
        IMessageHandler h = m_ihandler;
        if (h != null && h != this)
            h.handleMessage(session, envelope);
    }

    /** Binds the subject (wildcards allowed) to this handler. */
    public void bind(String subject) throws EInvalidSubjectSyntax, EGeneralException
    {
        bind(subject, null);
    }

    /** Binds the subject to this handler, with ih taking its messages. */
    public synchronized void bind(String subject, IMessageHandler ih) throws EInvalidSubjectSyntax,
        EGeneralException
    {
        if (subject == null || subject.length() == 0)
            throw new EInvalidSubjectSyntax(subject);
        HandlerIHandlerContainer old = (HandlerIHandlerContainer) m_bindings.get(subject);
        HandlerIHandlerContainer c = new HandlerIHandlerContainer(this, ih);
        m_bindings.put(subject, c);
        if (m_conn != null) {
            if (old != null)
                m_conn.removeSubject(new Subject(subject), old);
            m_conn.addSubject(new Subject(subject), c);
        }
    }

    /** Removes the binding of the subject. */
    public synchronized void unbind(String subject) throws EInvalidSubjectSyntax, EGeneralException
    {
        HandlerIHandlerContainer c = (HandlerIHandlerContainer) m_bindings.remove(subject);
        if (c != null && m_conn != null)
            m_conn.removeSubject(new Subject(subject), c);
    }

    /**
     * Makes ih take the messages of this handler from now on.
     */
    public void replaceHandler(IMessageHandler ih) throws EInvalidSubjectSyntax, EGeneralException
    {
        m_ihandler = ih;
    }

    /** Called when the handler is added to a connection; its bindings take effect there. */
    public synchronized void assignConnection(Connection conn) throws EGeneralException
    {
        if (m_conn == conn)
            return;
        if (m_conn != null)
            deassignConnection();
        m_conn = conn;
        for (Enumeration e = m_bindings.keys(); e.hasMoreElements();) {
            String subject = (String) e.nextElement();
            conn.addSubject(new Subject(subject), (HandlerIHandlerContainer) m_bindings.get(subject));
        }
    }

    /** Called when the handler is removed from its connection; its bindings are dropped there. */
    public synchronized void deassignConnection()
    {
        Connection conn = m_conn;
        if (conn == null)
            return;
        for (Enumeration e = m_bindings.keys(); e.hasMoreElements();) {
            String subject = (String) e.nextElement();
            conn.removeSubject(new Subject(subject), (HandlerIHandlerContainer) m_bindings.get(subject));
        }
        m_conn = null;
    }

    public Connection getConnection()
    {
        return m_conn;
    }

    /** The session the messages of this handler are delivered in: the connection's default one. */
    public Session getSession()
    {
        Connection conn = m_conn;
        return conn == null ? null : conn.getDefaultSession();
    }

    public boolean isJMS()
    {
        return m_jms;
    }

    /** A guaranteed handler holds the ack of a guaranteed message until it calls handlerDone. */
    public boolean isGuaranteed()
    {
        return m_guaranteed;
    }

    public void setGuaranteed(boolean guaranteed)
    {
        m_guaranteed = guaranteed;
    }

    /** Invisible handlers are the connection's own; getMessageHandlers leaves them out. */
    public boolean isVisible()
    {
        return m_visible;
    }

    protected void setVisible(boolean visible)
    {
        m_visible = visible;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String toString()
    {
        return m_name != null ? m_name : super.toString();
    }
}
