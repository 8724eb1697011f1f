package progress.message.zclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.client.EInterrupted;
import progress.message.client.EInterruptedByFailover;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ETimeout;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.xonce.IInboundContext;
import progress.message.zclient.xonce.IMsgTracker;
import progress.message.zclient.xonce.IOutboundContext;
import progress.message.zclient.xonce.IRecoveryMutex;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Contains all the state associated with a Sonic client connection.
 */

public class ConnectionInfo
	extends 
		DebugObject
	implements 
		IQuencher,
		IInboundContext,	// for ConnectionProcessor
		IOutboundContext, 	// for ClientSenderQueue
		IRecoveryMutex,		// for ClientSenderQueue
		IAckCommitListener,	// for ClientSenderQueue
		IDispatchable {
	
	private final Connection				m_connection;

	/* Priority of messages we are ready to receive.
	 */
	private int								m_minReceivePriority;
	private int								m_minGuarReceivePriority;

	/* m_minSendPriority stores the minimum priority for incoming messages
	 * sent to this connection.  Actually, we intend to track the minimum
	 * priority per topic.  That will be enforced in callbacks into the
	 * session.
	 */
	private int								m_minSendPriority;
	private boolean							m_blocked = false;
	private boolean							m_reportedBlocked = false;
	private long							m_blockedTime;
	private int								m_blockedAtPriority;
	
	private Hashtable						m_previousBlocked = new Hashtable();
	private Hashtable						m_reportedBlockedDests = new Hashtable();
	
	private long							m_inDoubtTime = -1;

	/* These flags are used to communicate the status of the connection
	 * with any blocked threads.
	 */
	private volatile boolean				m_isClosed = false;

	private boolean							m_isClosing = false;
	
	private boolean							m_connDropped = false;

	/* List of guaranteed queue msgs received, but not acked yet. 
	 */
	private Vector							m_rcvdGuarMsgs;
	private Vector							m_rcvdGuarQMsgs;

	private boolean							m_waitingForFCRelease;

	private final ClientSenderQueue			m_senderQueue;
	private final ArrayList					m_cancelledMsgQueue = new ArrayList(); // entries are IMgram's
	
	private final IPTPFlowControlHandler	m_ptpFlowControlHandler;

	private final boolean					DEBUG0;
	
	public Connection getConnection() {
		return this.m_connection;
	}

	ConnectionInfo(Connection connection) { //IXonce.mutex
		super(DebugState.GLOBAL_DEBUG_ON ? "ConnectionInfo" : null);
		// Read once at construction; later flag changes do not affect DEBUG0.
		DEBUG0 = checkDebugFlags(32);
		
		m_connection=connection;
		
		// The sender queue's guaranteed quench goes to setMinGuarEnqueuePriority, while this
		// object, as IQuencher, takes the regular floor through setMinEnqueuePriority.
		IQuencher guarQuencher = new IQuencher() {
			public void	setMinEnqueuePriority(int minPriority) {
				setMinGuarEnqueuePriority(minPriority);
				
			}
		};
		
		m_senderQueue=new ClientSenderQueue(this, this, guarQuencher,connection.getRoutingNodeName());
		// The handler is created after the sender queue and then attached to it.
		m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(this);
		m_senderQueue.setFlowControlHandler(m_ptpFlowControlHandler);
		
		m_rcvdGuarMsgs = new Vector();
		m_rcvdGuarQMsgs = new Vector();
		
	} // ConnectionInfo //IXonce.mutex
	
	public String getUid()	{ return m_connection.getEffectiveUid();	}
	public String getAppid() { 	return m_connection.getApplicationId();	}


	synchronized IMgram ack(long trackingNum, IMgram ackMsg) {//IAckCommitListener.methods//IXonce.mutex
		// A tracking number that belongs to a SynchronousAck job is consumed there and yields
		// null. Otherwise the pending message is removed and its payload returned, or null if none
		// was pending.
		if (handleGuarAckAck(trackingNum))
			return null;
		
		IMgram payload = null;
		PayloadWrapper wrapper = m_senderQueue.removePendingMsg(trackingNum);
		
		if (wrapper != null) {
			payload = wrapper.getPayload();
		}
		
		if ((null != ackMsg) && ackMsg.isGuarenteed()) {			
			switch(ackMsg.getType()) {
		
				case 3:
				case 14:
					sendAckAck(ackMsg);
		        	break;
		        	
		        default:
		        	break;
	        } // switch
		}
		
		return payload;
		
	} // void ack //IXonce.mutex
	
	
	synchronized void notifyStartOfRecovery() {//methods//IXonce.mutex
	
		// Wakes threads waiting for clearance so they check the connection state again before the
		// queue is dumped.
		notifyAll();

		// dump everything currently queued up to send
		//	
		m_senderQueue.dumpOutQueue();
		
		//set the min sender priority to 0 so that nothing is flow controlled
		//until the recovery messages are sent.
		setMinSendPriority(0);
		
		//if we have a MessageSorter, reset its min priority.
		MessageSorter ms = null;
		if (m_connection != null) {
			ms = m_connection.getMsgSorter();
			if (ms != null)
				ms.resetMinEnqueuePriority();
		}

	} // void notifyStartOfRecovery //IXonce.mutex
	
	public synchronized void dumpOutQueue() {
		m_senderQueue.dumpOutQueue();
	}
	
	public synchronized void onDisconnectDuringResolution() {
		m_senderQueue.dumpOutQueue();
		
		//set the min sender priority to 0 so that nothing is flow controlled
		//until the recovery messages are sent.
		setMinSendPriority(0);
		
		//if we have a MessageSorter, reset its min priority.
		MessageSorter ms = null;
		if (m_connection != null) {
			ms = m_connection.getMsgSorter();
			if (ms != null)
				ms.resetMinEnqueuePriority();
		}		
	}

	synchronized void notifyEndOfRecovery() {//IXonce.mutex
				
	} // void notifyEndOfRecovery //IXonce.mutex

	/**
	 * This method is invoked from ConnectionProcessor.processManAndXacks
	 * when a manager has sent a partial PTP releases message.
	 */
	public final synchronized void notifyPTPResumed(String dest) {
		//the assumption is that a call to this method will generate a 
		//a partial release message from the manager.
		Object o = m_reportedBlockedDests.get(dest);
		// Ignores destinations never reported as blocked, so no resumed event goes out without a
		// matching blocked event.
		if (o == null)
			return;
			
		// Every reported destination is cleared, so a single resumed event covers them all.
		// Destinations that are still blocked stay in m_previousBlocked and are reported again on
		// the next monitor call.
		m_previousBlocked.remove(dest);

		m_reportedBlockedDests.clear();
		sendQueueUnblockedEvent();

	} // void notifyPTPResumed


	synchronized boolean isAsyncDelivery(long trackingNum) {
		return m_senderQueue.isAsyncDelivery(trackingNum);
	}
	
	synchronized void notifyBlockedSenders() { //RecoveryDispatcher
		notifyAll();
	}

	/**
     * Sets the state of the connection - due to network error.
     */
	synchronized void notifyConnectionDropped() { //ConnectionProcessor
		m_connDropped=true;
		notifyAll();

	} // void notifyConnectionDropped

	/**
	 * This tells the sender that there is a mgram on some outqueue that
	 * it needs to send.
	 */
	public void notifyMsgEnqueued() { //ConnectionSender
		getSender().notifyMsgEnqueued(this);
	}

	public void notifyPTPFlowControlRelease() {
		getSender().notifyMsgEnqueued(this);
		
		if (m_waitingForFCRelease)
			notifyAll();
	}

	public void notifyMsgEnqueued(boolean pauseOk) {////IOutboundContextSimple.method
		getSender().notifyMsgEnqueued(this, pauseOk);
	}
	
	
	synchronized PayloadWrapper removeNackedMsg(long trackingNum) { //in //IXonce.mutex
		return m_senderQueue.removePendingMsg(trackingNum);
	}

	public synchronized void setMinEnqueuePriority(int minPriority) { //ConnectionReader
        
		m_minReceivePriority=minPriority;
		
		notifyAll();

	} // void setMinEnqueuePriority


	synchronized void setMinGuarEnqueuePriority(int minGuarPriority) { //IXonce.mutex
        
		m_minGuarReceivePriority=minGuarPriority;
		
		notifyAll();

	} // void setMinGuarEnqueuePriority
	
	
	synchronized void setMinSendPriority(int minPriority) { //IQuencher.method.//IXonce.mutex
		m_minSendPriority=minPriority;
		if (CALLBACK)
			callback("", 200, new Object[] {getUid(), getAppid(), new Integer(minPriority)});
		if ( m_blocked ) {
			// Leaves the blocked state once the floor drops to the priority recorded when blocking
			// began, or lower. If that priority is 4, a floor of 4 clears the state and a floor of
			// 5 keeps it. An unblocked event is sent only if a blocked event was sent earlier.
			if ( minPriority <= m_blockedAtPriority ) {
				m_blocked = false;
				m_blockedAtPriority = -1;
				if ( m_reportedBlocked ) {
					m_reportedBlocked = false;
					sendTopicUnblockedEvent();
				}
			}
		}
	}

	
	/**
     * If there are queued messages at priorities that are now below the floor,
     * we either need to raise an event to notify the administrator, or if we've
     * already raised the event and the administrator hasn't cleared the flow
     * control, we need to take action.
     *
     */
	synchronized void checkTopicFlowControl() {

		// Blocking is reported in two steps. On the first monitor call that finds messages below
		// the floor, the connection only enters the blocked state and records the time. On every
		// later call that still finds them, it sends a blocked event with the elapsed time.
		// Nothing here leaves the blocked state; only setMinSendPriority does.
		if ( m_senderQueue.getEnqueuedBelow(m_minSendPriority) > 0 ) {
			if ( ! m_blocked ) {
				// Enter a 'blocked' state in which we give the administrator time
				// to deal with the problem
				m_blocked = true;
				m_blockedAtPriority = m_senderQueue.getMaxNonEmptyPriorityBelow(m_minSendPriority);
				m_blockedTime = System.currentTimeMillis();
			}
			else {
				// this connection has been in a state of flow controlled publishing for
				// the entire last monitor cycle.
				long blockedFor = System.currentTimeMillis() - m_blockedTime;
				m_reportedBlocked = true;
				sendTopicBlockedEvent(blockedFor);
			}
		}

	}


	private synchronized void sendTopicBlockedEvent(long blockedMillis) {

		String accountName = m_connection.getPrincipal().getName();
		String appId = m_connection.getApplicationId();
		String adminPrefix = SessionConfig.getAdminPrefix(accountName, appId);
		StringBuffer subject = new StringBuffer().append(adminPrefix);
		subject.append(".pubblocked");

		try {
			Message msg = new Message(subject.toString());
			// Field order is client id, floor, then blocked milliseconds; readers must use the
			// same order.
			msg.writeLong(m_connection.getClientId());
			msg.writeInt(m_minSendPriority);
			msg.writeLong(blockedMillis);

			Label l = new Label();
			l.setPriority((byte)12);
			l.setRouteLimit(1);
			Envelope brEnv = new Envelope(msg, l);

			internalSend(brEnv, null, msg.getSubject(), null);
		}
		catch ( ENetworkFailure enf ) {
			return;
		}
	}

  
	private synchronized void sendTopicUnblockedEvent() {

		String accountName = m_connection.getPrincipal().getName();
		String appId = m_connection.getApplicationId();
		String adminPrefix = SessionConfig.getAdminPrefix(accountName, appId);
		StringBuffer subject = new StringBuffer().append(adminPrefix);
		subject.append(".pubresumed");

		try {
			Message msg = new Message(subject.toString());
			msg.writeLong(m_connection.getClientId());

			Label l = new Label();
			l.setPriority((byte)12);
			l.setRouteLimit(1);
			Envelope brEnv = new Envelope(msg, l);

			internalSend(brEnv, null, msg.getSubject(), null);
		}
		catch ( ENetworkFailure enf ) {
			return;
		}
	}

  
	/**
     * Will deliver notifications about destinations that are blocked
     */
	synchronized void checkQueueFlowControl() {

		// A destination is reported only when it was blocked on two consecutive monitor calls.
		// m_previousBlocked is rebuilt from the current list every call, and it is cleared when
		// nothing is blocked, so a destination that unblocks in between starts over.
		if (m_ptpFlowControlHandler.hasBlocked()) {
			String[] fcdests = m_ptpFlowControlHandler.getBlockedDestinations();
			Vector notifiables = new Vector();
			// for every blocked dest, see if it's in the last list..
			for (int i=0; i<fcdests.length; i++) {
				if (m_previousBlocked.containsKey(fcdests[i])) {
					notifiables.addElement(fcdests[i]);
					m_reportedBlockedDests.put(fcdests[i], fcdests[i]);
				}
			}

			// repopulate the last-fc destinations hash
			m_previousBlocked.clear();
			for (int i=0; i<fcdests.length; i++)
				m_previousBlocked.put(fcdests[i], fcdests[i]);

			if (notifiables.size() > 0) {
				String[] names = new String[notifiables.size()];
				notifiables.copyInto(names);
				sendQueueBlockedEvent(names);
			}
		}
		else
			m_previousBlocked.clear();
	}


	private synchronized void sendQueueBlockedEvent(String[] destinations) {

		String accountName = m_connection.getPrincipal().getName();
		String appId = m_connection.getApplicationId();
		String adminPrefix = SessionConfig.getAdminPrefix(accountName, appId);
		StringBuffer subject = new StringBuffer().append(adminPrefix);
		subject.append(".sendblocked");
        
		try {
			Message msg = new Message(subject.toString());
			// Writes the count first, then each name with the "$Q." prefix removed, so "$Q.orders"
			// goes out as "orders".
			msg.writeInt(destinations.length);
			for (int i=0; i<destinations.length; i++)
				if (destinations[i].startsWith("$Q.")) // strip the queue prefix
					msg.writeUTF(destinations[i].substring("$Q.".length()));
				else
					msg.writeUTF(destinations[i]);
			
			Label l = new Label();
			l.setPriority((byte)12);
			l.setRouteLimit(1);
			Envelope brEnv = new Envelope(msg, l);
			
			internalSend(brEnv, null, msg.getSubject(), null);
		}
		catch ( ENetworkFailure enf ) { }
		catch (IOException e) { }
	}

  
	private synchronized void sendQueueUnblockedEvent() {
        
		String accountName = m_connection.getPrincipal().getName();
		String appId = m_connection.getApplicationId();
		String adminPrefix = SessionConfig.getAdminPrefix(accountName, appId);
		StringBuffer subject = new StringBuffer().append(adminPrefix);
		subject.append(".sendresumed");
        
		try {
			Message msg = new Message(subject.toString());

			Label l = new Label();
			l.setPriority((byte)12);
			l.setRouteLimit(1);
			Envelope brEnv = new Envelope(msg, l);
			
			internalSend(brEnv, null, msg.getSubject(), null);
		}
		catch ( ENetworkFailure enf ) { }
	}

  
	/**
     * Monitors the queues associated with this connectionInfo - if any messages
     * are waiting below the min send priority, raises events for blocked topics and 
     * pub/subs.
     */
	synchronized void monitor() {//ConnectionProcessor.processHeartBeat
        
		checkQueueFlowControl();
		checkTopicFlowControl();

	} // void monitor


	/**
	 * Enforces flow control rules before enqueueing an mgram.
	 * Throws EInterruptedByFailover, ENotConnected or EConnectionClosing if
	 * these respectively apply.
	 * @return true if flow control allows the put, false otherwise
	 */
	private final boolean waitForEnqueueClearance(byte priority, boolean bypass)
		throws ENotConnected, EInterruptedByFailover, InterruptedException, EConnectionClosing {
	
		return waitForEnqueueClearance(priority, false, false, null, null, true, bypass);
	}

	/**
	 * Throws EInterruptedByFailover, ENotConnected or EConnectionClosing if
	 * these respectively apply.
	 * @return true if flow control allows the put, false otherwise
	 */
	private final boolean waitForEnqueueClearance(byte priority,
												  boolean guar,
					 							  boolean asyncDelivery, 
												  String dest, 
												  ISubject subject, 
												  boolean isTopic, 
												  boolean bypass)
		throws ENotConnected, EInterruptedByFailover, InterruptedException, EConnectionClosing {


		// caller asked to bypass flow control
		if (bypass)
			return true;
			
		// allow SYSTEM priority messages to be enqueued
		if (priority > 9)
			return true;

		checkForClosedConnection();

		// A guaranteed message must clear both floors. With a receive floor of 4 and a guaranteed
		// floor of 6, a priority 5 non-guaranteed message passes, while a guaranteed one at
		// priority 5 waits.
		if ((priority >= m_minReceivePriority) && (!guar || (priority >= m_minGuarReceivePriority)))
			return true;
	
		// Loops until both floors admit the priority. wait() releases this monitor, so the caller
		// must already hold it; the synchronized send methods do. Waiters are woken by
		// setMinEnqueuePriority, setMinGuarEnqueuePriority, setClosing, setClosed,
		// notifyConnectionDropped, notifyStartOfRecovery and notifyBlockedSenders. After each wake
		// the connection state is checked again, so a close or failover ends the wait with an
		// exception rather than a return.
		for( ;; ) {
		
			// Only async sends made in flow-control-disabled mode reach this check, because send
			// sets asyncDelivery only in that branch. The destination is checked again before
			// every wait, and a blocked destination ends the wait with false.
			if (asyncDelivery && subject != null && subject.isSubjectSet()) {
				if (m_ptpFlowControlHandler.isDestinationBlocked(dest, subject, isTopic))
					return false;
			}
			
			//for guar messages, client subscription guar priority should be greater than or equal to
			//the minenqueuepriority else it should block. Incase of non guar msg,if priority is greater than
			//minenqueuepriority then it should not block.         

			wait();
			
			checkForClosedConnection();
			
			if ((priority >= m_minReceivePriority) && (!guar || (priority >= m_minGuarReceivePriority)))
				break; 
		
		} // for( ;; )
		
		return true;

	} // boolean waitForEnqueueClearance

	/**
	 * Enforces flow control rules before queue put.  Time out is indicated
	 * by ETimeout.  Stills throws ENotConnected if applicable.
	 */
	synchronized boolean waitForEnqueueClearance(byte priority, long milliTimeOutInt, boolean bypass)
		throws ENotConnected,
			ETimeout,
			EInterruptedByFailover,
			InterruptedException,
			EConnectionClosing {
		
		// caller asked to bypass flow control
		if (bypass)
			return true;
			
		// allow SYSTEM priority messages to be enqueued
		if (priority > 9)
			return true;

		checkForClosedConnection();
		if ( priority>=m_minReceivePriority )	return true;

		long now = System.currentTimeMillis();
		long stopTime = now + milliTimeOutInt;
		
		// The loop runs only while stopTime - now is positive, so wait() is never called with 0,
		// which would mean wait forever. A timeout of 0 or less throws ETimeout at once. With a
		// timeout of 500 and now = 1000, the deadline is 1500.
		while ((now) < stopTime) {
			wait(stopTime-now);
			checkForClosedConnection();
			// Unlike the untimed variant, this one checks only the non-guaranteed floor.
			if (priority >= m_minReceivePriority)
				return true;
			now = System.currentTimeMillis();
		}
		
		throw new ETimeout();

	} // boolean waitForEnqueueClearance


	/**
	 * Blocks max of timeout milliseconds while waiting
	 * for messages queued by the connection having the correct delivery
	 * confirmation.
	 * @return true - if the wait expired while messages were still unsent
	 * @param timeout - millisecons the client is willing to wait, -1 to wait forever
	 */
	public final synchronized boolean waitForMessageDelivery(long timeout) {

		long origTime = 0L;
		final long total = timeout;
		boolean interrupted = false;
		boolean firstTime = true;
		boolean forever = (timeout == -1L);
		boolean waitExpired = false;
		
		// This flag lets notifyPTPFlowControlRelease wake this waiter.
		m_waitingForFCRelease = true;

		// The loop also ends when the connection is dropped or closed; both set their flag and
		// call notifyAll.
		while (hasUnsentMessages() && !m_connDropped && !m_isClosed) {

			if (firstTime)
				origTime = System.currentTimeMillis();
			else if (!forever)
				timeout = total - (System.currentTimeMillis() - origTime);

			if (!forever && timeout <= 0) {
				waitExpired = true;
				break;
			}

			try {
				if (forever)
					wait();
				else
					wait(timeout);
			}
			catch (InterruptedException ex) {
				if (checkDebugFlags(8192))
					debug("Interrupted waiting for message delivery");
				interrupted = true;
				break;
			}

			firstTime = false;
		}

		m_waitingForFCRelease = false;

		// The interrupt is recorded and re-asserted rather than thrown, so the caller can still
		// see it.
		if (interrupted)
			Thread.currentThread().interrupt();

		if (DEBUG0) {
			long waitTime = 0;
			if (origTime > 0)
				waitTime = System.currentTimeMillis() - origTime;

			debug(getAppid() +
				  ": Waited " + waitTime + "ms for message delivery" +
				  ", interrupted= " + interrupted +
				  ", Has unsent: " + hasUnsentMessages());
		}

		// True only when the timeout ran out with messages still unsent. An interrupt, a drop or a
		// close returns false. A timeout of -1 waits without limit.
		return waitExpired && hasUnsentMessages();

	} // void waitForMessageDelivery


	/**
	 * Determines if there are any pending undelivered messages.  This is done by checking if the outgoing queue and dest pending and ack pending
	 * queues are empty.  If this method returns true, there are undelivered messages.
	 */
	private final boolean hasUnsentMessages() {
		
		if (DEBUG0) {
			debug("Unsent messages: " +
				  "OQ Empty=" + !m_senderQueue.hasOutgoingMsgs() + 
				  ", PQ Empty=" + !m_senderQueue.hasPendingMsgs() +
				  " FC empty " + !m_ptpFlowControlHandler.hasBlocked());
		}
		
		// Blocked PTP destinations count as unsent even when both queues are empty.
		return m_senderQueue.hasOutgoingMsgs() || 
				m_senderQueue.hasPendingMsgs() || 
				m_ptpFlowControlHandler.hasBlocked();
		
    } // boolean hasUnsentMessages
    

	public synchronized void cancelUnsentMessages() {//ConnectionHandle

		// reset flow control in case the session is blocked, a call would be made to free all topics and destinations
		m_ptpFlowControlHandler.releaseAll();

		while (m_senderQueue.hasOutgoingMsgs())
			m_cancelledMsgQueue.add(m_senderQueue.dequeueAtOrAbove(0));
	}


  public synchronized void rejectUndeliveredMessages(int status) {
    
  	// reset flow control in case the session is blocked, a call would be made to free all topics and destinations
    m_ptpFlowControlHandler.releaseAll();
    
	// Pending messages have their job terminated with the status and are rejected. The cancelled
	// and still-outgoing messages below are only rejected.
	Enumeration e = m_senderQueue.getPendingMsgs();
    
	while (e.hasMoreElements()) {
		PayloadWrapper wrapper = (PayloadWrapper)e.nextElement();
        if (DEBUG0)
	        debug("Cancelling pending delivery of: "  + MgramTrace.diagnosticString("", m_connection, wrapper.m_payload));
        
        //Go ahead and terminate the send job.
        m_connection.terminateJob(wrapper.m_trackingNum, status);
           
		RejectionTracker rt = wrapper.m_payload.getJMSClientHandle().getRejectionTracker();
		if (rt != null)
			rt.processRejection(Publication.buildException(status,wrapper.getSubject(),null));
	}

	//message哈希表清空
	m_senderQueue.clearPendingMsgs();
   
	//重复的逻辑
	Iterator ite = m_cancelledMsgQueue.iterator();
	while(ite.hasNext()){
		IMgram ptp=(IMgram) ite.next();
	
		RejectionTracker rt = ptp.getJMSClientHandle().getRejectionTracker();
		if (DEBUG0)
			debug("Cancelling pending delivery of: "  + MgramTrace.diagnosticString("", m_connection, ptp));
		if (rt != null)
			rt.processRejection(Publication.buildException(status,ptp.getSubject(), null));
	}
		
	m_cancelledMsgQueue.clear();
           
	while (m_senderQueue.hasOutgoingMsgs()) {
		IMgram mgram = m_senderQueue.dequeueAtOrAbove(0);
		RejectionTracker rt = mgram.getJMSClientHandle().getRejectionTracker();
		if (DEBUG0)
			debug("Cancelling pending delivery of: "  + MgramTrace.diagnosticString("", m_connection, mgram));
		if (rt != null)
			rt.processRejection(Publication.buildException(status,mgram.getSubject(), null));
	}
   
  } // void rejectUndeliveredMessages
    
	
	private final void checkForClosedConnection()
		throws EInterruptedByFailover, ENotConnected {

		// With fault tolerance on, a dropped connection alone does not throw, since it may be
		// recovered. During recovery EInterruptedByFailover is thrown instead. Closing always
		// throws, whatever the mode.
		if ( !this.isFaultTolerant() ) {
			//不是可靠的订阅, 或者连接被断开
			if ( m_isClosed || m_connDropped ) {
				throw new ENotConnected();
			}
		} else {
			//是可靠的订阅
			if ( m_connection.inRecoveryState() ) {
				throw new EInterruptedByFailover();
			} else if ( (m_connection.getState() == Connection.UNCONNECTED)
					|| (m_connection.getState() == Connection.UNUSABLE) ) {
				throw new ENotConnected();
			} else if (m_isClosed) {
				throw new ENotConnected();
			}
		}
		
		if ( m_isClosing )
			throw new ENotConnected();
	}


	private ClientSender getSender() { return (ClientSender)m_connection.getSender(); };
	 
	
	/**
	 * Enforce flow control then sends the message.  throws ENotConnected if the 
	 * connection shuts down while we are waiting for flow control to lift.
	 */
	public synchronized void send(Envelope env, IMgramEnqueuedToSendListener listener, boolean bypass) 
		throws ENetworkFailure, EInterrupted, EFlowControlException {
        
		try {
			byte prio = env.getPriority();
			// Discardable guaranteed topic messages are treated as non-guaranteed here, so they
			// only need to clear the regular floor.
			boolean guar = (env.isGuaranteed() && (!env.isDiscardable() || env.isQueueMessage()));
			ISubject subj = (env.getMessage() == null) ? null : env.getMessage().getSubject();
			String remoteDestinationName = env.getRouting();
			boolean asyncDelivery = false;
			boolean clear = true;
			
			// In this mode the sender gets an EFlowControlException at once instead of blocking.
			// Code 301 means the priority is below the floor; code 311 means the destination is
			// blocked. System subjects are exempt.
			if (subj != null && m_connection.isFlowControlDisabled() && !subj.isSystem()) {
				// if above mjs, check the priority next
				if (prio < m_minSendPriority) {
					throw new EFlowControlException(301, prAccessor.getString("STR183"));
				}
				
				if (env.isQueueMessage() || !env.isDiscardable()) {
					boolean block = m_ptpFlowControlHandler.isDestinationBlocked(remoteDestinationName, subj, !env.isQueueMessage());
					if (block) {
						if (env.isQueueMessage()) {
							throw new EFlowControlException(311, prAccessor.getString("QUEUE_DEST_BLOCKED"));
						} else {
							throw new EFlowControlException(311, prAccessor.getString("TOPIC_DEST_BLOCKED"));
						}
					} else {
						asyncDelivery = env.isAsyncDelivery();
					}
				}
			}
			// isTopic is passed as the opposite of isQueueMessage.
			clear = waitForEnqueueClearance(prio, guar, asyncDelivery, remoteDestinationName, subj, !env.isQueueMessage(), bypass);
			
			if (asyncDelivery && !clear) {
				if (env.isQueueMessage()) {
					throw new EFlowControlException(311, prAccessor.getString("QUEUE_DEST_BLOCKED"));
				} else {
					throw new EFlowControlException(311, prAccessor.getString("TOPIC_DEST_BLOCKED"));
				}
			}
			
			internalSend(env, remoteDestinationName, subj, listener);
		}
		catch (InterruptedException e) {
			throw new EInterrupted();
		}
	
	} // void send


	public synchronized void send(Envelope env, long timeout, IMgramEnqueuedToSendListener listener, boolean bypass) 
		throws ENetworkFailure, ETimeout, EInterrupted, EFlowControlException {
        
		try {
			byte prio = env.getPriority();
			ISubject subj = (env.getMessage() == null) ? null : env.getMessage().getSubject();
			String remoteDestinationName = env.getRouting();
			
			if (subj != null && m_connection.isFlowControlDisabled() && !subj.isSystem()) {
				// if above mjs, check the priority next
				if (prio < m_minSendPriority) {
					throw new EFlowControlException(301, prAccessor.getString("STR183"));
				}
			}
			waitForEnqueueClearance(prio, timeout, bypass);
			internalSend(env, remoteDestinationName, subj, listener);
		}
		catch (InterruptedException e) {
			throw new EInterrupted();
		}
	
	} // void send
	

	/**
	 * Sends the message.
	 */
	public synchronized void send(IMgram mgram) {
		try {
			// Bypasses flow control only for the recovery thread of a fault-tolerant connection,
			// so recovery traffic is not held by the floor.
			send(mgram, null, (isFaultTolerant() && (m_connection.isRecoveryThread())));
		} catch (EFlowControlException e) {
			e.printStackTrace();
		}
	}
	
	
	public synchronized void send(IMgram mgram, IMgramEnqueuedToSendListener listener, boolean bypass)
		throws EFlowControlException {

		try {	// return if we can't send the mgram
		
			if (DEBUG && checkDebugFlags(128))
				debug("got mgram type " + (int) mgram.getType() + ", size " + mgram.networkLength());

			byte prio = mgram.getPriority();
			
			// When flow control is disabled and the priority is below the floor, only a type 26
			// mgram whose op is 0 is refused here. Everything else goes on to the normal clearance
			// wait.
			if (m_connection.isFlowControlDisabled() && (prio < m_minSendPriority) && 
				(mgram.getType() == 26)) {
				
				// if it's a start request make sure it gets refused
				if (mgram.getExtendedTXNRequestHandle().getOp() == 0) {
					throw new EFlowControlException(301, 
						prAccessor.getString("STR183"));
				}
			}
			
			try {
				waitForEnqueueClearance(prio, bypass);
			}
			catch (InterruptedException e) {
				
				// Restores the interrupt flag; the mgram is still enqueued.
				Thread.currentThread().interrupt();
			}
			
			try {
				if (listener != null) {
					listener.enqueuedToSend(mgram);
				}
				
				m_senderQueue.enqueue(mgram, prio);
			}
			catch (Exception e) {
			}
	
			notifyMsgEnqueued();
		}
		catch (ENotConnected e) {
			
			return;
		}
		catch (EConnectionClosing e) {
			
			return;
		}
		catch (EInterruptedByFailover e) {
			
			return;
		}

	} // void send
	
	//Similar to the send above but will send the mgram through without enforcing any flow control.
	//To be used by the GuaranteedSender to send migrated mgrams.
	public synchronized void sendThrough(IMgram mgram) {
		
		if (DEBUG && checkDebugFlags(128))
			debug("got mgram type " + (int) mgram.getType() + ", size " + mgram.networkLength());

		byte prio = mgram.getPriority();
		
		try {		
			m_senderQueue.enqueue(mgram, prio);
			notifyMsgEnqueued();
		}
		catch (Exception e) {
			return;
		}
	}

	/**
	 * Encrypts and enqueues an envelope for sending, without flow control checks.
	 */
	private void internalSend(Envelope env,
							  String dest,
							  ISubject subj,
							  IMgramEnqueuedToSendListener listener) throws ENetworkFailure {

		byte prio = env.getPriority();
		long guarTrkg = env.getGuarTracking();
		long expiration = env.getExpirationTime();
		boolean pause = false;
		boolean asyncDelivery = false;
		asyncDelivery = env.isAsyncDelivery();
		
		// Only non-guaranteed async traffic at priority 9 or below that is neither a request nor a
		// reply lets the sender pause.
		if (!env.isGuaranteed() && 
				(prio <= 9) && 
				asyncDelivery &&
				!env.isReply() &&
				!env.isRequest()) {
			pause = true;
		}
		
		try {
			//This is where we encrypt the mgram as late as possible before enqueuing it
			env.syncAll(m_connection, this.getSender() .getMessageProtection());
			
		} catch (IOException e) {
			SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		}
			

		if (listener != null) {
			listener.enqueuedToSend(env.getMgram());
		}
		
		m_senderQueue.enqueue(env.getMgram(), prio, guarTrkg, expiration, dest, subj, asyncDelivery);
		notifyMsgEnqueued(pause);
	}
  
  public synchronized IMgram getNextMgram() {
     // Mgrams below the current floor stay queued; checkTopicFlowControl detects and reports them.
     return m_senderQueue.dequeueAtOrAbove(m_minSendPriority);
  }
   
  
	//////////////////////////////////////////////////////////////////////////////////
	//
	//
	//	from here on are methods implementing the xonce IInboundContext,
	//	IOutboundContext, and IRecoveryMutex interfaces.
	//
	//////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Guaranteed message acks are needed only when fault tolerance is enabled
	 * for this connection.
	 */
	public boolean needsGuarAck() { //ConnectionProcessor.processQPut //EXTERNAL.//IXonce.mutex
		return m_connection.isFaultToleranceEnabled();
	}
	
	public void rcvdGuarQMsg(long trackingNum, IMsgTracker trk) {
		// Tracking numbers are kept only when fault tolerance is enabled; trk is not used.
		if (isXOnce()) {
			m_rcvdGuarQMsgs.addElement(new Long(trackingNum));
		}
	}
	
	public void rcvdGuarMsg(long trackingNum, IMsgTracker trk) {
		if (isXOnce()) {
			m_rcvdGuarMsgs.addElement(new Long(trackingNum));
		}
	}
	
	public List getGuarQMsgTrkNums() {
		// Returns a copy, so callers can iterate while later receives and acks change the live
		// Vector.
		List tvec = (List) m_rcvdGuarQMsgs.clone();
		return tvec;
	}
	
	public List getGuarMsgTrkNums() {
		List tvec = (List) m_rcvdGuarMsgs.clone();
		return tvec;
	}
	
	public final void sendQAck(long ackTrackingNum, IMgram theMgram) { //ConnectionProcessor.sendQAck
		throw new UnsupportedOperationException("Not yet implemented.");
	}
	
	public void setQAckPendingConfirm(long ackTrackingNum, long trackingNumber) {
		throw new UnsupportedOperationException("Acknowldement tracking not supported for client");
	}
	
	public List getUnconfirmedGuarQAcks() {
		return new Vector();
	}
	
	public final void sendAck(IMgram theMgram) {
		throw new UnsupportedOperationException("Not yet implemented.");
	}
	
	public final void sendAck(long ackTrackingNum, IMgram theMgram) { //ConnectionProcessor.sendQAck
		throw new UnsupportedOperationException("Not yet implemented.");
	}

	//IOutboudContext.method.//private 
	public final void sendAck(final long ackTrackingNum,
                              IMgram theMgram,
                              final long msgTrackingNum) { //EXTERNAL
		throw new UnsupportedOperationException("Not yet implemented.");
	}//end of sendAck method
	
	public void sendAckAck(IMgram theMgram) {
	
		// Only guaranteed mgrams of types 14 and 3 are answered, each through its own connection
		// call.
		if ( (null != theMgram) && theMgram.isGuarenteed() ) {
			switch(theMgram.getType()) {
				case 14:
					m_connection.sendQAck(theMgram.getGuarenteedTrackingNum(), false, 0, m_connection.getClientId());
					break;
				
				case 3:
					m_connection.sendAck(theMgram.getGuarenteedTrackingNum(), false, 0, m_connection.getClientId());
					break;

				default:
					break;
			}
		}
	
	} // void sendAckAck
	
	public void setGuarAckPendingConfirm(long ackTrackingNum, long trackingNumber) {
		throw new UnsupportedOperationException("Acknowldement tracking not supported for client");
	}
	
	public List getUnconfirmedGuarAcks() {
		return new Vector();
	}
	
	public boolean handleGuarQAckAck(long trackingNum) { //ConnectionProcessor.processQAckAck
		return handleGuarAckAck(trackingNum);
	}//end of handleAckAck method
	
	public boolean handleGuarAckAck(long trackingNum) { //ConnectionProcessor.processAckAck
	
		Job syncReq = m_connection.getJob(trackingNum);
		
		if ((null != syncReq) && (syncReq instanceof SynchronousAck)) {
		
			SynchronousAck synch = (SynchronousAck) m_connection.removeJob(trackingNum);
			IMgram ackMsg = synch.getAck();
			
			synch.setStatus(Job.DONE);
			
			// The ack may belong to another connection, so that connection's ConnectionInfo drops
			// the tracking numbers.
			Connection conn = ackMsg.getJMSClientHandle().getConnection();
			
			if (null != conn) { // connection may be null for a temporary dest ack
				conn.getConnectionInfo().guarMsgAcked(ackMsg);
			}
			
			return true;
		} // if ((null != syncReq) && (syncReq instanceof SynchronousAck))
		
		return false;
	
	} // boolean handleGuarAckAck
	
	void guarMsgAcked(IMgram msg) { //handleGuarQAckAck.handleGuarAackAck //IXonce.mutex
	
		if (isFaultTolerant()) {		
			if (msg.getType() == 14)	{
				m_rcvdGuarQMsgs.remove(new Long(msg.getAckHandle().getTrackingNumber()));
			}
			else if (msg.getType() == 3) {
				m_rcvdGuarMsgs.remove(new Long(msg.getAckHandle().getTrackingNumber()));
			}
			else if (msg.getType() == 28) {			
				// A type 28 ack carries lists of acks; each element is handled recursively as a
				// single ack.
				guarMsgsAcked(msg.getAckListHandle().getPtpList());
				guarMsgsAcked(msg.getAckListHandle().getPubSubList());
			}
		}
		
	} // void guarMsgAcked
	
	private void guarMsgsAcked(Collection c) {
		
		if ((c != null) && (c.size() > 0)) {			
			Iterator it = c.iterator();
		   
			while (it.hasNext())
				guarMsgAcked((IMgram) it.next());
		}
		
	} // void guarMsgAcked
	
	
	public void guarQAcksDone(List doneGuarAcks) { //ConnectionProcessor.processAckAck.handleQAckAck
		m_rcvdGuarQMsgs.removeAll(doneGuarAcks);
	}//end of guarQAcksDone method
	
	public void ackCommitted(long trackingNum) { //EXTERNAL.//IRecoveryMutex.method //IXonce.mutex
        
		// Vector.remove matches by equals and Long compares by value, so a fresh Long finds the
		// stored entry. Both lists are tried because the caller does not say which one holds the
		// number.
		Long trkObj = new Long(trackingNum);
		//the message is at least in the dispatch queue.    
		m_rcvdGuarQMsgs.remove(trkObj);
		m_rcvdGuarMsgs.remove(trkObj);
    
	} //end of ackCommitted method
      
	public void guarAcksDone(List doneGuarAcks) { //ConnectionProcessor.processAckAck.handleAckAck
		m_rcvdGuarMsgs.removeAll(doneGuarAcks);
	}//end of guarAcksDone method
	
	public void rcvdXORequest(long trackingNum, IMgram request) {} //EXTERNAL
	
	public void prepareXOReply(long trackingNum, IMgram syncRequest) {}
	
	public void sendReply(int trackingNum, IMgram reply) {}
	
	public boolean handleXOReplyAck(long trackingNum) {return false;}
	
	public List getPendingReplies() {return new Vector();}
	
	public boolean isFaultTolerant() { //EXTERNAL.//IXonce.mutex
		return m_connection.isFaultToleranceEnabled();
	}//end of isFaultTolerant method

	/**
	 * used by sendQueueRcvdAcks.  sendRegularAcks says its OK to continue... but don't because other part of work in sendRegularAcks
	 * still needs to get done.
	 */
	public boolean isXOnce() {
		return m_connection.isFaultToleranceEnabled();
	}
	
	public IMgram removeQMsgPendingAck(long trackingNumber) {
		return removeMsgPendingAck(trackingNumber);
	}//end of removeQMsgPendingAck method
	
	public synchronized IMgram removeMsgPendingAck(long trackingNumber) {
		return removeMsgPendingAck(trackingNumber, true); 	
	}//end of removeMsgPendingAck method
	
	/**
	 * The job is terminated with status 0 even when no pending message matches the tracking
	 * number.
	 */
	private synchronized IMgram removeMsgPendingAck(long trackingNumber, final boolean terminate) {
		
		PayloadWrapper wrapper = m_senderQueue.removePendingMsg(trackingNumber);
		
		if (terminate) {
			m_connection.terminateJob(trackingNumber, 0); // 0 = accepted	
		}
		
		if (wrapper != null) {
			return wrapper.getPayload();
		}
		else {
			return null;
		}
		
	} // IMgram removeMsgPendingAck

	Session getTxSession(int tid) {
        
		return(getConnection().getSessionByTid(tid));
            
	} // Session getTxSession
  
  
	public void inDoubtQMsgAcked(long trackingNum) {
	  
		if (handleDoubtTransactedMsgAcked(trackingNum)) {
			return;
		}

		removeQMsgPendingAck(trackingNum);

	} // void inDoubtQMsgAcked 


	public void inDoubtMsgAcked(long trackingNum) {
	  
		if (handleDoubtTransactedMsgAcked(trackingNum))
			return;

		removeMsgPendingAck(trackingNum);

	} // void inDoubtMsgAcked
	
	
	public boolean handleDoubtTransactedMsgAcked(long trackingNum) {
		
		PayloadWrapper wrapper = null;
		
		// Holds the lock only for the lookup, so the session callback runs without this monitor.
		synchronized (this) {
			wrapper = m_senderQueue.getPendingMsg(trackingNum);
		}
		
		// Returns true for any transacted pending message, even when no session matches its
		// transaction id. The in-doubt callers then leave that message pending.
		if (wrapper != null && wrapper.isTransacted()) {
			Session session = getTxSession(wrapper.getPayload().getTxnId());
			
			if (session != null)
				session.receivedStorageAck(trackingNum);
			
			return true;
		}
		
		return false;
		
	} // void handleDoubtTransactedMsgAcked


	public synchronized void allInDoubtMsgsAcked(List commit, List rollback, List resend) { //IXonce.mutex
		
		Enumeration e = m_senderQueue.getPendingMsgs();

		while (e.hasMoreElements()) {
			PayloadWrapper wrapper = (PayloadWrapper)e.nextElement();
			
			//for (duplicate) client acks msgs are removed from the pendingAck runtime queue, then reenqueued.
			//Need exclude those ack msgs from being removed, then reeenqueued.
			boolean isAckMsg = (wrapper.getType() == 11);
			// Non-persistent, non-transacted messages and ack messages leave the pending set. Ack
			// messages keep their job (terminate is false), because they are re-enqueued
			// elsewhere. Other pending messages are re-enqueued unless the commit or rollback list
			// names their tracking number.
			if( (!wrapper.isPersistent() && !wrapper.isTransacted()) || isAckMsg)
				removeMsgPendingAck(wrapper.getGuarenteedTrackingNum(), !isAckMsg);
			else{
				if(!commit.contains(new Long(wrapper.getGuarenteedTrackingNum())) &&    
				   !rollback.contains(new Long(wrapper.getGuarenteedTrackingNum())) ){
					m_senderQueue.enqueueDirect(wrapper);
				}
			}
		}
	  
		Iterator ite = rollback.iterator();
		while(ite.hasNext()){
			Long val=(Long)ite.next();
			PayloadWrapper pw = m_senderQueue.getPendingMsg(val);
			if(pw != null){
				if(pw.isTransacted()){
					m_connection.terminateJob(pw.getGuarenteedTrackingNum(), 0);
				}
			}
		}

		ite = commit.iterator();
		while(ite.hasNext()){
			Long val=(Long)ite.next();
			PayloadWrapper pw = m_senderQueue.getPendingMsg(val);
			if(pw != null){
				if(pw.isTransacted()){
					m_connection.terminateJob(pw.getGuarenteedTrackingNum(), 0);
				}
			}
		}
	  
		ite = resend.iterator();
		while(ite.hasNext()){
			Long trackingTD=(Long)ite.next();
			Request request = m_connection.getRequest(trackingTD);
			if(request != null)			//对于pendingAck的request..
				request.setPendingResponse(true);  
		}
	  
		// Wakes the sender for the messages re-enqueued above.
		notifyMsgEnqueued();
	  
	} // void allInDoubtMsgsAcked


	public List getPendingRequests() { //EXTERNAL
		return m_connection.getPendingXONCERequests();
	}
	
	public void notifyRequestsPendingReply(List requests) {}
	
	public void expireInDoubt(		) {}
	
	public synchronized boolean hasInDoubtState() {//IXonce.mutex	
		return m_senderQueue.hasPendingMsgs();				
	} // boolean hasInDoubtState
	
	
	public void setInDoubtTime() {
		m_inDoubtTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns the system time that reflects whether or not this connection
	 * could be in doubt.  If this value is negative, it is NOT in doubt.
	 */
	public long getInDoubtTime() {
		// Only the initial -1 marks the connection as not in doubt. setInDoubtTime stores the
		// current time.
		return m_inDoubtTime;
	}
	
	/**
	 * Allow the ConnectionInfo to know when it is closing in an attempt to
	 * stop new messages from being enqueued to the ClientSenderQueue.
	 */
	public synchronized void setClosing() { //ConnectionSender
		m_isClosing = true;
		notifyAll();
	}


	/**
	 * Notifies any blocked threads that we are closing the connection.
	 */
	public synchronized void setClosed() { //ConnectionProcessor
		m_isClosed = true;
		notifyAll();
	} // void setClosed


	public IPTPFlowControlHandler getPTPFlowControlHandler() {
		return this.m_ptpFlowControlHandler;
	}


	public IFlowControllableOutputQueue getFlowControllableOutputQueue() {
		return m_senderQueue;
	}
	
	/**
	 * Callers that synchronize on this object share the monitor used by every synchronized method
	 * and wait here.
	 */
	public Object getSyncObj() { return this; }
	
	public byte getPeerSessionVer() {
		return m_connection.getBrokerSessionVer();
	}
	
	private boolean m_recovering = false;
	public boolean isRecovering() { return m_recovering; }
	public void setRecovering(boolean x) { m_recovering = x; }
	
} // class ConnectionInfo
