/*
 * Holds back outgoing messages for destinations that the peer has flow-control blocked, and puts
 * them back on the output queue when the peer resumes. Incoming flow-control mgrams drive a block,
 * resume-begin, resume-complete sequence. A block pulls matching messages out of the shared output
 * priority queue into holding lists. Resume-begin re-enqueues the nacked messages, and
 * resume-complete re-enqueues the unsent ones and stops treating the destination as blocked.
 * Point-to-point destinations use a table of BlockedDestList keyed by a routing::subject string,
 * pub/sub subjects use the inner PSBlockedList, and a single held-message counter spanning both
 * backs hasBlocked.
 */
package progress.message.zclient;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.xonce.IOutboundContext;

public class PTPFlowControlHandlerP28 extends DebugObject implements IPTPFlowControlHandler {
    IFlowControllableOutputQueue m_queue;
    IOutboundContext m_outboundContext;
    /**
     * Output priority queue shared with the owning queue; blocking drains it and rebuilds it, and
     * releases re-enqueue into it directly.
     */
    PriorityQueue m_outQueue;
    /**
     * Per-priority size accounting: a message's limiter size is added when a nack puts it back
     * into play and subtracted when a held or queued message is dropped.
     */
    PrioQueueLimiter m_outLimiter;
    /**
     * Sent messages looked up by ack tracking number when a nack arrives.
     */
    IndexedList m_pendingQueue;
    /**
     * Maps a full PTP destination name to its BlockedDestList; a key being present is what makes
     * that destination count as blocked.
     */
    Hashtable m_ptpBlocked;
    PSBlockedList m_psBlocked;
    /**
     * Held messages across PTP lists and the pub/sub list; raised when a message is held, lowered
     * when it is re-enqueued or expired, and reset to zero by dropBlocked and releaseAll.
     */
    private int m_blockedCount;

    public PTPFlowControlHandlerP28(IFlowControllableOutputQueue queue, IOutboundContext context) {
	// The debug name is only set when global debugging is on.
	super(DebugState.GLOBAL_DEBUG_ON ? "PTPFlowControlHandler" : null);
	m_blockedCount = 0;
	m_ptpBlocked = new Hashtable();
	m_psBlocked = new PSBlockedList();
	m_queue = queue;
	m_outboundContext = context;
	m_outQueue = queue.getOutputQueue();
	m_outLimiter = queue.getOutputQueueLimiter();
	m_pendingQueue = queue.getQueueMsgPendingQueue();
    }

    /**
     * Only mgrams of type 37 are processed; anything else is logged as severe and ignored. State
     * changes run under the outbound context's sync object, while the callbacks run after that
     * lock is released.
     */
    public void handlePTPFlowControlMgram(IMgram m) {
	if (m.getType() != 37) {
	    SessionConfig.logMessage("Unexpected flow control received.", SessionConfig.SEVERE);
	    return;
	}
	IPTPFlowControlHandle handle = m.getPTPFlowControlHandle();
	if (DEBUG)
	    debug((new StringBuffer()).append("PTP Flow Control mgram received: ").append(handle.getSubType()).toString());
	switch (handle.getSubType()) {
	case 1: // '\001'
	    synchronized (m_outboundContext.getSyncObj()) {
		onBlock(handle);
	    }
	    if (CALLBACK)
		callback("", 101, new Object[] { handle.getFlowSubject().getJMSName(), handle.getRouting(), m_outboundContext.getUid(), m_outboundContext.getAppid() });
	    break;

	case 2: // '\002'
	    // For subtype 2 the same mgram is turned into subtype 3 and sent back through the outbound
	    // context before local resume-begin handling; an incoming subtype 3 falls to the default
	    // branch and is ignored.
	    handle.setSubType((byte) 3);
	    m_outboundContext.sendThrough(m);
	    synchronized (m_outboundContext.getSyncObj()) {
		onResumeBegin(handle);
	    }
	    if (CALLBACK)
		callback("", 102, new Object[] { handle.getFlowSubject().getJMSName(), handle.getRouting(), m_outboundContext.getUid(), m_outboundContext.getAppid() });
	    break;

	case 4: // '\004'
	    synchronized (m_outboundContext.getSyncObj()) {
		onResumeComplete(handle);
	    }
	    if (CALLBACK)
		callback("", 103, new Object[] { handle.getFlowSubject().getJMSName(), handle.getRouting(), m_outboundContext.getUid(), m_outboundContext.getAppid() });
	    break;

	case 3: // '\003'
	default:
	    return;
	}
    }

