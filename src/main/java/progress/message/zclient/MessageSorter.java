package progress.message.zclient;

import java.util.Vector;

import progress.message.util.PriorityQueue;

/**
 * Sorts the messages of a connection to its handlers. Messages from the broker
 * (dispatchRemoteEnv) and the connection's own notices (dispatchLocalEnv) are queued by priority
 * and delivered on a dispatch thread, so that handlers may call the connection (requests, acks)
 * without blocking the listener. Each message goes to every handler bound to a subject pattern
 * it matches, or to the default handler when none is. The envelope counts its handlers: when the
 * last is done, the message is acked (if guaranteed) and its bytes leave the input queue.
 * When the queued bytes pass SessionConfig.INPUT_QUEUE_SIZE the broker is asked (FLOW_CONTROL) to
 * send only system traffic until the queue has drained by PRIORITY_INPUT_QUEUE_SIZE.
 */
public class MessageSorter extends DebugObject
{
    private static final int NUM_PRIORITIES = 13;
    /** The lowest priority the broker may send while the input queue is full. */
    private static final int QUENCH_PRIORITY = 10;

    private final Connection m_conn;
    private final SubjectSpace m_subjects;
    private MessageHandler m_defaultHandler = null;

    private final PriorityQueue m_queue = new PriorityQueue(NUM_PRIORITIES);
    private boolean m_dispatcherRunning = false;

    /** Bytes of the delivered messages whose handlers are not all done yet. */
    private long m_queuedBytes = 0;
    private int m_minEnqueuePriority = 0;

    public MessageSorter(Connection conn, SubjectSpace subjects)
    {
        super(progress.message.util.DebugState.GLOBAL_DEBUG_ON ? "MessageSorter" : null);
        m_conn = conn;
        m_subjects = subjects;
    }

    /** The handler that takes the messages no binding matches. */
    public synchronized void defaultHandler(MessageHandler h)
    {
        m_defaultHandler = h;
    }

    synchronized MessageHandler getDefaultHandler()
    {
        return m_defaultHandler;
    }

    /**
     * Queues a message received from the broker. The reply to a pending request is delivered at
     * once, so that a handler waiting for it on the dispatch thread gets it.
     */
    public void dispatchRemoteEnv(Envelope env)
    {
        if (env.isReply() && getReplyJob(env) instanceof Request) {
            env.setTrackHandlers(this);
            synchronized (this) {
                m_queuedBytes += env.length();
            }
            dispatch(env);
            return;
        }
        enqueue(env);
    }

    /**
     * Queues a notice of the connection itself (e.g. $SYS.client.brokerConnectionDropped). Its
     * message is written into its mgram first, so handlers see it as they see a received one.
     */
    public void dispatchLocalEnv(Envelope env)
    {
        env.syncEnvelopeData();
        enqueue(env);
    }

    private void enqueue(Envelope env)
    {
        env.setTrackHandlers(this);
        int len = env.length();
        boolean quench = false;
        synchronized (this) {
            m_queue.enqueue(env, env.getPriority());
            m_queuedBytes += len;
            if (m_queuedBytes > SessionConfig.INPUT_QUEUE_SIZE && m_minEnqueuePriority < QUENCH_PRIORITY) {
                m_minEnqueuePriority = QUENCH_PRIORITY;
                quench = true;
            }
            if (!m_dispatcherRunning) {
                m_dispatcherRunning = true;
                Thread t = new Thread(new Runnable() {
                    public void run()
                    {
                        dispatchLoop();
                    }
                }, "MessageSorter " + m_conn.getApplicationId());
                t.setDaemon(true);
                t.start();
            }
        }
        if (quench)
            m_conn.sendFlowControlMgram(QUENCH_PRIORITY);
    }

    private void dispatchLoop()
    {
        while (true) {
            Envelope env;
            synchronized (this) {
                env = (Envelope) m_queue.dequeue();
                if (env == null) {
                    m_dispatcherRunning = false;
                    return;
                }
            }
            try {
                dispatch(env);
            } catch (RuntimeException e) {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }
    }

    /**
     * Delivers the envelope to its handlers, on the calling thread.
     */
    void dispatch(Envelope env)
    {
        // a notice of the connection has its subject in its message only
        Message m = env.getMessage();
        Vector bindings = m_subjects.lookup(m != null && m.isSubjectSet() ? m.getSubject() : env.getSubject());
        if (bindings.isEmpty()) {
            MessageHandler h = getDefaultHandler();
            if (h != null)
                deliver(h, null, env);
        } else {
            boolean several = bindings.size() > 1;
            for (int i = 0; i < bindings.size(); i++) {
                HandlerIHandlerContainer c = (HandlerIHandlerContainer) bindings.elementAt(i);
                deliver(c.getHandler(), c.getIHandler(), several ? (Envelope) env.protectedClone() : env);
            }
        }
        env.noMoreHandlers();
    }

    /**
     * Hands env to a handler, counted as one of its handlers. The handlers of the JMS layer report
     * handlerDone themselves; for the others it is reported when handleMessage returns.
     */
    void deliver(MessageHandler h, IMessageHandler ih, Envelope env)
    {
        env.addHandler(h.isGuaranteed());
        Session session = h.getSession();
        if (session == null)
            session = m_conn.getDefaultSession();
        try {
            if (ih != null)
                ih.handleMessage(session, env);
            else
                h.handleMessage(session, env);
        } catch (RuntimeException e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        if (!h.isJMS())
            env.handlerDone(h.isGuaranteed());
    }

    /** Acks a guaranteed message whose handlers are all done. */
    public void sendAck(long trackingNum)
    {
        m_conn.sendAck(trackingNum);
    }

    /** Acks one part of a message delivered in parts. */
    public void sendSyncSplitDeliveryAck(long trackingNum, short subjectTracking)
    {
        m_conn.sendSplitDeliveryAck(trackingNum, subjectTracking);
    }

    /** The message's bytes leave the input queue; lifts the quench once it has drained. */
    public void freeQueueMemory(int length, byte priority)
    {
        boolean restart = false;
        synchronized (this) {
            m_queuedBytes -= length;
            if (m_queuedBytes < 0)
                m_queuedBytes = 0;
            if (m_minEnqueuePriority > 0
                && m_queuedBytes <= SessionConfig.INPUT_QUEUE_SIZE - SessionConfig.PRIORITY_INPUT_QUEUE_SIZE) {
                m_minEnqueuePriority = 0;
                restart = true;
            }
        }
        if (restart)
            m_conn.sendFlowControlMgram(0);
    }

    /** Forgets the quench (the broker starts afresh after a reconnect). */
    public synchronized void resetMinEnqueuePriority()
    {
        m_minEnqueuePriority = 0;
    }

    /**
     * The pending request or solicitation the reply envelope answers, or null.
     */
    Job getReplyJob(Envelope env)
    {
        try {
            long tracking = env.getReplyTracking() & 0xFFFFFFFFL;
            return m_conn.getJob(tracking);
        } catch (ENoTrackingNum e) {
            return null;
        }
    }
}
