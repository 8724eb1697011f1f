package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EUserAlreadyConnected;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * A topic subscriber whose subscription the broker keeps while it is away: the subscription is
 * its own zclient connection, named by the durable application id of the client ID and the
 * subscription name, connected under the JMS connection. Closing it leaves the subscription (and
 * the messages kept for it) at the broker; unsubscribe removes it.
 */
public class DurableSubscriber extends TopicSubscriber
{
    private final String m_name;
    private final long m_waitTimeout;
    private progress.message.zclient.Connection m_durableConn = null;

    public DurableSubscriber(Connection conn, Session session, String name, javax.jms.Topic topic)
        throws JMSException
    {
        this(conn, session, name, topic, null, false, 0);
    }

    public DurableSubscriber(Connection conn, Session session, String name, javax.jms.Topic topic,
                             long waitTimeout) throws JMSException
    {
        this(conn, session, name, topic, null, false, waitTimeout);
    }

    public DurableSubscriber(Connection conn, Session session, String name, javax.jms.Topic topic,
                             String selector, boolean noLocal) throws JMSException
    {
        this(conn, session, name, topic, selector, noLocal, 0);
    }

    /**
     * @param waitTimeout how long (ms) to wait for the subscription while another subscriber
     *        holds it; 0 does not wait
     */
    public DurableSubscriber(Connection conn, Session session, String name, javax.jms.Topic topic,
                             String selector, boolean noLocal, long waitTimeout) throws JMSException
    {
        this(conn, session, name, topic, selector, noLocal, waitTimeout, null);
    }

    /**
     * The durable subscriber of a durable connection consumer: its messages go to ihandler, and
     * it is one of the connection's durable connection consumers.
     */
    public DurableSubscriber(Connection conn, Session session, String name, javax.jms.Topic topic,
                             String selector, IMessageHandler ihandler) throws JMSException
    {
        this(conn, session, name, topic, selector, false, 0, ihandler);
    }

    private DurableSubscriber(Connection conn, Session session, String name, javax.jms.Topic topic,
                              String selector, boolean noLocal, long waitTimeout, IMessageHandler ihandler)
        throws JMSException
    {
        super(conn, session, topic, selector, noLocal, ihandler, true);
        if (name == null || name.length() == 0)
            throw new javax.jms.InvalidDestinationException(progress.message.client.prAccessor.getString("DUR_SUB_NO_NAME"));
        m_name = name;
        m_waitTimeout = waitTimeout;
        subscribe();
        if (ihandler == null)
            session.addDurableSubscriber(name, this);
        else
            conn.addDurableCC(durableAppid(), this);
    }

    /** The application id the broker knows the subscription by. */
    private String durableAppid() throws JMSException
    {
        return SessionConfig.createDurableAppid(m_jconnection.getClientID(), m_name, m_extHandler != null);
    }

    public String getName()
    {
        return m_name;
    }

    void subscribe() throws JMSException
    {
        String appid = durableAppid();
        MessageHandler handler = new MessageHandler(this, true, !m_session.getTransactedFlag());
        handler.setName("Durable subscriber " + m_name);
        handler.setGuaranteed(true);
        long deadline = System.currentTimeMillis() + m_waitTimeout;
        progress.message.zclient.Connection zc = null;
        try {
            while (true) {
                zc = m_jconnection.getZConnectionFactory().createZConnection(appid, null, handler, true,
                    m_jconnection.getRejectionProcessor());
                zc.setAckMode(m_session.getZAckMode());
                try {
                    zc.connect(m_jconnection.m_zconnection, m_jconnection.m_zconnection.getClientId());
                    break;
                } catch (EUserAlreadyConnected e) {
                    zc.cleanUp();
                    if (System.currentTimeMillis() >= deadline)
                        throw e;
                    Thread.sleep(Math.min(100, Math.max(1, deadline - System.currentTimeMillis())));
                } catch (EGeneralException e) {
                    zc.cleanUp();
                    throw e;
                }
            }
            m_jconnection.addZConnection(zc);
            m_durableConn = zc;
            m_subscriptions = new progress.message.zclient.Subscription[] {
                zc.getDefaultSession().submitJMSSubscription(m_dest.getSubject(), new Label(), m_selector,
                    m_jconnection.isSelectorAtBroker(), m_session.getDurableMessageOrder(),
                    m_session.getFlowToDisk(), true) };
            if (m_jconnection.isStarted())
                zc.startDelivery();
        } catch (EGeneralException e) {
            dropConnection();
            throw JMSExceptionUtil.createJMSException(e);
        } catch (InterruptedException e) {
            dropConnection();
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Its messages come on its own connection, whose sorter alone can acknowledge them
     * (zclient.Envelope.acknowledge).
     */
    progress.message.zclient.Session ackSession()
    {
        progress.message.zclient.Connection zc = m_durableConn;
        return zc != null ? zc.getDefaultSession() : super.ackSession();
    }

    /** Leaves the subscription at the broker: only its connection goes. */
    void unsubscribeInternal() throws JMSException
    {
        m_subscriptions = null;
        if (m_extHandler == null)
            m_session.removeDurableSubscriber(m_name);
        else
            m_jconnection.removeDurableCC(durableAppid());
        dropConnection();
    }

    private void dropConnection()
    {
        progress.message.zclient.Connection zc = m_durableConn;
        m_durableConn = null;
        if (zc == null)
            return;
        m_jconnection.removeZConnection(zc);
        try {
            zc.disconnect(true);
        } catch (EGeneralException e) {
            zc.cleanUp();
        }
    }

    /**
     * Closes the subscriber and removes its subscription at the broker, with the messages kept
     * for it.
     */
    public void unsubscribe() throws EGeneralException, JMSException
    {
        closeInternal();
        m_session.getZconnection().getInternalSession().unsubscribeDurable(m_name, m_jconnection.getClientID());
    }

    public void start() throws JMSException
    {
        progress.message.zclient.Connection zc = m_durableConn;
        if (zc != null) {
            try {
                zc.startDelivery();
            } catch (EGeneralException e) {
                throw JMSExceptionUtil.createJMSException(e);
            }
        }
        super.start();
    }

    public void stop() throws JMSException
    {
        progress.message.zclient.Connection zc = m_durableConn;
        if (zc != null) {
            try {
                zc.stopDelivery();
            } catch (EGeneralException e) {
                throw JMSExceptionUtil.createJMSException(e);
            }
        }
        super.stop();
    }
}
