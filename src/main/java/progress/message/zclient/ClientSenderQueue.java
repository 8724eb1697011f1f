package progress.message.zclient;

import java.util.Enumeration;

import progress.message.msg.IMgram;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.xonce.IRecoveryMutex;

/**
 * The send queue of one channel (ConnectionInfo): the mgrams waiting for the sender thread, by
 * priority, and the guaranteed ones sent and waiting for the broker's ack (pending, by tracking
 * number). Queued bytes are limited per priority (quenching the channel's senders through its
 * IQuencher), and so are pending bytes (through the guaranteed quencher). A PTP flow control
 * handler may hold messages of blocked destinations back when they are dequeued. The callers
 * hold the channel's monitor.
 */
public class ClientSenderQueue implements IFlowControllableOutputQueue
{
    private final String m_name;

    private final PriorityQueue m_outQueue = new PriorityQueue(PrioQueueLimiter.NUM_PRIORITIES);
    private final PrioQueueLimiter m_outLimiter;
    private final IndexedList m_pending = new IndexedList();
    private final PrioQueueLimiter m_pendingLimiter;

    private IPTPFlowControlHandler m_flowControlHandler = null;

    /**
     * @param ctx the channel; quenched when the send queue is full
     * @param recoveryMutex the channel's recovery state
     * @param guarQuencher quenched when too many guaranteed messages wait for their ack
     * @param name name of the queue in flow control reports (the routing node)
     */
    public ClientSenderQueue(ConnectionInfo ctx, IRecoveryMutex recoveryMutex, IQuencher guarQuencher, String name)
    {
        m_name = name;
        m_outLimiter = new PrioQueueLimiter(ctx, SessionConfig.OUTPUT_BUFFER_SIZE,
            SessionConfig.PRIORITY_OUTPUT_BUFFER_SIZE);
        m_pendingLimiter = new PrioQueueLimiter(guarQuencher, SessionConfig.OUTPUT_BUFFER_SIZE,
            SessionConfig.PRIORITY_OUTPUT_BUFFER_SIZE);
    }

    public void setFlowControlHandler(IPTPFlowControlHandler h)
    {
        m_flowControlHandler = h;
    }

    /** Queues a control mgram (ack, ping, request of the connection itself). */
    public void enqueue(IMgram mgram, byte prio)
    {
        enqueueDirect(new PayloadWrapper(mgram, prio));
    }

    /**
     * Queues an mgram of an envelope. A guaranteed one also stays pending under its tracking
     * number until removePendingMsg.
     */
    public void enqueue(IMgram mgram, byte prio, long guarTracking, long expiration, String dest, ISubject subject,
        boolean asyncDelivery)
    {
        PayloadWrapper w = new PayloadWrapper(mgram, prio, mgram.isGuarenteed() ? guarTracking : -1, expiration,
            dest, subject, asyncDelivery);
        if (mgram.isGuarenteed()) {
            m_pending.appendNoDup(guarTracking, w);
            m_pendingLimiter.add(w.getLimiterSize(), prio);
        }
        enqueueDirect(w);
    }

    /** Queues a pending message again (to be resent). */
    public void enqueueDirect(PayloadWrapper w)
    {
        m_outQueue.enqueue(w, w.getPriority());
        m_outLimiter.add(w.getLimiterSize(), w.getPriority());
    }

    /**
     * Takes the next mgram of priority minPrio or higher, or null. Messages of destinations the
     * flow control handler has blocked are held by it (or dropped when discardable) and skipped.
     */
    public IMgram dequeueAtOrAbove(int minPrio)
    {
        while (true) {
            int high = m_outQueue.getHighestPriority();
            if (high < 0 || high < minPrio)
                return null;
            PayloadWrapper w = (PayloadWrapper) m_outQueue.dequeue();
            IPTPFlowControlHandler h = m_flowControlHandler;
            if (h != null && !w.isControl() && h.interceptBlocked(w))
                continue;
            m_outLimiter.add(-w.getLimiterSize(), w.getPriority());
            return w.getPayload();
        }
    }

    public boolean hasOutgoingMsgs()
    {
        return !m_outQueue.isEmpty();
    }

    /** Drops everything waiting to be sent (the pending messages stay, to be resent). */
    public void dumpOutQueue()
    {
        while (!m_outQueue.isEmpty())
            m_outQueue.dequeue();
        m_outLimiter.reset();
    }

    /** Number of bytes queued below prio (0 when none). */
    public int getEnqueuedBelow(int prio)
    {
        return (int) Math.min(Integer.MAX_VALUE, m_outLimiter.getBytesBelow(prio));
    }

    /** The highest priority below prio with messages queued, or -1. */
    public int getMaxNonEmptyPriorityBelow(int prio)
    {
        return m_outLimiter.getMaxNonEmptyPriorityBelow(prio);
    }

    public boolean hasPendingMsgs()
    {
        return m_pending.count() > 0;
    }

    public PayloadWrapper getPendingMsg(long trackingNum)
    {
        return (PayloadWrapper) m_pending.get(trackingNum);
    }

    public PayloadWrapper getPendingMsg(Long trackingNum)
    {
        return getPendingMsg(trackingNum.longValue());
    }

    /** The pending message is acked (or refused): it leaves the queue. */
    public PayloadWrapper removePendingMsg(long trackingNum)
    {
        PayloadWrapper w = (PayloadWrapper) m_pending.remove(trackingNum);
        if (w != null)
            m_pendingLimiter.add(-w.getLimiterSize(), w.getPriority());
        return w;
    }

    /** The pending messages (PayloadWrapper), oldest first. */
    public Enumeration getPendingMsgs()
    {
        return m_pending.elements();
    }

    public void clearPendingMsgs()
    {
        m_pending.clear();
        m_pendingLimiter.reset();
    }

    /** Whether the pending message of the tracking number was sent in async delivery mode. */
    public boolean isAsyncDelivery(long trackingNum)
    {
        PayloadWrapper w = getPendingMsg(trackingNum);
        return w != null && w.isAsyncDelivery();
    }

    public String getFlowControlName()
    {
        return m_name;
    }

    public PriorityQueue getOutputQueue()
    {
        return m_outQueue;
    }

    public PrioQueueLimiter getOutputQueueLimiter()
    {
        return m_outLimiter;
    }

    public IndexedList getQueueMsgPendingQueue()
    {
        return m_pending;
    }
}
