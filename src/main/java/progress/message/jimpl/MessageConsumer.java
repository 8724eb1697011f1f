package progress.message.jimpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;
import progress.message.jclient.DestinationFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.SubjectUtil;
import progress.message.zclient.Subscription;

/**
 * Receives the messages of a destination in a session: a subscription to the destination's
 * subject on the session's zclient connection. Received messages wait in the consumer's queue;
 * receive() takes them, or the session's delivery thread hands them to the message listener
 * (Session.deliver). Acknowledgements go through the session's ack session.
 */
public class MessageConsumer implements javax.jms.MessageConsumer, IMessageHandler
{
    /** Tags the batched acks of each consumer. */
    private static long s_nextTag = 0;

    /** Session -> (subject -> SubjectDispatcher): consumers of one session share its subscriptions. */
    private static final Map s_dispatchers = new WeakHashMap();

    Session m_session;
    Connection m_jconnection;
    javax.jms.Destination m_appDest;
    Destination m_dest;
    String m_selector;
    /** The parsed selector; null when there is none. */
    final MessageSelector m_filter;
    boolean m_noLocal;
    MessageListener m_listener = null;
    final ReceivedMessagesQueue m_received;
    /** When set, deliveries go to this handler instead of the queue. */
    final IMessageHandler m_extHandler;
    final long m_tag;
    /** The subscriptions, one per subject (subjects()). */
    Subscription[] m_subscriptions = null;

    volatile boolean m_closing = false;
    volatile boolean m_closed = false;
    volatile boolean m_closePending = false;

    protected MessageConsumer(Connection conn, Session session, javax.jms.Destination dest, String selector,
                              boolean noLocal, IMessageHandler ihandler) throws JMSException
    {
        if (session.isClosing())
            throw session.getJMSObjectClosedException();
        m_jconnection = conn;
        m_session = session;
        m_appDest = dest;
        m_dest = (Destination) DestinationFactory.createSonicDestination(dest);
        m_selector = (selector != null && selector.trim().length() == 0) ? null : selector;
        m_filter = MessageSelector.create(m_selector);
        m_noLocal = noLocal;
        m_extHandler = ihandler;
        m_received = new ReceivedMessagesQueue(session);
        synchronized (MessageConsumer.class) {
            m_tag = ++s_nextTag;
        }
    }

    /**
     * Subscribes and joins the session (and, for a connection consumer's, the connection's
     * connection consumers): the last step of a subclass constructor.
     */
    void open() throws JMSException
    {
        subscribe();
        m_session.addConsumer(this);
        if (m_extHandler != null)
            m_jconnection.addNondurableCC(this);
    }

    // ------------------------------------------------------------------ subscription

    /** The subjects to subscribe: the destination's, or each topic's of a multi-topic. */
    ISubject[] subjects()
    {
        ISubject s = m_dest.getSubject();
        if (!s.isMultiSubject())
            return new ISubject[] { s };
        ArrayList l = new ArrayList();
        for (Iterator it = s.getMultiSubjects(); it.hasNext();)
            l.add(it.next());
        return (ISubject[]) l.toArray(new ISubject[l.size()]);
    }

