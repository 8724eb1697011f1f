/*
 * Holds back outgoing point-to-point messages for queue destinations the broker has blocked and
 * puts them back on the output queue when it resumes them. Each blocked destination, keyed by the
 * string destination() builds, has a BlockedDestList of unsent messages, taken from the output
 * queue or intercepted before queueing, and of nacked ones passed in through handleNack.
 * m_blockedCount tracks how many messages the lists hold for hasBlocked. Flow-control mgrams
 * change the map under the outbound context's sync object, and requeueing messages is followed by
 * notifyPTPFlowControlRelease on that context.
 */
package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.util.DebugState;
import progress.message.util.PriorityQueue;
import progress.message.zclient.xonce.IOutboundContext;

/**
 * PTP flow control for brokers of session version 27, which block queue destinations only
 * (PTP_FLOW_CONTROL subtypes 1 block, 2 resume begin, 4 resume complete; see
 * PTPFlowControlHandlerP28, which adds pub/sub blocking). Messages for a blocked destination
 * ("routing::queue") are held in its BlockedDestList until the broker resumes it.
 */
public class PTPFlowControlHandlerP27 extends DebugObject implements IPTPFlowControlHandler
{
    private final IFlowControllableOutputQueue m_queue;
    private final IOutboundContext m_outboundContext;
    private final PriorityQueue m_outQueue;
    private final PrioQueueLimiter m_outLimiter;
    /**
     * Destination string to BlockedDestList; a key stays from the block until resume complete, so
     * during resume begin the destination still counts as blocked.
     */
    private final Hashtable m_blocked = new Hashtable();
    /**
     * Raised for each message added to a list, lowered for each one requeued or expired, and
     * zeroed by dropBlocked and releaseAll.
     */
    private int m_blockedCount = 0;