    /**
     * Finds the nacked message in the pending queue by the tracking number of its ack handle, then
     * routes it to the pub/sub or PTP nack path. Returns null, with no callback, when no pending
     * message has that number.
     */
    public INackable handleNack(IMgram m) {
	long id = m.getAckHandle().getTrackingNumber();
	INackable imsg;
	synchronized (m_outboundContext.getSyncObj()) {
	    imsg = (INackable) m_pendingQueue.get(id);
	    if (imsg == null)
		return imsg;
	    if (imsg.isPubSub())
		m_psBlocked.onNack(imsg);
	    else
		onNack(imsg);
	    if (CALLBACK)
		callback("", 100, new Object[] { imsg.getSubject().getJMSName(), imsg.getRouting(), m_outboundContext.getUid(), m_outboundContext.getAppid() });
	}
	return imsg;
    }

    /**
     * Called for a message about to go out. Returns true when the message is absorbed: a
     * discardable one is simply dropped and not counted, and any other is held as unsent on its
     * destination's list. Returns false when the message has no usable destination name or that
     * destination is not blocked.
     */
    public final boolean interceptBlocked(INackable imsg) {
	if (imsg.isPubSub())
	    return m_psBlocked.checkBlocked(imsg);
	String dest = buildFullDestinationName(imsg);
	if (dest != null && m_ptpBlocked.containsKey(dest)) {
	    if (DEBUG)
		debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Handling blocked on: ").append(dest).append(" trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
	    if (imsg.isDiscardable())
		return true;
	    ((BlockedDestList) m_ptpBlocked.get(dest)).addUnsent(imsg);
	    m_blockedCount++;
	    return true;
	} else {
	    return false;
	}
    }

    public final boolean hasBlocked() {
	return m_blockedCount > 0;
    }

    /**
     * A nack for a destination whose list is resuming goes straight back on the output queue, as
     * does one for a destination with no list. Otherwise it is held as nacked and counted. In
     * every branch its limiter size is added back.
     */
    private final void onNack(INackable imsg) {
	String dest = buildFullDestinationName(imsg);
	boolean releaseNotify = false;
	BlockedDestList list = (BlockedDestList) m_ptpBlocked.get(dest);
	if (DEBUG)
	    debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Handling Nack for ").append(dest).append(" trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
	if (list != null) {
	    // The list lock orders this against resume-begin, which sets the resuming flag under the
	    // same lock, and against removeExpired.
	    synchronized (list) {
		if (list.isResuming()) {
		    if (DEBUG)
			debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Putting Nack on OQ for ").append(dest).append(dest).append(" trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		    m_outQueue.enqueue(imsg, imsg.getPriority());
		    m_outLimiter.add(imsg.getLimiterSize(), imsg.getPriority());
		    releaseNotify = true;
		} else {
		    if (DEBUG)
			debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Putting Nack on block list for ").append(dest).append(" trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		    list.addNacked(imsg);
		    m_outLimiter.add(imsg.getLimiterSize(), imsg.getPriority());
		    m_blockedCount++;
		}
	    }
	} else {
	    if (DEBUG)
		debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Reenqueuing Nack on block list for ").append(dest).append(" trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
	    m_outQueue.enqueue(imsg, imsg.getPriority());
	    m_outLimiter.add(imsg.getLimiterSize(), imsg.getPriority());
	    releaseNotify = true;
	}
	if (releaseNotify)
	    m_outboundContext.notifyPTPFlowControlRelease();
    }