    /** Subscribes the destination's subjects on the session's connection. */
    void subscribe() throws JMSException
    {
        ISubject[] subjects = subjects();
        Subscription[] subs = new Subscription[subjects.length];
        try {
            for (int i = 0; i < subjects.length; i++) {
                String subject = subjects[i].getSubjectString();
                synchronized (s_dispatchers) {
                    SubjectDispatcher d = dispatcher(m_session, subject, true);
                    if (d.add(this) == 1)
                        m_session.m_zmessageHandler.bind(subject, d);
                }
                subs[i] = m_session.getAckSession().submitJMSSubscription(subjects[i], new Label(),
                    m_selector, m_jconnection.isSelectorAtBroker(), m_session.getDurableMessageOrder(),
                    m_session.getFlowToDisk(), false);
            }
            m_subscriptions = subs;
        } catch (EGeneralException e) {
            m_subscriptions = subs;
            try {
                unsubscribeInternal();
            } catch (JMSException ignore) {
                // the subscribe failure is what is reported
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /** True while every subscription of the consumer is active at the broker. */
    boolean isSubscribed()
    {
        Subscription[] subs = m_subscriptions;
        if (subs == null)
            return false;
        for (int i = 0; i < subs.length; i++)
            if (subs[i] == null || subs[i].getStatus() != Subscription.ACTIVE)
                return false;
        return true;
    }

    /** Cancels the subscriptions and leaves the subjects' dispatchers. */
    void unsubscribeInternal() throws JMSException
    {
        Subscription[] subs = m_subscriptions;
        m_subscriptions = null;
        ISubject[] subjects = subjects();
        EGeneralException failure = null;
        for (int i = 0; i < subjects.length; i++) {
            String subject = subjects[i].getSubjectString();
            synchronized (s_dispatchers) {
                SubjectDispatcher d = dispatcher(m_session, subject, false);
                if (d != null && d.remove(this) == 0) {
                    ((Map) s_dispatchers.get(m_session)).remove(subject);
                    try {
                        m_session.m_zmessageHandler.unbind(subject);
                    } catch (EGeneralException e) {
                        // the handler's connection is gone; nothing is bound any more
                    }
                }
            }
            try {
                if (subs != null && subs[i] != null && m_session.getZconnection().hierarchicallyConnected())
                    subs[i].cancel();
            } catch (EGeneralException e) {
                failure = e;
            }
        }
        if (failure != null)
            throw JMSExceptionUtil.createJMSException(failure);
    }

    static SubjectDispatcher dispatcher(Session session, String subject, boolean create)
    {
        synchronized (s_dispatchers) {
            Map m = (Map) s_dispatchers.get(session);
            if (m == null) {
                if (!create)
                    return null;
                s_dispatchers.put(session, m = new HashMap());
            }
            SubjectDispatcher d = (SubjectDispatcher) m.get(subject);
            if (d == null && create)
                m.put(subject, d = new SubjectDispatcher(subject));
            return d;
        }
    }

    /**
     * Hands the messages of one subject to the consumers of a session that subscribed to it: a
     * queue message to one of them in turn, a topic message to each.
     */
    static final class SubjectDispatcher implements IMessageHandler
    {
        private final String m_subject;
        private final boolean m_queue;
        private final ArrayList m_consumers = new ArrayList();
        private int m_next = 0;

        SubjectDispatcher(String subject)
        {
            m_subject = subject;
            m_queue = subject.startsWith("$Q.");
        }

        synchronized int add(MessageConsumer c)
        {
            m_consumers.add(c);
            return m_consumers.size();
        }

        synchronized int remove(MessageConsumer c)
        {
            m_consumers.remove(c);
            return m_consumers.size();
        }

        public void handleMessage(progress.message.zclient.Session session, Envelope env)
        {
            MessageConsumer[] targets;
            MessageConsumer elsewhere = null;
            synchronized (this) {
                ArrayList open = new ArrayList();
                for (int i = 0; i < m_consumers.size(); i++) {
                    MessageConsumer c = (MessageConsumer) m_consumers.get(i);
                    if (c.isClosing())
                        continue;
                    if (c.takesFrom(m_subject, env))
                        open.add(c);
                    else
                        elsewhere = c;
                }
                if (m_queue) {
                    // a queue message goes to a consumer that selects it; none: it stays the broker's
                    for (int i = open.size() - 1; i >= 0; i--)
                        if (!((MessageConsumer) open.get(i)).selects(env))
                            open.remove(i);
                    targets = open.isEmpty() ? new MessageConsumer[0]
                        : new MessageConsumer[] { (MessageConsumer) open.get((m_next++ & Integer.MAX_VALUE) % open.size()) };
                } else {
                    targets = (MessageConsumer[]) open.toArray(new MessageConsumer[open.size()]);
                }
            }
            if (targets.length == 0) {
                // a message its consumers take through another subject's dispatcher is done here
                // as they are done with it there
                env.handlerDone(elsewhere != null && elsewhere.m_session.m_zmessageHandler.isGuaranteed(), false);
                return;
            }
            // The other consumers get copies (their own message over the same body); the first
            // consumer's envelope reports the handler done and its acknowledgement acks the
            // copies' too, as they stand for the same delivery.
            Envelope[] copies = new Envelope[targets.length];
            for (int i = 1; i < targets.length; i++)
                copies[i] = (Envelope) env.protectedClone();
            targets[0].handleMessage(session, env);
            for (int i = 1; i < targets.length; i++)
                targets[i].receive(session, copies[i], false);
        }
    }

    /**
     * True when the consumer takes the message through the dispatcher of subject: a consumer of
     * several subjects (a multi-topic) that the message matches takes it through the first of them
     * only, so that it gets it once. A publish to a multi-topic names its topics joined by ','
     * (SubjectSpace.lookup).
     */
    boolean takesFrom(String subject, Envelope env)
    {
        ISubject[] subjects = subjects();
        if (subjects.length == 1)
            return true;
        String[] topics = env.getSubject().getSubjectString().split(",");
        for (int i = 0; i < subjects.length; i++)
            for (int t = 0; t < topics.length; t++)
                if (SubjectUtil.matches(subjects[i].getSubjectString(), topics[t]))
                    return subjects[i].getSubjectString().equals(subject);
        return true;
    }

    // ------------------------------------------------------------------ delivery

    /**
     * A message for this consumer: a local one is dropped for a no-local subscriber; else it goes
     * to the external handler or into the queue, where receive() or the delivery thread find it.
     */
    public void handleMessage(progress.message.zclient.Session session, Envelope env)
    {
        receive(session, env, true);
    }

    /**
     * @param done true when this consumer reports the handler done for the envelope (false for
     *        the copies of a message that several consumers of the session take)
     */
    void receive(progress.message.zclient.Session session, Envelope env, boolean done)
    {
        boolean guaranteed = m_session.m_zmessageHandler.isGuaranteed();
        if (m_closing || (m_noLocal && isLocal(env)) || !selects(env)) {
            try {
                // not waiting for the broker: this thread delivers its answer
                ackSession().acknowledge(env, true, m_tag);
            } catch (EGeneralException e) {
                // dropped all the same; the broker sends it again if the ack did not reach it
            }
            if (done)
                env.handlerDone(guaranteed, true);
            return;
        }
        if (m_extHandler != null) {
            m_extHandler.handleMessage(session, env);
            return;
        }
        Message msg;
        try {
            msg = Message.createMessage(env);
        } catch (JMSException e) {
            m_jconnection.onException(e);
            if (done)
                env.handlerDone(guaranteed, false);
            return;
        }
        msg.setPropertiesReadOnly(true);
        msg.setBodyReadOnly(true);
        msg.setConsumer(this);
        m_received.add(msg);
        m_session.incrementReceivedMessageCount();
        if (done)
            env.handlerDone(guaranteed, true);
    }

    /**
     * True when the consumer takes the message: it has no selector, or its selector selects it,
     * or the broker applied the selector of a topic subscription (selectorAtBroker).
     */
    boolean selects(Envelope env)
    {
        return m_filter == null || (m_jconnection.isSelectorAtBroker() && !(m_dest instanceof Queue))
            || m_filter.selects(env);
    }

    /** True when this connection sent the message (its id holds this connection's id). */
    boolean isLocal(Envelope env)
    {
        long connID = env.getConnectionAndLocalID() >>> 16;
        return env.getBrokerID() == m_jconnection.getBrokerID()
            && (connID == (m_jconnection.getConnectionID() & 0xFFFFFFFFL) || m_jconnection.wasOldConnID(connID));
    }

    public ReceivedMessagesQueue getReceivedMessagesQueue()
    {
        return m_received;
    }

    /**
     * The message, or null when it went past the connection's maximum delivery count: then it is
     * handed back to the broker as undeliverable. A message delivered before (recover, rollback)
     * is marked redelivered.
     */
    public Message checkUndeliverable(Message msg) throws JMSException
    {
        if (msg.getReenqueued() > 1)
            msg.setJMSRedelivered(true);
        int max = m_jconnection.getMaxDeliveryCount();
        if (max <= 0 || msg.getReenqueued() <= max)
            return msg;
        try {
            ackSession().processUndeliverable(msg.getEnvelope(), 1, m_tag);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
        return null;
    }

    /**
     * Frees the body of a message that was handed out and will not be delivered again (it is not
     * kept for a client acknowledge, recover or rollback).
     */
    public void release(Message msg)
    {
        if (!m_session.getTransactedFlag() && m_session.getAcknowledgeMode() != javax.jms.Session.CLIENT_ACKNOWLEDGE
            && m_session.getAcknowledgeMode() != 1004)
            msg.clearInternalBodyData();
    }

    // ------------------------------------------------------------------ acknowledging

    /** The zclient session that acknowledges what this consumer received. */
    progress.message.zclient.Session ackSession()
    {
        return m_session.getAckSession();
    }

    /**
     * Acknowledges the message; in a DUPS_OK session the acknowledgement is queued for the
     * session's acknowledge processor, which sends them in batches.
     */
    public void acknowledge(Envelope env) throws JMSException
    {
        if (m_session.getAcknowledgeMode() == javax.jms.Session.DUPS_OK_ACKNOWLEDGE && !m_session.getTransactedFlag()) {
            m_session.startSAP();
            SessionAcknowledgeQueue q = m_session.getAcknowledgeQueue();
            if (q != null) {
                q.add(this, env);
                return;
            }
        }
        try {
            ackSession().acknowledge(env, m_session.getAcknowledgeMode() != javax.jms.Session.DUPS_OK_ACKNOWLEDGE, m_tag);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void batchAck(Envelope env) throws JMSException
    {
        try {
            ackSession().batchAck(env, m_tag);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /** Sends the batched acks of the session; async for DUPS_OK. */
    public void sendBatch(boolean async) throws JMSException
    {
        try {
            ackSession().sendBatchedAcks(!async);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    // ------------------------------------------------------------------ JMS

    private void checkOpen() throws JMSException
    {
        if (isClosing())
            throw new javax.jms.IllegalStateException(prAccessor.getString("CONSUMER_CLOSED"));
        if (m_session.isClosing())
            throw m_session.getJMSObjectClosedException();
    }

    public String getMessageSelector() throws JMSException
    {
        checkOpen();
        return m_selector;
    }

    public MessageListener getMessageListener() throws JMSException
    {
        return m_listener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException
    {
        checkOpen();
        MessageListener old = m_listener;
        m_listener = listener; // before delivery starts: the session thread hands waiting messages to it
        if (listener != null) {
            try {
                m_jconnection.checkPersistence("setMessageListener");
                m_session.checkDeliveryMode(Session.ASYNC);
            } catch (JMSException e) {
                m_listener = old;
                throw e;
            }
        }
    }

    public javax.jms.Message receive() throws JMSException
    {
        return receive(0);
    }

    public javax.jms.Message receiveNoWait() throws JMSException
    {
        return receive(-1);
    }

    /**
     * Waits for the next message: until timeout ms pass (0 forever, -1 not at all). While the
     * connection is stopped no message is handed out.
     */
    public javax.jms.Message receive(long timeout) throws JMSException
    {
        checkOpen();
        if (m_listener != null)
            throw new javax.jms.IllegalStateException(prAccessor.getString("CONSUMER_HAS_LISTENER"));
        m_session.checkDeliveryMode(Session.SYNC);
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        while (true) {
            Message msg = null;
            synchronized (m_received) {
                while (!isClosing() && !m_session.isClosing()
                       && (!m_jconnection.isStarted() || m_received.size() == 0)) {
                    long wait = 0;
                    if (timeout < 0)
                        return null;
                    if (timeout > 0) {
                        wait = deadline - System.currentTimeMillis();
                        if (wait <= 0)
                            return null;
                    }
                    try {
                        m_received.wait(wait);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                if (isClosing() || m_session.isClosing())
                    return null;
                msg = m_received.nextMessageIfAny();
            }
            msg = checkUndeliverable(msg);
            if (msg == null) {
                gotMessage();
                continue;
            }
            return handOut(msg);
        }
    }

    /** Called after a message was taken; a queue receiver asks for the next one. */
    void gotMessage() throws JMSException
    {
    }

    private javax.jms.Message handOut(Message msg) throws JMSException
    {
        msg.setConsumer(this);
        Message clone = (Message) msg.protectedClone();
        clone.setConsumer(this);
        int ackMode = m_session.getAcknowledgeMode();
        if (ackMode == javax.jms.Session.CLIENT_ACKNOWLEDGE || ackMode == 1004 || m_session.getTransactedFlag()) {
            clone.unprotectSuccessor();
            m_session.getUnacknowledgedMessagesQueue().addMessage(msg);
            if (m_session.getTransactedFlag()) // its ack joins the transaction, as Session.deliver's
                acknowledge(msg.getEnvelope());
        } else {
            acknowledge(msg.getEnvelope());
            msg.getEnvelope().setUserAcked(); // as Session.acknowledge marks it: its channel may be opened
            release(msg);
        }
        gotMessage();
        return clone;
    }

    public void close() throws JMSException
    {
        synchronized (this) {
            if (m_closed)
                return;
            m_closing = true;
            if (!m_session.okToCloseConsumer(this)) {
                m_closePending = true;
                m_received.wakeUp();
                return;
            }
        }
        closeInternal();
    }

    /** Closes now, whatever is unacknowledged. */
    public void closeInternal() throws JMSException
    {
        synchronized (this) {
            if (m_closed)
                return;
            m_closing = true;
            m_closed = true;
            m_closePending = false;
        }
        SessionAcknowledgeQueue acks = m_session.getAcknowledgeQueue();
        if (acks != null) // DUPS_OK: what was received is acknowledged before the subscription goes
            SessionAcknowledgeProcessor.flush(m_session, acks);
        m_session.removeConsumer(this);
        m_jconnection.removeNondurableCC(this);
        m_received.clear();
        try {
            unsubscribeInternal();
        } finally {
            m_listener = null;
        }
    }

    public boolean isClosing()
    {
        return m_closing || m_closed;
    }

    public boolean isClosePending()
    {
        return m_closePending;
    }

    /** The session starts: waiting receives may take messages. */
    public void start() throws JMSException
    {
        m_received.wakeUp();
    }

    /** The session stops: receives wait until it starts again. */
    public void stop() throws JMSException
    {
        m_received.wakeUp();
    }

    public Session getSession()
    {
        return m_session;
    }
}