    public PTPFlowControlHandlerP27(IFlowControllableOutputQueue queue, IOutboundContext context)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "PTPFlowControlHandlerP27" : null);
        m_queue = queue;
        m_outboundContext = context;
        m_outQueue = queue.getOutputQueue();
        m_outLimiter = queue.getOutputQueueLimiter();
    }

    public void handlePTPFlowControlMgram(IMgram m)
    {
        // Mgrams of any other type, and pub/sub handles, are ignored here; this version blocks
        // queues only.
        if (m.getType() != 37)
            return;
        IPTPFlowControlHandle handle = m.getPTPFlowControlHandle();
        if (handle.isPubSub())
            return;
        String dest = destination(handle.getRouting(), handle.getFlowSubject());
        // A handle without one set subject has no destination and is ignored.
        if (dest == null)
            return;
        switch (handle.getSubType()) {
        case 1:
            synchronized (m_outboundContext.getSyncObj()) {
                onBlock(dest);
            }
            break;
        case 2:
            // Resume begin: the mgram goes back with subtype 3, then the list is marked resuming
            // and its nacked messages are requeued, so later nacks go straight to the output queue
            // while new sends are still held.
            handle.setSubType((byte) 3);
            m_outboundContext.sendThrough(m);
            synchronized (m_outboundContext.getSyncObj()) {
                BlockedDestList list = (BlockedDestList) m_blocked.get(dest);
                if (list != null) {
                    list.setResuming(true);
                    requeue(list.buildOrderedNackStack());
                }
                m_outboundContext.notifyPTPResumed(dest);
            }
            break;
        case 4:
            synchronized (m_outboundContext.getSyncObj()) {
                // Resume complete: the destination leaves the map, so interceptBlocked stops
                // holding its messages, and whatever the list still holds is requeued.
                BlockedDestList list = (BlockedDestList) m_blocked.remove(dest);
                if (list != null) {
                    list.setResuming(false);
                    requeue(list.buildOrderedStack());
                }
            }
            break;
        default:
            break;
        }
    }

    private void onBlock(String dest)
    {
        // A repeated block of the same destination reuses its list.
        BlockedDestList list = (BlockedDestList) m_blocked.get(dest);
        if (list == null) {
            list = new BlockedDestList(dest);
            m_blocked.put(dest, list);
        }
        // Drains the whole output queue: messages for the blocked destination are held, or dropped
        // with their limiter size given back if discardable, and the rest collect in keep with
        // their original priority and are put back afterwards.
        PriorityQueue keep = new PriorityQueue(m_outQueue.getNumPriorities());
        while (!m_outQueue.isEmpty()) {
            PriorityQueue.PriorityQueueElement e = m_outQueue.dequeueElem();
            INackable imsg = (INackable) e.m_payload;
            if (dest.equals(destination(imsg))) {
                if (imsg.isDiscardable()) {
                    m_outLimiter.add(-imsg.getLimiterSize(), imsg.getPriority());
                } else {
                    list.addUnsent(imsg);
                    m_blockedCount++;
                }
            } else {
                keep.enqueue(imsg, e.m_prio);
            }
        }
        // The context is notified only when messages for other destinations remain queued.
        boolean release = !keep.isEmpty();
        while (!keep.isEmpty()) {
            PriorityQueue.PriorityQueueElement e = keep.dequeueElem();
            m_outQueue.enqueue(e.m_payload, e.m_prio);
        }
        if (release)
            m_outboundContext.notifyPTPFlowControlRelease();
    }

    private void requeue(Stack stack)
    {
        boolean release = !stack.isEmpty();
        while (!stack.isEmpty()) {
            INackable imsg = (INackable) stack.pop();
            // Requeued at the message's own priority without touching the limiter, since held
            // messages keep their limiter share.
            m_outQueue.enqueue(imsg, imsg.getPriority());
            m_blockedCount--;
        }
        if (release)
            m_outboundContext.notifyPTPFlowControlRelease();
    }

    public INackable handleNack(IMgram m)
    {
        // Finds the nacked message among those awaiting acks by its tracking number; null when it
        // is no longer pending.
        long id = m.getAckHandle().getTrackingNumber();
        synchronized (m_outboundContext.getSyncObj()) {
            INackable imsg = (INackable) m_queue.getQueueMsgPendingQueue().get(id);
            if (imsg == null)
                return null;
            BlockedDestList list = (BlockedDestList) m_blocked.get(destination(imsg));
            // The message counts against the output limiter again, whether it is held or requeued.
            m_outLimiter.add(imsg.getLimiterSize(), imsg.getPriority());
            // Held only while its destination is blocked and not resuming; otherwise it goes
            // straight back to the output queue.
            if (list != null && !list.isResuming()) {
                list.addNacked(imsg);
                m_blockedCount++;
            } else {
                m_outQueue.enqueue(imsg, imsg.getPriority());
                m_outboundContext.notifyPTPFlowControlRelease();
            }
            return imsg;
        }
    }

    public boolean interceptBlocked(INackable imsg)
    {
        // True tells the caller the message was taken (held, or dropped if discardable); false for
        // pub/sub messages, for those with no single subject and for unblocked destinations.
        if (imsg.isPubSub())
            return false;
        String dest = destination(imsg);
        BlockedDestList list = dest == null ? null : (BlockedDestList) m_blocked.get(dest);
        if (list == null)
            return false;
        if (!imsg.isDiscardable()) {
            list.addUnsent(imsg);
            m_blockedCount++;
        }
        return true;
    }

    public boolean hasBlocked()
    {
        return m_blockedCount > 0;
    }

    public boolean isDestinationBlocked(String dest, ISubject s, boolean pubSub)
    {
        if (pubSub)
            return false;
        String d = destination(dest, s);
        return d != null && m_blocked.containsKey(d);
    }

    public void removeExpired(IExpireCheck checker, Vector v)
    {
        // Expired messages from every list, nacked and unsent alike, move into v with their
        // limiter share returned; the context is notified if any expired.
        boolean release = false;
        for (Enumeration e = m_blocked.elements(); e.hasMoreElements();) {
            BlockedDestList list = (BlockedDestList) e.nextElement();
            release |= takeExpired(checker, v, list.buildOrderedNackStack(), list, true);
            release |= takeExpired(checker, v, list.buildOrderedUnsentStack(), list, false);
        }
        if (release)
            m_outboundContext.notifyPTPFlowControlRelease();
    }

    /**
     * Moves the expired messages of the stack into v and puts the others back into the list, as
     * nacked or unsent ones. True when any expired.
     */
    private boolean takeExpired(IExpireCheck checker, Vector v, Stack s, BlockedDestList list, boolean nacked)
    {
        boolean any = false;
        while (!s.isEmpty()) {
            INackable imsg = (INackable) s.pop();
            if (checker.isMsgExpired(imsg)) {
                m_outLimiter.add(-imsg.getLimiterSize(), imsg.getPriority());
                v.addElement(imsg);
                m_blockedCount--;
                any = true;
            } else if (nacked) {
                list.addNacked(imsg);
            } else {
                list.addUnsent(imsg);
            }
        }
        return any;
    }

    public void dropBlocked()
    {
        // Held messages are discarded rather than requeued, and the context is still notified.
        for (Enumeration e = m_blocked.elements(); e.hasMoreElements();)
            ((BlockedDestList) e.nextElement()).emptyBlockedList();
        m_blocked.clear();
        m_blockedCount = 0;
        m_outboundContext.notifyPTPFlowControlRelease();
    }

    public void releaseAll()
    {
        // Every held message goes back at its own priority, whether or not the broker has resumed
        // its destination.
        for (Enumeration e = m_blocked.elements(); e.hasMoreElements();) {
            Stack s = ((BlockedDestList) e.nextElement()).buildOrderedStack();
            while (!s.isEmpty()) {
                INackable imsg = (INackable) s.pop();
                m_outQueue.enqueue(imsg, imsg.getPriority());
            }
        }
        m_blocked.clear();
        m_blockedCount = 0;
        m_outboundContext.notifyPTPFlowControlRelease();
    }

    public String[] getBlockedDestinations()
    {
        // The order follows Hashtable enumeration and is unspecified.
        String[] r = new String[m_blocked.size()];
        int i = 0;
        for (Enumeration e = m_blocked.keys(); e.hasMoreElements();)
            r[i++] = (String) e.nextElement();
        return r;
    }

    private String destination(INackable imsg)
    {
        return destination(imsg.getRouting(), imsg.getSubject());
    }

    /** "routing::queue", "::queue" for an empty routing, the queue alone without one. */
    private static String destination(String routing, ISubject s)
    {
        // Null for an unset or multi-subject subject, so onBlock and interceptBlocked never hold
        // such messages and they never count as blocked; e.g. routing "r" with queue "Q" gives
        // "r::Q", and an empty routing gives "::Q".
        if (s == null || !s.isSubjectSet() || s.isMultiSubject())
            return null;
        if (routing == null)
            return s.getSubjectString();
        return routing + "::" + s.getSubjectString();
    }
}