    /**
     * Gets or creates the destination's list, then drains the whole output queue. Messages for
     * other destinations, or with no usable name, are collected and put back. Example: queue
     * A(dest X), B(dest Y), C(dest X, discardable); blocking X holds A as unsent, drops C and
     * subtracts its limiter size, re-enqueues B, and raises the count by 1.
     */
    private final void onBlock(IPTPFlowControlHandle handle) {
	if (handle.isPubSub()) {
	    m_psBlocked.onBlock(handle);
	    return;
	}
	String dest = buildFullDestinationName(handle.getRouting(), handle.getFlowSubject(), handle.isPubSub());
	if (DEBUG)
	    debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Removing blocked messages from outqueue - dest = ").append(dest).toString());
	BlockedDestList list = (BlockedDestList) m_ptpBlocked.get(dest);
	if (list == null) {
	    list = new BlockedDestList(dest);
	    m_ptpBlocked.put(dest, list);
	}
	// The temporary queue has the same number of priorities so every message returns at its own
	// priority.
	PriorityQueue tempQueue = new PriorityQueue(m_outQueue.getNumPriorities());
	INackable imsg = null;
	while (!m_outQueue.isEmpty()) {
	    imsg = (INackable) m_outQueue.dequeue();
	    String s = buildFullDestinationName(imsg);
	    if (s == null || !s.equals(dest)) {
		tempQueue.enqueue(imsg, imsg.getPriority());
		continue;
	    }
	    // Discardable messages for a blocked destination are dropped here, not held, and give back
	    // their limiter size.
	    if (imsg.isDiscardable()) {
		m_outLimiter.add(-imsg.getLimiterSize(), imsg.getPriority());
		if (DEBUG)
		    debug("Dropping discardable message");
	    } else {
		if (DEBUG)
		    debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Adding to blocked for dest: ").append(dest).append(" trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		list.addUnsent(imsg);
		m_blockedCount++;
	    }
	}

	// Notification is only sent when something is left on the output queue.
	boolean releaseNotify = !tempQueue.isEmpty();
	// The body dequeues and the for-update re-enqueues, so each message is moved back one at a
	// time.
	for (; !tempQueue.isEmpty(); m_outQueue.enqueue(imsg, imsg.getPriority())) {
	    imsg = (INackable) tempQueue.dequeue();
	}

	if (releaseNotify)
	    m_outboundContext.notifyPTPFlowControlRelease();
    }

    /**
     * Marks the list resuming so that later nacks for this destination go straight to the output
     * queue, then re-enqueues the held nacked messages in stack order. Unsent messages stay held
     * until resume-complete. notifyPTPResumed is called even when the destination had no list.
     */
    private final void onResumeBegin(IPTPFlowControlHandle handle) {
	if (handle.isPubSub()) {
	    if (DEBUG)
		debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Handling Pub/Sub Resume begin on ").append(handle.getFlowSubject().getSubjectString()).toString());
	    m_psBlocked.onResumeBegin(handle);
	} else {
	    String dest = buildFullDestinationName(handle.getRouting(), handle.getFlowSubject(), handle.isPubSub());
	    BlockedDestList list = (BlockedDestList) m_ptpBlocked.get(dest);
	    if (DEBUG)
		debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Handling Resume begin on ").append(dest).toString());
	    if (list != null) {
		synchronized (list) {
		    list.setResuming(true);
		    Stack stack = list.buildOrderedNackStack();
		    boolean releaseNotify = !stack.isEmpty();
		    while (!stack.isEmpty()) {
			INackable imsg = (INackable) stack.pop();
			if (DEBUG)
			    debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Reenqueuing on Resume begin on ").append(dest).append(" trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
			m_outQueue.enqueue(imsg, imsg.getPriority());
			m_blockedCount--;
		    }

		    if (releaseNotify)
			m_outboundContext.notifyPTPFlowControlRelease();
		}
	    }
	    m_outboundContext.notifyPTPResumed(dest);
	}
    }

    /**
     * Removes the destination from the table before re-enqueuing, so interceptBlocked and
     * isDestinationBlocked stop matching it at once. Then it clears the resuming flag and puts
     * every unsent message back on the output queue. The notification is sent after the list lock
     * is released.
     */
    private final void onResumeComplete(IPTPFlowControlHandle handle) {
	if (handle.isPubSub()) {
	    if (DEBUG)
		debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Handling Pub/Sub ResumeComplete on ").append(handle.getFlowSubject().getSubjectString()).toString());
	    m_psBlocked.onResumeComplete(handle);
	} else {
	    String dest = buildFullDestinationName(handle.getRouting(), handle.getFlowSubject(), handle.isPubSub());
	    BlockedDestList list = (BlockedDestList) m_ptpBlocked.remove(dest);
	    if (DEBUG)
		debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Handling resume complete for: ").append(dest).toString());
	    if (list != null) {
		boolean releaseNotify = false;
		synchronized (list) {
		    list.setResuming(false);
		    Stack stack = list.buildOrderedUnsentStack();
		    releaseNotify = !stack.isEmpty();
		    while (!stack.isEmpty()) {
			INackable imsg = (INackable) stack.pop();
			m_outQueue.enqueue(imsg, imsg.getPriority());
			m_blockedCount--;
			if (DEBUG)
			    debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Reenqueuing for: ").append(dest).append(" trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		    }

		}
		if (releaseNotify)
		    m_outboundContext.notifyPTPFlowControlRelease();
	    }
	}
    }

    /**
     * Pub/sub subjects are checked against the implicitly blocked set; PTP ones by building the
     * full name and looking it up, so a null or multi-subject name is never blocked.
     */
    public final boolean isDestinationBlocked(String suppliedDest, ISubject s, boolean pubSub) {
	if (pubSub)
	    return m_psBlocked.isBlocked(s);
	String dest = buildFullDestinationName(suppliedDest, s, pubSub);
	if (dest != null && m_ptpBlocked.containsKey(dest))
	    return true;
	else
	    return false;
    }

    /**
     * For each PTP list, rebuilds the nacked and then the unsent stacks. Expired messages are
     * appended to v, which is created if null, and their limiter sizes are subtracted; the others
     * are added back to the same list. Only PTP lists are examined.
     */
    public void removeExpired(IExpireCheck checker, Vector v) {
	boolean releaseNotify = false;
	if (!m_ptpBlocked.isEmpty()) {
	    BlockedDestList list = null;
	    synchronized (m_ptpBlocked) {
		for (Enumeration elements = m_ptpBlocked.elements(); elements.hasMoreElements();) {
		    list = (BlockedDestList) elements.nextElement();
		    synchronized (list) {
			for (Stack stack2 = list.buildOrderedNackStack(); !stack2.isEmpty();) {
			    INackable imsg = (INackable) stack2.pop();
			    if (checker.isMsgExpired(imsg)) {
				m_outLimiter.add(-imsg.getLimiterSize(), imsg.getPriority());
				if (v == null)
				    v = new Vector();
				v.addElement(imsg);
				m_blockedCount--;
				releaseNotify = true;
			    } else {
				list.addNacked(imsg);
			    }
			}

			for (Stack stack1 = list.buildOrderedUnsentStack(); !stack1.isEmpty();) {
			    INackable imsg = (INackable) stack1.pop();
			    if (checker.isMsgExpired(imsg)) {
				m_outLimiter.add(-imsg.getLimiterSize(), imsg.getPriority());
				if (v == null)
				    v = new Vector();
				v.addElement(imsg);
				m_blockedCount--;
				releaseNotify = true;
			    } else {
				list.addUnsent(imsg);
			    }
			}

		    }
		}
	    }
	}
	if (releaseNotify)
	    m_outboundContext.notifyPTPFlowControlRelease();
    }

    /**
     * Returns null when the message, its subject, or a set subject is missing; such messages never
     * match a blocked PTP destination.
     */
    private final String buildFullDestinationName(INackable imsg) {
	if (imsg != null && imsg.getSubject() != null && imsg.getSubject().isSubjectSet())
	    return buildFullDestinationName(imsg.getRouting(), imsg.getSubject(), imsg.isPubSub());
	else
	    return null;
    }

    // PTP destinations are keyed as "routing::subject"; pub/sub ones by subject only
    private final String buildFullDestinationName(String suppliedDest, ISubject s, boolean pubSub) {
	// Null for missing, unset or multi-subject subjects. Examples: routing "r1" with subject Q
	// gives "r1::Q", an empty routing gives "::Q", and a null routing or a pub/sub flag gives just
	// "Q".
	if (s == null || !s.isSubjectSet() || s.isMultiSubject())
	    return null;
	String dest = null;
	if (suppliedDest == null || pubSub)
	    dest = s.getSubjectString();
	else if (suppliedDest.equals(""))
	    dest = (new StringBuffer()).append("::").append(s.getSubjectString()).toString();
	else
	    dest = (new StringBuffer()).append(suppliedDest).append("::").append(s.getSubjectString()).toString();
	return dest;
    }

    /**
     * Discards every held message, PTP and pub/sub, without re-enqueuing it. The count is zeroed
     * and release is notified unconditionally.
     */
    public final void dropBlocked() {
	if (!m_ptpBlocked.isEmpty()) {
	    Enumeration keys = m_ptpBlocked.keys();
	    BlockedDestList list = null;
	    for (Object key = null; keys.hasMoreElements();) {
		key = keys.nextElement();
		list = (BlockedDestList) m_ptpBlocked.remove(key);
		list.emptyBlockedList();
	    }

	}
	m_psBlocked.dropBlocked();
	m_blockedCount = 0;
	m_outboundContext.notifyPTPFlowControlRelease();
    }

    /**
     * Re-enqueues every held PTP message, and then the pub/sub ones, on the output queue.
     * Afterwards no destination or subject is blocked, the count is zero, and release is notified.
     */
    public final void releaseAll() {
	for (Iterator iter = m_ptpBlocked.values().iterator(); iter.hasNext();) {
	    BlockedDestList list = (BlockedDestList) iter.next();
	    Stack stack = list.buildOrderedStack();
	    INackable imsg = null;
	    while (!stack.isEmpty()) {
		imsg = (INackable) stack.pop();
		if (DEBUG)
		    debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": Reenqueuing on releaseAll on ").append(buildFullDestinationName(imsg)).append(" trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		m_outQueue.enqueue(imsg, imsg.getPriority());
	    }
	}

	m_ptpBlocked.clear();
	m_psBlocked.releaseAll();
	m_blockedCount = 0;
	m_outboundContext.notifyPTPFlowControlRelease();
    }

    /**
     * Sized as PTP table entries plus peer-blocked pub/sub subjects. PTP entries are
     * routing::subject keys and pub/sub entries are JMS names; implicitly blocked subjects are not
     * listed.
     */
    public final String[] getBlockedDestinations() {
	String ret[] = new String[m_ptpBlocked.size() + m_psBlocked.m_peerBlocked.size()];
	int i = 0;
	for (Enumeration keys = m_ptpBlocked.keys(); keys.hasMoreElements();)
	    ret[i++] = (String) keys.nextElement();

	for (Iterator iter = m_psBlocked.m_peerBlocked.iterator(); iter.hasNext();) {
	    ISubject subject = (ISubject) iter.next();
	    ret[i++] = subject.getJMSName();
	}

	return ret;
    }

    /**
     * Pub/sub blocking state. Peer-blocked subjects are those named by block mgrams; implicitly
     * blocked subjects also include the subjects of any held message. Multi-subjects are always
     * expanded into their component subjects. Unsent and nacked messages are kept in arrival
     * order.
     */
    private class PSBlockedList {

	/**
	 * Tests against the implicitly blocked set, so a message is held whenever any held message
	 * shares its subject, even if the peer did not name that subject. Messages without a set
	 * subject always pass.
	 */
	final boolean checkBlocked(INackable msg) {
	    ISubject s = msg.getSubject();
	    if (s == null || !s.isSubjectSet())
		return false;
	    if (isBlocked(s, m_implicitlyBlocked)) {
		if (msg.isDiscardable())
		    return true;
		if (DEBUG)
		    debug((new StringBuffer()).append("CheckBlocked: Adding to PS unsent list sub: ").append(s.getSubjectString()).append(" trk: ").append(msg.getGuarenteedTrackingNum()).toString());
		addUnsent(msg);
		return true;
	    } else {
		return false;
	    }
	}

	final boolean isBlocked(ISubject s) {
	    if (s == null)
		return false;
	    else
		return isBlocked(s, m_implicitlyBlocked);
	}

	/**
	 * A multi-subject is blocked when any one of its components is in the set; an empty set blocks
	 * nothing.
	 */
	private final boolean isBlocked(ISubject s, HashSet blocked) {
	    if (blocked.size() == 0)
		return false;
	    if (s.isMultiSubject()) {
		ISubject check = null;
		for (Iterator iter = s.getMultiSubjects(); iter.hasNext();) {
		    check = (ISubject) iter.next();
		    if (blocked.contains(check))
			return true;
		}

		return false;
	    } else {
		return blocked.contains(s);
	    }
	}

	/**
	 * Also adds the subject to the implicitly blocked set, so later messages on that subject are
	 * held behind this one instead of overtaking it.
	 */
	private final void addUnsent(INackable msg) {
	    if (DEBUG)
		debug((new StringBuffer()).append("Adding to unsent list: ").append(msg.getSubject().getSubjectString()).append(" trk: ").append(msg.getGuarenteedTrackingNum()).toString());
	    m_unsentQueue.add(msg);
	    addBlocked(msg.getSubject(), m_implicitlyBlocked);
	    m_blockedCount++;
	}

	private void addBlocked(ISubject s, HashSet blocked) {
	    if (s.isMultiSubject()) {
		ISubject check = null;
		for (Iterator iter = s.getMultiSubjects(); iter.hasNext();) {
		    check = (ISubject) iter.next();
		    addBlocked(check, blocked);
		}

	    } else {
		blocked.add(s);
	    }
	}

	private void removeBlocked(ISubject s, HashSet blocked) {
	    if (s.isMultiSubject()) {
		ISubject check = null;
		for (Iterator iter = s.getMultiSubjects(); iter.hasNext();) {
		    check = (ISubject) iter.next();
		    removeBlocked(check, blocked);
		}

	    } else {
		blocked.remove(s);
	    }
	}

	/**
	 * Adds the flow subject to both sets, then drains the output queue. Messages whose subject
	 * intersects the flow subject are dropped if discardable, with their limiter size subtracted,
	 * or held as unsent; all others are put back at their original priority.
	 */
	final void onBlock(IPTPFlowControlHandle handle) {
	    ISubject flowSubject = handle.getFlowSubject();
	    if (DEBUG)
		debug((new StringBuffer()).append("onBlock BEGIN for ").append(handle.getFlowSubject()).append(this).toString());
	    addBlocked(handle.getFlowSubject(), m_peerBlocked);
	    addBlocked(handle.getFlowSubject(), m_implicitlyBlocked);
	    INackable imsg = null;
	    PriorityQueue legitQueue = new PriorityQueue(m_outQueue.getNumPriorities());
	    PriorityQueue.PriorityQueueElement e = null;
	    while (!m_outQueue.isEmpty()) {
		e = m_outQueue.dequeueElem();
		imsg = (INackable) e.m_payload;
		ISubject s = imsg.getSubject();
		if (s != null && s.hasIntersect(flowSubject)) {
		    if (imsg.isDiscardable()) {
			m_outLimiter.add(-imsg.getLimiterSize(), imsg.getPriority());
			continue;
		    }
		    if (DEBUG)
			debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": OnBlock for  ").append(flowSubject.getSubjectString()).append("Adding subject ").append(imsg.getSubject().getSubjectString()).append(" trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		    addUnsent(imsg);
		} else {
		    legitQueue.enqueue(imsg, imsg.getPriority());
		}
	    }
	    boolean releaseNotify = !legitQueue.isEmpty();
	    while (!legitQueue.isEmpty()) {
		e = legitQueue.dequeueElem();
		m_outQueue.enqueue(e.m_payload, e.m_prio);
	    }
	    if (releaseNotify)
		m_outboundContext.notifyPTPFlowControlRelease();
	    if (DEBUG)
		debug((new StringBuffer()).append("onBlock END for ").append(handle.getFlowSubject()).append(this).toString());
	}

	/**
	 * A nack on an implicitly blocked subject is held as nacked and counted, with its limiter size
	 * added back. Otherwise the message is re-enqueued at once and release is notified.
	 */
	final INackable onNack(INackable msg) {
	    if (isBlocked(msg.getSubject(), m_implicitlyBlocked)) {
		if (DEBUG)
		    debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": PS Adding nack to nack list ").append(msg.getSubject().getSubjectString()).append(" trk: ").append(msg.getGuarenteedTrackingNum()).toString());
		m_nackedQueue.add(msg);
		m_blockedCount++;
		m_outLimiter.add(msg.getLimiterSize(), msg.getPriority());
		addBlocked(msg.getSubject(), m_implicitlyBlocked);
	    } else {
		if (DEBUG)
		    debug((new StringBuffer()).append(m_queue.getFlowControlName()).append(": PS Reenqueuing Nack with no block list list for ").append(msg.getSubject().getSubjectString()).append(" trk: ").append(msg.getGuarenteedTrackingNum()).toString());
		m_outQueue.enqueue(msg, msg.getPriority());
		m_outLimiter.add(msg.getLimiterSize(), msg.getPriority());
		m_outboundContext.notifyPTPFlowControlRelease();
	    }
	    return msg;
	}

	/**
	 * Removes the subject only from the peer-blocked set, then re-enqueues nacked messages from
	 * the head. It stops at the first one still peer-blocked, so later nacks cannot overtake it.
	 * The for-update does the enqueue, so the break leaves that message queued as nacked. The
	 * implicit set is untouched, so new messages on these subjects stay held until
	 * resume-complete.
	 */
	final void onResumeBegin(IPTPFlowControlHandle handle) {
	    if (DEBUG)
		debug((new StringBuffer()).append("ResumeBegin START for ").append(handle.getFlowSubject()).append(this).toString());
	    removeBlocked(handle.getFlowSubject(), m_peerBlocked);
	    INackable imsg;
	    boolean releaseNotify;
	    for (releaseNotify = false; m_nackedQueue.size() > 0; m_outQueue.enqueue(imsg, imsg.getPriority())) {
		imsg = (INackable) m_nackedQueue.get(0);
		if (isBlocked(imsg.getSubject(), m_peerBlocked)) {
		    if (DEBUG)
			debug((new StringBuffer()).append("PS RB: Found message in nacked that is still peer blocked, bailing: ").append(imsg.getSubject().getSubjectString()).append("trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		    break;
		}
		m_nackedQueue.remove(0);
		if (DEBUG)
		    debug((new StringBuffer()).append("Doing RB reenqueue for nacked message: ").append(imsg.getSubject().getSubjectString()).append("trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		releaseNotify = true;
		m_blockedCount--;
	    }

	    if (releaseNotify)
		m_outboundContext.notifyPTPFlowControlRelease();
	    m_outboundContext.notifyPTPResumed(handle.getFlowSubject().getJMSName());
	    if (DEBUG)
		debug((new StringBuffer()).append("ResumeBegin DONE for ").append(handle.getFlowSubject()).append(this).toString());
	}

	/**
	 * Rebuilds the implicitly blocked set. A held message stays if it is still peer-blocked or if
	 * an earlier kept message shares its subject, and its subjects join the new set. Example:
	 * nacked [A on S1, B on S2, C on S1] with S1 still peer-blocked keeps A, re-enqueues B, keeps
	 * C, and leaves the new set {S1}.
	 */
	final void onResumeComplete(IPTPFlowControlHandle handle) {
	    if (DEBUG)
		debug((new StringBuffer()).append("ResumeComplete START for ").append(handle.getFlowSubject()).append(this).toString());
	    if (DEBUG)
		debug("Reenqueuing nacked messages:");
	    HashSet newImplyBlocked = new HashSet();
	    boolean releaseNotify = false;
	    int i = 0;
	    INackable imsg;
	    for (; i < m_nackedQueue.size(); i++) {
		imsg = (INackable) m_nackedQueue.get(i);
		if (isBlocked(imsg.getSubject(), m_peerBlocked) || isBlocked(imsg.getSubject(), newImplyBlocked)) {
		    if (DEBUG)
			debug((new StringBuffer()).append("Skipping RC nacked reenqueue b/c message is still blocked: ").append(imsg.getSubject().getSubjectString()).append("trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		    addBlocked(imsg.getSubject(), newImplyBlocked);
		    continue;
		}
		// Removing at index i shifts the next element into i, so i is stepped back to revisit it.
		m_nackedQueue.remove(i);
		i--;
		if (DEBUG)
		    debug((new StringBuffer()).append("Doing RC reenqueue for nacked message: ").append(imsg.getSubject().getSubjectString()).append("trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		m_outQueue.enqueue(imsg, imsg.getPriority());
		releaseNotify = true;
		m_blockedCount--;
	    }

	    i = 0;
	    // Unsent messages are checked after nacked ones, so a subject kept for a nacked message
	    // also holds unsent messages on it.
	    for (; i < m_unsentQueue.size(); i++) {
		imsg = (INackable) m_unsentQueue.get(i);
		if (isBlocked(imsg.getSubject(), m_peerBlocked) || isBlocked(imsg.getSubject(), newImplyBlocked)) {
		    if (DEBUG)
			debug((new StringBuffer()).append("Skipping RC unsent reenqueue b/c message is still blocked: ").append(imsg.getSubject().getSubjectString()).append("trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		    addBlocked(imsg.getSubject(), newImplyBlocked);
		    continue;
		}
		m_unsentQueue.remove(i);
		i--;
		if (DEBUG)
		    debug((new StringBuffer()).append("Doing RC reenqueue for unsent message: ").append(imsg.getSubject().getSubjectString()).append("trk: ").append(imsg.getGuarenteedTrackingNum()).toString());
		m_outQueue.enqueue(imsg, imsg.getPriority());
		releaseNotify = true;
		m_blockedCount--;
	    }

	    // Replacing the set drops subjects that no remaining held message uses.
	    m_implicitlyBlocked = newImplyBlocked;
	    if (releaseNotify)
		m_outboundContext.notifyPTPFlowControlRelease();
	    if (DEBUG)
		debug((new StringBuffer()).append("ResumeComplete DONE for ").append(handle.getFlowSubject()).append(this).toString());
	}

	public String toString() {
	    return (new StringBuffer()).append("Nacked Count: ").append(m_nackedQueue.size()).append(" Unsent Count: ").append(m_unsentQueue.size()).append(" Implicitly Blocked: ").append(m_implicitlyBlocked).append(" Explicitly Blocked: ").append(m_peerBlocked).toString();
	}

	final boolean isEmpty() {
	    return m_unsentQueue.isEmpty() && m_nackedQueue.isEmpty();
	}

	/**
	 * Clears all state without re-enqueuing; the outer dropBlocked zeroes the shared count.
	 */
	final void dropBlocked() {
	    m_peerBlocked.clear();
	    m_implicitlyBlocked.clear();
	    m_unsentQueue.clear();
	    m_nackedQueue.clear();
	}

	/**
	 * Nacked messages go back first, then unsent ones, each list in arrival order; both subject
	 * sets are then cleared.
	 */
	final void releaseAll() {
	    INackable n = null;
	    for (; !m_nackedQueue.isEmpty(); m_outQueue.enqueue(n, n.getPriority())) {
		n = (INackable) m_nackedQueue.removeFirst();
		if (DEBUG)
		    debug((new StringBuffer()).append("Doing releaseAll reenqueue for nacked message: ").append(n.getSubject().getSubjectString()).append("trk: ").append(n.getGuarenteedTrackingNum()).toString());
	    }

	    for (; !m_unsentQueue.isEmpty(); m_outQueue.enqueue(n, n.getPriority())) {
		n = (INackable) m_unsentQueue.removeFirst();
		if (DEBUG)
		    debug((new StringBuffer()).append("Doing releaseAll reenqueue for blocked message: ").append(n.getSubject().getSubjectString()).append("trk: ").append(n.getGuarenteedTrackingNum()).toString());
	    }

	    m_peerBlocked.clear();
	    m_implicitlyBlocked.clear();
	}

	private HashSet m_peerBlocked;
	private HashSet m_implicitlyBlocked;

	private LinkedList m_unsentQueue;
	private LinkedList m_nackedQueue;

	PSBlockedList() {
	    m_peerBlocked = new HashSet();
	    m_implicitlyBlocked = new HashSet();
	    m_unsentQueue = new LinkedList();
	    m_nackedQueue = new LinkedList();
	}
    }

}
