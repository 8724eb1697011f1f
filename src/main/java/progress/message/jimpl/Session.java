package progress.message.jimpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.TransactionRolledBackException;

import org.w3c.dom.Document;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EChannelTransactionFailure;
import progress.message.client.EClientNotRegistered;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnauthorizedHttpNode;
import progress.message.client.EUnauthorizedOverrideDestination;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.ChannelActiveException;
import progress.message.jclient.Constants;
import progress.message.jclient.DestinationFactory;
import progress.message.jclient.JMSAsynchronousDeliveryException;
import progress.message.jclient.MultiDestination;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.XMLMessage;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EConnectionClosing;
import progress.message.zclient.EFlowControlException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobCompletionListener;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.IRejectionListener;
import progress.message.zclient.Job;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.RejectionTracker;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

/**
 * This class implements the <code>javax.jms.Session</code> interface.
 */
public class Session
        extends DebugObject implements progress.message.jclient.Session, IJobCompletionListener, IRejectionListener {
    /**
     * Class name that createXMLMessage and createMultipartMessage load by reflection on every
     * call, so that factory only has to be present on the classpath at runtime.
     */
    private static final String XMESSAGE_FACTORY_CLASS = "progress.message.jimpl.xmessage.XMessageFactory";
    
    /**
     * Parent JMS connection; it supplies configuration to the constructor and keeps this session
     * registered until internalCloseSession removes it.
     */
    Connection m_jconnection = null;
    /**
     * Per-session lower-level connection created and connected in the constructor; delivery is
     * started and stopped on it, and it is disconnected at close.
     */
    progress.message.zclient.Connection m_zconnection = null;
    /**
     * Default handler for the per-session connection; its session becomes m_ackSession once the
     * connection is connected.
     */
    MessageHandler m_zmessageHandler = null;
    private IMessageHandler m_defaultIHandler = null;
    /**
     * Starts as DONTKNOW and is fixed by the first checkDeliveryMode call; after that, asking for
     * a different mode throws.
     */
    int m_deliveryMode = DONTKNOW;
    /**
     * Async delivery thread in ASYNC mode; run keeps looping only while this field is the current
     * thread, so replacing or clearing it ends an old loop. After a connection-consumer delivery,
     * deliver sets it to null.
     */
    SessionThread m_thread = null;
    /**
     * Children are added and removed by their own constructors and close paths; start, stop, close
     * and the ack flushes iterate over clones so a child may remove itself during the walk.
     */
    Vector m_consumers = new Vector();
    Vector m_producers = new Vector();
    Vector m_browsers = new Vector();
    /**
     * Durable subscribers keyed by subscription name; adding a second subscriber under the same
     * name replaces the first and unsubscribes it.
     */
    Hashtable m_durableSubscribers = new Hashtable();
    /**
     * One-element array that serves both as the monitor for start/stop of zconnection delivery and
     * as the flag recording whether delivery is started.
     */
    boolean[] m_deliveryStarted = { false };
    String m_clientId;
    //delivery modes
    static final int DONTKNOW = 0;
    /**
     * Delivery-mode values: SYNC for receive calls, ASYNC for consumer listeners on the session
     * thread, ASYNC_CC for a session-level listener fed by a connection consumer.
     */
    static final int SYNC = 1;
    static final int ASYNC = 2;
    static final int ASYNC_CC = 3;

    /**
     * Current acknowledgement mode; transacted and XA-enlisted sessions force it to
     * AUTO_ACKNOWLEDGE, and the value 1004 selects single-message acknowledgement in acknowledge.
     */
    int m_ackMode;            //can be AUTO_ACKNOWLEDGE giving auto ack
    //or CLIENT_ACKNOWLEDGE giving ack.all() sematics
    int m_ackMode_original;
    boolean m_transacted;
    boolean m_transacted_original;
    protected boolean m_internalClose = false;

    /**
     * Session that publishes and handles transaction work; associateToXAtxn swaps in the XA
     * session and dissociateToXAtxn puts back m_ackSession_original.
     */
    protected progress.message.zclient.Session m_ackSession = null;
    private boolean m_defaultToPersistentDelivery = false;
    /**
     * Count of received messages waiting for async delivery, guarded by m_msgCntLock; the delivery
     * thread waits while it is zero or below.
     */
    int m_rxMsgCnt = 0;
    int numCalls = 0;
    int numWaits = 0;
    /**
     * m_closing is true while close runs and m_closed once it has finished; isClosing treats
     * either as closed. m_stopped ends the delivery loop.
     */
    protected boolean m_closing = false;
    protected boolean m_closed = false;
    protected boolean m_stopped = false;
    /**
     * Monitor for m_rxMsgCnt and for stop signalling; every change that can end a wait notifies on
     * it.
     */
    private Object m_msgCntLock = new Object();
    /**
     * Queue currently receiving unacknowledged messages; replaced by the XA queue while enlisted.
     * The original stays in m_ackQueue_original for commit and recover.
     */
    private UnacknowledgedMessagesQueue m_ackQueue = new UnacknowledgedMessagesQueue();
    private UnacknowledgedMessagesQueue m_ackQueue_original = m_ackQueue;
    private progress.message.zclient.Session m_ackSession_original = null;
    /**
     * True between associateToXAtxn and dissociateToXAtxn; close and rollbackBatch then flush
     * batched sends and acks first.
     */
    private boolean associatedToGT = false;
    /**
     * Created lazily by the first addEventHandler; processEvent returns at once while it is null.
     */
    private Vector eventHandlerList = null;
    /**
     * True when the session was handed out by an XA session; this lets acknowledgeLastAsyncMsg and
     * associateToXAtxn treat deliveredMsg as pending even off the delivery thread.
     */
    private boolean m_getFromXASession = false;
    /**
     * Set when the pending ack of deliveredMsg could not be moved into the XA queue; it stops
     * acknowledgeLastAsyncMsg from acknowledging that message outside the global transaction.
     */
    private boolean asyncAckNotPermittedForDeliveredMsg = false;
    /**
     * Monitor for the closing, delivering and sending flags and for the delivery-thread exit wait;
     * notifyAll on it wakes close, stopDeliveryThread and waitForDeliveringMessage.
     */
    protected Object m_closeSyncObject = new Object();
    /**
     * Set by deliver while a message is being handed to a listener; close waits on it through
     * waitForDeliveringMessage.
     */
    private boolean m_deliveringMessage = false;
    private boolean m_sendingMessage = false;
    /**
     * Message currently or last delivered asynchronously, or the one loaded by loadMsgFromCC;
     * deliver acknowledges it only if it is still non-null after the listener returns, so commit,
     * rollback or recover can clear it to take over that ack.
     */
    Message deliveredMsg = null;
    /**
     * Holds at most one message for delayed acknowledgement; setDelayedAcknowledgeMessage
     * acknowledges the previous holder before replacing it.
     */
    private ClientAcknowledgedMessageHolder m_clientAckdMsg = new ClientAcknowledgedMessageHolder();
    /**
     * Session-level listener used only on the connection-consumer path of deliver.
     */
    MessageListener m_jlistener = null;
    ServerSession m_serverSession = null;
    /**
     * Optional hooks called in deliver with the cloned message, before the listener and after the
     * ack and release.
     */
    IBeforeDeliveryListener m_beforeDeliveryListener = null;
    IAfterDeliveryListener m_afterDeliveryListener = null;
    boolean m_useInternalThreadForCCDelivery = false;
    /**
     * Told okToClose after each connection-consumer delivery completes.
     */
    IServerSessionReleaseListener m_serverSessionReleaseListener = null;
    /**
     * m_cc is set by loadMsgFromCC and cleared after that message is delivered, so a non-null
     * value selects the connection-consumer path in deliver; m_lastcc is never cleared and makes
     * sendBatchedCCAcks flush.
     */
    IConnectionConsumer m_cc = null;
    IConnectionConsumer m_lastcc = null;

    /**
     * Set by SessionThread when its run ends, so stopDeliveryThread can stop waiting even if
     * isAlive is still true.
     */
    private boolean m_threadExited = false;
    /**
     * True only while close is stopping the delivery thread.
     */
    protected boolean m_waitingForDeliveryThread = false;

    // transaction batching state
    private int m_txnBatchSize = 0;
    /**
     * Batching state: m_batchTable maps each destination to one batched envelope, m_batchSize sums
     * raw body lengths and m_batchCount counts messages; all three are reset together after a
     * flush or discard.
     */
    private HashMap m_batchTable;
    private int m_batchSize = 0;
    private int m_batchCount = 0;
    /**
     * Records that a MultiTopic envelope is in the table, which forces the next new destination to
     * flush first.
     */
    private boolean m_batchTableHasMultiTopic = false;

    /**
     * Only set by setAckBatchingEnabled and read by getAckListEnabled.
     */
    private boolean m_AckListEnabled = true;

    /**
     * Acknowledgement processor thread and its queue, created lazily by startSAP; close interrupts
     * the processor and drops the queue.
     */
    private SessionAcknowledgeProcessor m_sap = null;
    private SessionAcknowledgeQueue m_acknowledgeQueue = null;

    /**
     * An explicit setDurableMessageOrder call overrides the connection default from then on.
     */
    private boolean m_sessionDurableMessageOrder = false;
    private boolean m_useDurableMessageOrderSetting = false;

    private static String TEMP_TOPIC_PREFIX =
            SessionConfig.getDirectedSubjectPrefix("TemporaryTopics");

    /**
     * Accepted only up to 2 by setFlowToDisk; larger values leave the old setting.
     */
    private int m_flowToDisk = 0;
    private boolean m_splitMultiTopicDelivery;

    //
    // per session setting of delivery mode for asyncs
    //
    private final int m_asyncDeliveryMode;

    //
    // delivery doubt config/tracking
    //
    private final int m_deliveryDoubtWindow;
    /**
     * Doubt tracking is on only for non-transacted sessions with a positive window; the set then
     * holds publish jobs still running, and send blocks while it holds window-many.
     */
    private final boolean m_trackDeliveryDoubt;
    private final HashSet m_inDoubtDeliveries;

    //
    // publish wait timeout sent on close
    //
    private final long m_deliveryCloseTimeout;

    //
    //Flag to indicate whether Rejectable messages are enabled.
    //
    private final boolean m_rejectableSupported;

    /**
     * Class constructor.<p>
     *
     * @param conn        The jimpl.Connection object.
     * @param transacted  Whether to create a transacted session.
     * @param ackMode     The acknowledgement mode to use for this Session.
     * @exception javax.jms.JMSException  If a J* API error occurs.
     */
    public Session(Connection conn,
                   boolean transacted,
                   int ackMode)
            throws JMSException {
        // The debug object gets a name only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "jimpl.Session" : null);
        // The persistence check runs before any field is set, so a refused transacted session
        // fails without creating a connection.
        if (transacted)
            conn.checkPersistence("Transacted Session");

        m_transacted = transacted;
        m_ackMode = ackMode;
        m_jconnection = conn;
        m_defaultToPersistentDelivery = conn.isDefaultToPersistentDelivery();
        // Rejection tracking counts as supported by the broker only from session version 29; below
        // that, send forces tracked async publishes to be transactional.
        m_rejectableSupported = m_jconnection.getBrokerSessionVer() >= 29;
        m_clientId = m_jconnection.getClientID();
        m_asyncDeliveryMode = m_jconnection.getAsyncDeliveryMode();
        m_deliveryCloseTimeout = m_jconnection.getDeliveryCloseTimeout();

        m_deliveryDoubtWindow = m_jconnection.getDeliveryDoubtWindow();
        // Transacted sessions never track doubt, whatever the window; window 0 or below turns
        // tracking off as well.
        if (m_deliveryDoubtWindow > 0 && !m_transacted) {
            m_trackDeliveryDoubt = true;
            m_inDoubtDeliveries = new HashSet();
        }
        else {
            m_inDoubtDeliveries = null;
            m_trackDeliveryDoubt = false;
        }

        // A transacted session ignores the ackMode argument and uses AUTO_ACKNOWLEDGE;
        // setTxnBatchSize passes its own checks here because m_transacted is already true, the
        // session is not closing and m_batchCount is 0, so it only stores the connection default.
        if (m_transacted) {
            m_ackMode = AUTO_ACKNOWLEDGE;
            setTxnBatchSize(m_jconnection.getDefaultTxnBatchSize());
        }
        else if (m_ackMode == AUTO_ACKNOWLEDGE ||
                m_ackMode == CLIENT_ACKNOWLEDGE ||
                m_ackMode == DUPS_OK_ACKNOWLEDGE ||
                m_ackMode == 1004) {
            // ok
        }
        else
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_ACKMODE"), null);

        // setFlowToDisk drops connection values above 2 and keeps the default 0.
        setFlowToDisk(m_jconnection.getFlowToDisk());

        setSplitMultiTopicDelivery(m_jconnection.getSplitMultiTopicDelivery());

        // Captured after the transacted override so that XA dissociation restores AUTO_ACKNOWLEDGE
        // for transacted sessions.
        m_ackMode_original = m_ackMode;
        m_transacted_original = m_transacted;
        // Every failure below cleans up the lower-level connection if it was created and rethrows
        // as JMSException; a failure before createZConnection leaves m_zconnection null, hence the
        // null checks.
        try {
            // build stuff before exception processing
            m_defaultIHandler = new DefaultIHandler();

            // Both handlers share the default IHandler; the third constructor argument is true
            // only for non-transacted sessions.
            if (m_transacted == false)
                m_zmessageHandler = new MessageHandler(
                        m_defaultIHandler,
                        true, true);
            else
                m_zmessageHandler = new MessageHandler(
                        m_defaultIHandler,
                        true, false);
            m_zmessageHandler.setName("Session default handler");
            m_zmessageHandler.setGuaranteed(true);

            // The lower-level connection is created with the parent's rejection processor, so
            // rejected async publishes from this session are reported through the connection.
            m_zconnection =
                    m_jconnection.getZConnectionFactory().createZConnection(
                            "$SESSION$", null, m_zmessageHandler, true, m_jconnection.getRejectionProcessor());

            // The JMS mode is translated by j2zAckMode; transacted sessions always get the
            // transacted code.
            m_zconnection.setAckMode(j2zAckMode(m_ackMode, m_transacted));

            m_zconnection.setRejectionListener(this);
            m_zconnection.setDeliveryCloseTimeout(m_deliveryCloseTimeout);

            // The connection is registered with the parent before connecting; internalCloseSession
            // removes it again.
            m_jconnection.addZConnection(m_zconnection);

            long baseSessionId = m_jconnection.m_zconnection.getClientId();
            // Connects as a child of the parent's connection, using the parent's client id as base
            // id.
            m_zconnection.connect(m_jconnection.m_zconnection, baseSessionId);
            // The ack session only exists after connect, so this has to follow the connect call.
            m_ackSession = m_zmessageHandler.getSession();

            m_ackSession_original = m_ackSession;
            // The session joins the parent's list only after connecting, so a failed constructor
            // never leaves a half-built session registered.
            m_jconnection.addJMSSession(this);

            // When the parent connection is already started, delivery on this session starts at
            // once; otherwise the connection's start is expected to call start.
            if (m_jconnection.isStarted())
                start();
            // A transacted session opens its unit of work as soon as it exists.
            if (m_transacted)
                m_ackSession.beginWork();

            return;
        }
        catch (EUnusableConnection epu) {
            if (m_zconnection != null)
                m_zconnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(epu);
        }
        catch (EParameterIsNull epin) {
            if (m_zconnection != null)
                m_zconnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(epin);
        }
        catch (EAlreadyConnected eac) {
            if (m_zconnection != null)
                m_zconnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(eac);
        }
        catch (EAnonymousConnectionDisallowed ecd) {
            if (m_zconnection != null)
                m_zconnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(ecd);
        }
        catch (EConnectionLimitExceeded ecl) {
            if (m_zconnection != null)
                m_zconnection.cleanUp();
            // Connection-limit failures carry the explicit error code "-26".
            throw JMSExceptionUtil.createJMSException(ecl.getMessage(), "-26", ecl);
        }
        catch (EUserAlreadyConnected euac) {
            if (m_zconnection != null)
                m_zconnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(euac);
        }
        catch (ESecurityPolicyViolation spv) {
            if (m_zconnection != null)
                m_zconnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(spv);
        }
        catch (ENoSubscribersFound enf) {
            if (m_zconnection != null)
                m_zconnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(enf);
        }
        catch (ENetworkFailure enf) {
            if (m_zconnection != null)
                m_zconnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(enf);
        }
        catch (EGeneralException ge) {
            if (m_zconnection != null)
                m_zconnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(ge);
        }
    }


    /**
     * Maps a JMS ack mode to the lower-level code: transacted always gives 6 whatever j is;
     * otherwise AUTO gives 2, DUPS_OK 3, CLIENT 4 and 1004 gives 5, for example
     * (CLIENT_ACKNOWLEDGE, false) returns 4. Any other mode returns 0.
     */
    static short j2zAckMode(int j, boolean txn) {
        if (txn)
            return 6;
        switch (j) {
            case AUTO_ACKNOWLEDGE:
                return 2;
            case CLIENT_ACKNOWLEDGE:
                return 4;
            case DUPS_OK_ACKNOWLEDGE:
                return 3;
            case 1004:
                return 5;
        }
        return 0;
    }

    /**
     * Reads back the mode set on the lower-level connection in the constructor, not the current
     * m_ackMode, which XA association can change.
     */
    public short getZAckMode() {
        return m_zconnection.getAckMode();
    }

    public
    void setBeforeDeliveryListener(IBeforeDeliveryListener l) {
        m_beforeDeliveryListener = l;
    }

    public
    IBeforeDeliveryListener getBeforeDeliveryListener() {
        return m_beforeDeliveryListener;
    }

    public
    void setAfterDeliveryListener(IAfterDeliveryListener l) {
        m_afterDeliveryListener = l;
    }

    public
    IAfterDeliveryListener getAfterDeliveryListener() {
        return m_afterDeliveryListener;
    }

    public
    void setServerSessionReleaseListener(IServerSessionReleaseListener l) {
        m_serverSessionReleaseListener = l;
    }

    public
    IServerSessionReleaseListener getServerSessionReleaseListener() {
        return m_serverSessionReleaseListener;
    }

    public
    void setUseInternalThreadForCCDelivery(boolean b) {
        m_useInternalThreadForCCDelivery = b;
    }

    public
    boolean getUseInternalThreadForCCDelivery() {
        return m_useInternalThreadForCCDelivery;
    }

    /**
     * Class constructor.<p>
     *
     * @param conn           The jimpl.Connection object.
     * @param transacted     Whether to create a transacted session.
     * @param ackMode        The acknowledgement mode to use for this Session.
     * @param getFromXASession  Whether or not this Session was obtained from an XASession
     * @exception javax.jms.JMSException  If a J* API error occurs.
     */
    protected Session(Connection conn,
                      boolean transacted,
                      int ackMode,
                      boolean getFromXASession)
            throws JMSException {
        this(conn, transacted, ackMode);
        // Set after the main constructor, so during construction the session still behaves as
        // non-XA.
        this.m_getFromXASession = getFromXASession;
    }

    public void setFromXASession(boolean getFromXASession) {
        this.m_getFromXASession = getFromXASession;
    }

    boolean isGetFromXASession() {
        return m_getFromXASession;
    }

    //---------------------------------------------------------------------
    // Public methods.
    //---------------------------------------------------------------------

    /**
     * This call is used to create a BytesMessage.<p>
     */
    public javax.jms.BytesMessage createBytesMessage()
            throws JMSException {
        // Every create method first rejects a closing or closed session with the error chosen by
        // getJMSObjectClosedException.
        if (isClosing())
            throw getJMSObjectClosedException();
        return new BytesMessage();
    }

    /**
     * Creates a MapMessage object.<p>
     */
    public javax.jms.MapMessage createMapMessage()
            throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        return new MapMessage();
    }

    /**
     * Creates a Message object.<p>
     */
    public javax.jms.Message createMessage()
            throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        return new Message();
    }

    /**
     * Creates an ObjectMessage object.<p>
     */
    public javax.jms.ObjectMessage createObjectMessage()
            throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        return new ObjectMessage();
    }

    /**
     * Creates an ObjectMessage object.<p>
     *
     * @param obj  The serializable Object to use to initalize the ObjectMessage body.
     */
    public javax.jms.ObjectMessage createObjectMessage(Serializable obj)
            throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        ObjectMessage ret = new ObjectMessage();
        ret.setObject(obj);
        return ret;
    }

    /**
     * Creates a StreamMessage object.<p>
     */
    public javax.jms.StreamMessage createStreamMessage()
            throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        return new StreamMessage();
    }

    /**
     * Creates a TextMessage object.<p>
     */
    public javax.jms.TextMessage createTextMessage()
            throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        return new TextMessage();
    }

    /**
     * Creates a TextMessage object.<p>
     *
     * @param txt  The text to use to initalize the TextMessage body.
     */
    public javax.jms.TextMessage createTextMessage(String txt)
            throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        TextMessage ret = new TextMessage();
        ret.setText(txt);
        return ret;
    }

    /**
     * Create a single part XMLMessage.
     */
    public XMLMessage createXMLMessage() throws JMSException {
        // No closed-session check here; the factory is instantiated afresh on each call.
        Class cls = null;

        IXMessageFactory factory;
        try {
            cls = Class.forName(XMESSAGE_FACTORY_CLASS);
            factory = (IXMessageFactory) cls.newInstance();
        } catch (Exception ex) {
            // Any failure to load, instantiate or cast the factory becomes a JMSException with the
            // class name appended to the message and the cause linked.
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + XMESSAGE_FACTORY_CLASS, ex);
        }
        if (factory == null)
            return null;
        return factory.createXMLMessage();
    }

    /**
     * Create a single part XMLMessage.
     */
    public XMLMessage createXMLMessage(String text) throws JMSException {
        // Built through createXMLMessage, so class-loading failures surface here as well.
        XMLMessage msg = createXMLMessage();
        msg.setText(text);
        return msg;
    }

    /**
     * Create a single part XMLMessage.
     */
    public XMLMessage createXMLMessage(Document doc) throws JMSException {
        XMLMessage msg = createXMLMessage();
        msg.setDocument(doc);
        return msg;
    }

    /**
     * Create a mutlipart message.
     */
    public MultipartMessage createMultipartMessage() throws JMSException {
        // Uses the same reflective factory as createXMLMessage; a load or cast failure is wrapped
        // the same way.
        Class cls = null;

        IXMessageFactory factory;
        try {
            cls = Class.forName(XMESSAGE_FACTORY_CLASS);
            factory = (IXMessageFactory) cls.newInstance();
        } catch (Exception ex) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + XMESSAGE_FACTORY_CLASS, ex);
        }

        if (factory == null)
            return null;
        return factory.createMultipartMessage();
    }

    /**
     * Set the Session transacted status.
     *
     * @param transactedFlag  The transacted state of the session.
     */
    public void setTransacted(boolean transactedFlag) {
        // Turning transactions on forces AUTO_ACKNOWLEDGE and loads the default batch size
        // straight into the field, so no pending batch is flushed; turning them off leaves the ack
        // mode as it is.
        m_transacted = transactedFlag;
        if (m_transacted) {
            m_ackMode = AUTO_ACKNOWLEDGE;
            m_txnBatchSize = m_jconnection.getDefaultTxnBatchSize();
        }
    }

    /**
     * Get the Session transacted status.<p>
     */
    public boolean getTransacted()
            throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        return getTransactedFlag();
    }

    /**
     * Unlike getTransacted, this has no closed check, so internal code can read the flag during
     * close.
     */
    public boolean getTransactedFlag() {
        return m_transacted;
    }

    /**
     * Commit a transaction for this Session object.<p>
     */
    public synchronized void commit() throws JMSException {
        // The short commit overloads all end in the five-argument form with no global id, timeout
        // 0, extended false, options 14 and an empty club string.
        commit(null, 0);
    }

    /**
     * Commit with a transaction identifier.  Changes apply to the txn of
     * the session including all producers or consumers active in the session.
     *
     * @param global_tid String txn identifier.
     */
    public synchronized void commit(String global_tid) throws JMSException {
        commit(global_tid, 0);
    }

    /**
     * Commit with a transaction identifier and time to wait for
     * completion.
     *
     * @param global_tid String transaction identifier.
     * @param timeout    time in milleseconds to wait for completion
     */
    public synchronized void commit(String global_tid, long timeout) throws JMSException {
        commit(global_tid, timeout, false, 14, "");
    }

    /**
     * Commit with options for a transaction
     */
    public synchronized void commit(String global_tid,
                                    long timeout,
                                    boolean extended,
                                    int options,
                                    String club) throws JMSException {
        // The non-transacted check comes before the closed check, so a closed non-transacted
        // session reports the transaction error; both throw before the try, so the finally does
        // not run for them.
        if (m_transacted == false)
            throw new javax.jms.IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
        if (isClosing())
            throw getJMSObjectClosedException();

        // With batching on, a global transaction id marks the ack session as using the transaction
        // manager, so the commit below goes past the batch flush to commitWork.
        if (global_tid != null && isTxnBatchable())
            getAckSession().setTxnMgrUsed(true);
        try {
            // Any pending ack for the message in the current listener callback is sent first, so
            // it is part of this commit.
            acknowledgeLastAsyncMsg();
            // Received messages of this transaction are being committed, so they are dropped from
            // the original queue and a later recover will not redeliver them.
            getOriginalUnacknowledgedMessagesQueue().removeAllMessages();
            // With batching on and no transaction manager in use, publishing the batch is the
            // whole commit: batched acks and commitWork are skipped.
            if (isTxnBatchable()) {
                sendBatch();
                if (!getAckSession().isTxnMgrUsed()) {
                    return;
                }
            }
            // Consumer-side batched acks must reach the broker before commitWork so they are
            // included in the transaction.
            sendBatchedAcks();
            // Always commits on the original ack session, even while an XA session is swapped in.
            getOriginalAckSession().commitWork(true, global_tid, timeout, extended, options, club);
        }
        catch (EAlreadyInTransaction eait) {
            throw JMSExceptionUtil.createJMSException(eait);
        }
        catch (EUnknownTransaction euct) {
            throw JMSExceptionUtil.createJMSException(euct);
        }
        catch (ENotInTransaction enit) {
            throw JMSExceptionUtil.createJMSException(enit);
        }
        catch (ESecurityPolicyViolation samv) {
            throw JMSExceptionUtil.createJMSException(samv);
        }
        catch (EUnusableConnection eump) {
            throw JMSExceptionUtil.createJMSException(eump);
        }
        catch (EConnectionClosing ecg) {
            // After the broker closed the session for an idle transaction, a closing error is
            // reported as the timeout message with code "-23" instead of a generic closed error.
            if (wasClosedInternally())
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"),
                        "-23", null);
            throw mapJMSException(ecg, null);
        }
        catch (ENetworkFailure enf) {
            throw mapJMSException(enf, null);
        }
        catch (ETransactionRollbackByBroker trb) {
            TransactionRolledBackException transRBE =
                    new TransactionRolledBackException(
                            trb.getMessage());
            transRBE.setLinkedException(trb);
            throw transRBE;
        }
        catch (EChannelTransactionFailure ctf) {
            ChannelActiveException channelActive = new ChannelActiveException(
                    ctf.getMessage(),
                    ctf.getTime());
            channelActive.setLinkedException(ctf);
            throw channelActive;
        }
        catch (ETransactionFailure ex) {
            JMSException je = null;
            // Broker failure ids 7 to 10 become TransactionRolledBackException with codes -18 to
            // -21 in the same order, for example id 9 gives "-20"; any other id becomes a plain
            // JMSException.
            switch (ex.getErrorId()) {
                case 7:
                    je = new TransactionRolledBackException(
                            ex.getMessage(),
                            new Integer(-18).toString());
                    break;
                case 8:
                    je = new TransactionRolledBackException(
                            ex.getMessage(),
                            new Integer(-19).toString());
                    break;
                case 9:
                    je = new TransactionRolledBackException(
                            ex.getMessage(),
                            new Integer(-20).toString());
                    break;
                case 10:
                    je = new TransactionRolledBackException(
                            ex.getMessage(),
                            new Integer(-21).toString());
                    break;
                default:
                    je = JMSExceptionUtil.createJMSException(ex);
            }
            je.setLinkedException(ex);
            throw je;
        }
        catch (EFlowControlException ex) {
            // Flow control during commit rolls the transaction back; if that rollback itself
            // fails, the rollback error is linked to the flow-control cause and thrown, otherwise
            // a TransactionRolledBackException with code -16 is thrown.
            try {
                rollback();
            }
            catch (JMSException je) {
                je.setLinkedException(ex);
                throw JMSExceptionUtil.createJMSException("Rollback caused by flow control is failed.", je);
            }
            TransactionRolledBackException transRBE =
                    new TransactionRolledBackException(
                            ex.getMessage(),
                            String.valueOf(-16));
            transRBE.setLinkedException(ex);
            throw transRBE;
        }
        catch (EGeneralException esrv) {
            throw mapJMSException(esrv, null);
        }
        finally {
            // Once past the state checks, the transaction-manager flag is cleared on every exit,
            // including the early return after a batch flush.
            setTxnMgrUsed(false);
        }
    }

    /**
     * Get the Session acknowledge mode status.<p>
     */
    public int getAcknowledgeMode() {
        // Returns the current mode, which may be the AUTO_ACKNOWLEDGE forced by transactions or XA
        // enlistment rather than the mode asked for at creation.
        return m_ackMode;
    }

    /**
     * Applies to whichever ack session is current, so during XA association it sets the flag on
     * the XA session.
     */
    public void setTxnMgrUsed(boolean mgrUsed) {
        getAckSession().setTxnMgrUsed(mgrUsed);
    }

    /**
     * Sets wire batch size.
     */

    public void setTxnBatchSize(int txnBatchSize)
            throws javax.jms.IllegalStateException, JMSException {
        // Any pending batch is flushed at the old size before the size changes; the finally stores
        // the new size even when that flush fails.
        if (m_transacted == false)
            throw new javax.jms.IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
        if (isClosing())
            throw getJMSObjectClosedException();
        try {
            if (isTxnBatchable() && m_batchCount > 0) {
                setTxnMgrUsed(true);
                sendBatch();
            }
        }
        catch (EFlowControlException ex) {
            // A flow-control failure during the flush is reported with code -16.
            throw JMSExceptionUtil.createJMSException(ex.getMessage(),
                    String.valueOf(-16), ex);
        }
        finally {
            m_txnBatchSize = txnBatchSize;
        }
    }

    /**
     * Gets wire batch size.
     */

    public int getTxnBatchSize() throws JMSException {
        return m_txnBatchSize;
    }

    /**
     * Acknowledges deliveredMsg now when it is pending: in ASYNC mode on the delivery thread, in
     * ASYNC mode for sessions from an XA session, or in ASYNC_CC mode, unless XA association
     * blocked it. Clearing deliveredMsg afterwards stops deliver from acknowledging the same
     * message again when the listener returns.
     */
    public void acknowledgeLastAsyncMsg() throws JMSException {
        if ((getDeliveryMode() == ASYNC && (m_thread == Thread.currentThread()) &&
                !asyncAckNotPermittedForDeliveredMsg) ||
                (getDeliveryMode() == ASYNC && isGetFromXASession() &&
                        !asyncAckNotPermittedForDeliveredMsg) ||
                (getDeliveryMode() == ASYNC_CC &&
                        !asyncAckNotPermittedForDeliveredMsg)) {

            if (deliveredMsg != null)
                deliveredMsg.getConsumer().acknowledge(deliveredMsg.m_zenvelope);
            deliveredMsg = null;
            asyncAckNotPermittedForDeliveredMsg = false;
        }
    }

    /**
     * Associate session with new transaction
     */
    public synchronized void associateToXAtxn(progress.message.zclient.Session xa_session,
                                              UnacknowledgedMessagesQueue xa_ackQueue) {
        // With enforcement on, enlistment makes the session behave as locally transacted with
        // AUTO_ACKNOWLEDGE until dissociateToXAtxn restores the originals.
        if (getEnforceLocallyTransactedOnXAEnlistment()) {
            m_transacted = true;
            m_ackMode = AUTO_ACKNOWLEDGE;
        }

        // move a pending acknowledgement of the currently delivered message
        // into the global transaction
        if (deliveredMsg != null &&
                ((getDeliveryMode() == ASYNC && (m_thread == Thread.currentThread())) ||
                        (getDeliveryMode() == ASYNC && isGetFromXASession()) ||
                        ((isGetFromXASession() && isDeferredAckInXATxn())) ||
                        (getDeliveryMode() == ASYNC_CC))) {
            // The pending message is looked up from the end of the original queue; if found it is
            // moved into the XA queue so its ack belongs to the global transaction. If it is
            // missing, the block flag stops a later local ack.
            try {
                Message msg = getOriginalUnacknowledgedMessagesQueue().dequeueFromEnd(deliveredMsg);
                if (msg != null) {
                    // ok, ack pending so enroll in GT
                    xa_ackQueue.enqueue(deliveredMsg);
                    asyncAckNotPermittedForDeliveredMsg = false;
                }
                else {
                    asyncAckNotPermittedForDeliveredMsg = true;
                }
            }
            catch (NoSuchElementException e) {
                asyncAckNotPermittedForDeliveredMsg = true;
                // that can legally happen if callback has finished but deliveredMsg pointer not cleared yet
            }
        }

        // From here until dissociation, publishes, acks and transaction-manager flags go to the XA
        // session, and unacknowledged messages collect in the XA queue.
        m_ackSession = xa_session;
        m_ackQueue = xa_ackQueue;

        associatedToGT = true;
        // Batched sends inside a global transaction always need the transaction manager.
        if (isTxnBatchable()) {
            setTxnMgrUsed(true);
        }
    }

    private boolean m_AckDelayedInXATxn = false;

    public void setDeferredAckInXATxn(boolean ackDelayedInXATxn) {
        this.m_AckDelayedInXATxn = ackDelayedInXATxn;
    }

    public boolean isDeferredAckInXATxn() {
        return m_AckDelayedInXATxn;
    }

    /**
     * Dissociate curent XA txn context
     */
    public synchronized void dissociateToXAtxn() {
        // Deferred acks held for an XA session are flushed on dissociation by acknowledging the
        // held message; a failure is only printed and dissociation goes on.
        if (isGetFromXASession() && isDeferredAckInXATxn()) {
            try {
                setDelayedAcknowledgeMessage(null);
            }
            catch (JMSException e) {
                e.printStackTrace();
            }
        }

        // Restores the state captured at construction, undoing both the swap of ack session and
        // queue and any locally-transacted enforcement.
        m_ackSession = getOriginalAckSession();
        m_ackQueue = getOriginalUnacknowledgedMessagesQueue();
        m_transacted = m_transacted_original;
        m_ackMode = m_ackMode_original;
        associatedToGT = false;
    }

    protected boolean isAssociatedToGT() {
        return associatedToGT;
    }

    protected progress.message.zclient.Session getOriginalAckSession() {
        return m_ackSession_original;
    }

    private UnacknowledgedMessagesQueue getOriginalUnacknowledgedMessagesQueue() {
        return m_ackQueue_original;
    }


    protected progress.message.zclient.Connection getZconnection() {
        return m_zconnection;
    }

    /**
     * Handlers are kept once each; adding the same handler twice has no effect.
     */
    public void addEventHandler(EventHandler handler) {
        // The list is created without a lock, so concurrent first calls can each create a list.
        if (eventHandlerList == null)
            eventHandlerList = new Vector();

        synchronized (eventHandlerList) {
            if (eventHandlerList.contains(handler) == false) {
                eventHandlerList.addElement(handler);
            }
        }
    }

    public void removeEventHandler(EventHandler handler) {
        if (eventHandlerList == null)
            return;

        synchronized (eventHandlerList) {
            eventHandlerList.removeElement(handler);
        }
    }

    /**
     * Dispatches over a clone, so a handler may add or remove handlers without disturbing this
     * pass; close uses it to announce SessionCloseEvent.
     */
    protected void processEvent(EventObject evt) {
        if (eventHandlerList == null)
            return;

        Vector handlerList = (Vector) eventHandlerList.clone();
        if (handlerList == null) return;
        for (int i = 0; i < handlerList.size(); i++) {
            EventHandler eh = (EventHandler) handlerList.elementAt(i);
            eh.handleEvent(evt);
        }
    }

    /**
     * Flushes batched sends with the transaction-manager flag set, then batched consumer acks;
     * close and rollbackBatch call it while the session is associated with a global transaction.
     */
    public void sendJSessionBatchedMsgs() throws JMSException {
        if (isTxnBatchable()) {
            setTxnMgrUsed(true);
            try {
                sendBatch();
            }
            catch (EFlowControlException ex) {
                // Flow control during the flush is reported with code -16.
                throw JMSExceptionUtil.createJMSException(ex.getMessage(),
                        String.valueOf(-16), ex);
            }
        }
        sendBatchedAcks();
    }

    /**
     * Check if there are any pending unacknowledged messages
     * from this client.
     */
    boolean hasUnackedMessages(MessageConsumer consumer) {
        // Checks only the current queue, so during XA association it sees the XA queue.
        return m_ackQueue.contains(consumer);
    }

    progress.message.zclient.Session getAckSession() {
        return m_ackSession;
    }


    /**
     * Roll back any messages received during this transaction.
     */
    public synchronized void rollback() throws JMSException {
        // The non-transacted check comes first and, like the closed check, throws before the try,
        // so the finally does not run for them.
        if (m_transacted == false)
            throw new javax.jms.IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
        if (isClosing())
            throw getJMSObjectClosedException();

        try {
            // Clearing deliveredMsg inside a callback stops deliver from acknowledging the
            // rolled-back message after the listener returns.
            if ((getDeliveryMode() == ASYNC && (m_thread == Thread.currentThread())) ||
                    (getDeliveryMode() == ASYNC_CC)) {
                deliveredMsg = null;
                asyncAckNotPermittedForDeliveredMsg = false;
            }
            // Unacknowledged messages are requeued for redelivery before the batch is discarded.
            recoverInternal();
            // rollbackBatch returns true when only an unsent local batch existed, so there is
            // nothing for the broker to roll back.
            if (rollbackBatch()) {
                return;
            }
            // Rolls back on the original ack session, even while an XA session is swapped in.
            getOriginalAckSession().rollbackWork(true);
            return;
        }
        catch (EAlreadyInTransaction eait) {
            throw JMSExceptionUtil.createJMSException(eait);
        }
        catch (EUnknownTransaction euct) {
            throw JMSExceptionUtil.createJMSException(euct);
        }
        catch (ENotInTransaction enit) {
            throw JMSExceptionUtil.createJMSException(enit);
        }
        catch (ESecurityPolicyViolation samv) {
            throw JMSExceptionUtil.createJMSException(samv);
        }
        catch (EUnusableConnection eump) {
            throw JMSExceptionUtil.createJMSException(eump);
        }
        catch (EConnectionClosing ecg) {
            if (wasClosedInternally())
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"),
                        "-23", null);
            throw mapJMSException(ecg, null);
        }
        catch (ENetworkFailure enf) {
            throw JMSExceptionUtil.createJMSException(enf);
        }
        catch (ETransactionFailure tfe) {
            throw JMSExceptionUtil.createJMSException(tfe);
        }
        catch (EGeneralException esrv) {
            throw JMSExceptionUtil.createJMSException(esrv);
        }
        finally {
            // Once past the state checks, the transaction-manager flag is cleared on every exit.
            setTxnMgrUsed(false);
        }

    }

    /**
     * This method closes this Session and all it's resources.
     */
    final void internalCloseSession() throws JMSException {
        // Callers hold m_closeSyncObject and have set m_closing; teardown goes on past failures,
        // and the exception thrown at the end is the one from stop if stop failed, otherwise the
        // first one recorded.
        JMSException jex = null;

        // we have to push ALL batched sends and acklistes down the pipe
        if (isAssociatedToGT()) {
            try {
                sendJSessionBatchedMsgs();
            }
            catch (JMSException e) {
                jex = e;
            }
        }

        // detach from connection to prevent someone else issue a call
        // that suspend thread and thus violate ordered close sequence
        // rules enforced by broker
        m_jconnection.removeZConnection(m_zconnection);
        // After these two removals the parent connection no longer reaches this session.
        m_jconnection.removeJMSSession(this);

        // we have to stop thread
        try {
            m_waitingForDeliveryThread = true;
            // Because m_closing is already set, stop only flushes the held ack and stops the
            // delivery thread, then returns before stopping zconnection delivery and the children,
            // which are closed below.
            stop(); // this is responsible to stop thread
        }
        catch (JMSException e) {
            jex = e;
        }
        finally {
            m_waitingForDeliveryThread = false;
        }

        Enumeration en = null;

        // ok, at this point we can safely close all children
        // close closeable sub elements

        for (en = ((Vector) m_consumers.clone()).elements(); en.hasMoreElements(); ) {
            // Children are closed in the order consumers, durable subscribers, browsers,
            // producers, each over a clone because closing a child removes it from the collection.
            MessageConsumer cons = (MessageConsumer) en.nextElement();
            try {
                cons.closeInternal();
            }
            catch (JMSException jexx) {
                if (jex == null) jex = jexx;
            }
        }

        for (en = ((Hashtable) m_durableSubscribers.clone()).elements(); en.hasMoreElements(); ) {
            DurableSubscriber ds = (DurableSubscriber) en.nextElement();
            try {
                ds.closeInternal();
            }
            catch (JMSException jexx) {
                if (jex == null) jex = jexx;
            }
        }

        for (en = ((Vector) m_browsers.clone()).elements(); en.hasMoreElements(); ) {
            QueueBrowser browser = (QueueBrowser) en.nextElement();
            try {
                browser.close();
            }
            catch (JMSException jexx) {
                if (jex == null) jex = jexx;
            }
        }

        for (en = ((Vector) m_producers.clone()).elements(); en.hasMoreElements(); ) {
            MessageProducer prod = (MessageProducer) en.nextElement();
            try {
                prod.close();
            }
            catch (JMSException jexx) {
                if (jex == null) jex = jexx;
            }
        }

        // transactions have to be rolled back if we are connected
        // there is a point to talk to broker;
        // if not connected we skip it
        if (getOriginalAckSession().getConnection().hierarchicallyConnected()) {
            // Only originally transacted sessions roll back, and only while the connection chain
            // is still connected.
            if (m_transacted_original) {
                try {
                    // If a send is still in flight, the thread waits 200 ms before rolling back.
                    if (isSendingMessage()) {
                        Thread.currentThread().sleep(200);
                    }
                    // A connection lost meanwhile is ignored; other failures are kept only if
                    // nothing failed earlier.
                    getOriginalAckSession().rollbackWork(false, false, null);
                }
                catch (ENotConnected enc) {
                }
                catch (EGeneralException jme) {
                    if (jex == null)
                        jex = JMSExceptionUtil.createJMSException(jme);
                }
                catch (InterruptedException e) {
                    // An interrupted wait is reported with code -24.
                    if (jex == null)
                        jex = JMSExceptionUtil.createJMSException(e.getMessage(), new Integer(-24).toString(), e);
                }
            }
        }

        // Listeners hear of the close after the rollback and before the connection is
        // disconnected.
        processEvent(new SessionCloseEvent(this));

        try {
            m_zconnection.disconnect(true);
        }
        catch (ENotConnected enc) {
        }
        catch (EGeneralException jme) {
            if (jex == null)
                jex = JMSExceptionUtil.createJMSException(jme);
        }

        // The caller's hold on m_closeSyncObject is required here: notifyAll without it throws
        // IllegalMonitorStateException. The notify wakes any close calls waiting for this one.
        m_closed = true;
        m_closing = false;

        m_closeSyncObject.notifyAll();

        if (jex != null)
            throw jex;
    }

    /**
     * Same as close(false): close also waits for the connection's rejection processing to finish.
     */
    public void close() throws JMSException {
        close(false);
    }

    public final void close(boolean skipRejectionWait) throws JMSException {
        // An interrupt while waiting for another close is remembered and restored at the end
        // rather than aborting the wait.
        boolean interrupted = false;

        try {
            synchronized (m_closeSyncObject) {
                // if we are closing wait for next call
                while (m_closing) {
                    try {
                        // wait for the closing to complete
                        m_closeSyncObject.wait();
                    }
                    catch (InterruptedException e) {
                        interrupted = true;
                    }
                }

                // A second close after completion returns here, but the finally below still runs.
                if (m_closed) return;
                m_closing = true;

                // Blocks, releasing the monitor, until any in-flight listener callback on another
                // thread finishes.
                waitForDeliveringMessage();

                internalCloseSession();
            }
        }
        finally {
            // The cleanup runs on every exit, including after a failed or repeated close.
            if (m_sap != null) {
                m_sap.interrupt();
            }
            if (m_acknowledgeQueue != null) {
                m_acknowledgeQueue = null;
            }

            // Wakes senders blocked on the doubt window; they then see the session closing and
            // throw.
            if (m_trackDeliveryDoubt) {
                synchronized (m_inDoubtDeliveries) {
                    m_inDoubtDeliveries.notifyAll();
                }
            }
            if (!skipRejectionWait) {
                m_jconnection.getRejectionProcessor().waitForRejectionProcessing();
            }

            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Judges by the runtime class name: any class whose name contains one of these strings counts,
     * whatever its actual type.
     */
    private boolean isXASession() {
        String clazz = getClass().getName();

        return ((clazz.indexOf("XASession") >= 0) ||
                (clazz.indexOf("XAQueueSession") >= 0) ||
                (clazz.indexOf("XATopicSession") >= 0));
    }

    /**
     * This will recover the msg sequence and retry the messages.
     */
    public void recover() throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        // Recovery is only for non-transacted sessions; transacted ones use rollback.
        if (m_transacted)
            throw new javax.jms.IllegalStateException(prAccessor.getString("TRANSACTED"));
        // In a callback with automatic acks, the current message would be acknowledged by deliver
        // when the listener returns; instead a clone is put on the unacknowledged queue and
        // deliveredMsg cleared, so recoverInternal redelivers it and deliver skips the ack.
        if (((getDeliveryMode() == ASYNC && (m_thread == Thread.currentThread())) ||
                (getDeliveryMode() == ASYNC_CC)) &&
                (m_ackMode != CLIENT_ACKNOWLEDGE && m_ackMode != 1004)) {
            UnacknowledgedMessagesQueue q
                    = getUnacknowledgedMessagesQueue();
            if (deliveredMsg != null)
                q.addMessage((Message) deliveredMsg.clone());
            deliveredMsg = null;
            asyncAckNotPermittedForDeliveredMsg = false;
        }
        // Any message held for delayed acknowledgement is acknowledged and the holder emptied
        // before requeueing.
        setDelayedAcknowledgeMessage(null);

        recoverInternal();
    }

    /**
     * This method re-queues all of the received and un-acknowledged
     * messages.  This is called by recover and rollback.
     */
    void recoverInternal()
            throws JMSException {
        // The original queue is emptied into two lists by the queue's own rule; the oldest
        // messages go back through their connection consumers, the newest back to their consumers'
        // received queues.
        UnacknowledgedMessagesQueue q = getOriginalUnacknowledgedMessagesQueue();
        LinkedList oldest = new LinkedList();
        LinkedList newest = new LinkedList();
        q.removeAllMessages(oldest, newest);
        recoverReceivedMessageQueue(oldest, newest);
    }

    /**
     * Each requeued message has its redelivery count increased; only the newest ones go to
     * consumer queues and bump the received count, which wakes the delivery thread.
     */
    public void recoverReceivedMessageQueue(LinkedList oldest, LinkedList newest) {
        if (oldest.size() > 0) {
            // prepend oldest messages while preserving message redilvery order
            // and update redilvery count
            ListIterator lit = oldest.listIterator();
            while (lit.hasNext()) {
                Message msg = (Message) lit.next();
                msg.incrementReenqueue();
                IConnectionConsumer cc = (IConnectionConsumer) msg.getConnectionConsumer();
                cc.redeliver(msg.getEnvelope());
            }
        }

        if (newest.size() > 0) {
            // reinsert newest messages preserving order
            // because those will be put in front of the queue then first oldest are inserted
            ListIterator lit = newest.listIterator(newest.size());
            // Walking backwards while putting each message at the front keeps the order: newest
            // [a, b, c] is put back as c, then b, then a, leaving a, b, c at the head.
            while (lit.hasPrevious()) {
                Message msg = (Message) lit.previous();
                msg.incrementReenqueue();
                msg.getConsumer().getReceivedMessagesQueue().putMessageBack(msg);
                incrementReceivedMessageCount();
            }
        }
    }

    public MessageListener getMessageListener()
            throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        return m_jlistener;
    }

    /**
     * Setting a session listener fixes the session in ASYNC_CC mode; if consumers have already
     * fixed SYNC or ASYNC, this throws before the listener is stored.
     */
    public final void setMessageListener(MessageListener listener)
            throws JMSException {
        if (isClosing() || m_jconnection.isClosing()) {
            throw getJMSObjectClosedException();
        }
        m_jconnection.checkPersistence("setMessageListener");
        checkDeliveryMode(ASYNC_CC);
        m_jlistener = listener;
    }


    /**
     * Enable incoming JMS message delivery.
     */
    public final void start()
            throws JMSException {
        // delivery is started for both sync and async sessions so that
        // external delivery handlers work properly.
        JMSException jex = null;
        // Starts zconnection delivery, then each child over clones; failures are collected so
        // every child still gets a start, and the first failure is thrown at the end after the
        // delivery thread is started for ASYNC sessions.
        try {
            // The flag changes only if startDelivery returned without throwing.
            synchronized (m_deliveryStarted) {
                m_zconnection.startDelivery();
                m_deliveryStarted[0] = true;
            }
        }
        catch (EUnusableConnection epu) {
            jex = JMSExceptionUtil.createJMSException(epu);
        }
        catch (ENetworkFailure endpe) {
            jex = JMSExceptionUtil.createJMSException(endpe);
        }
        catch (ESecurityPolicyViolation spve) {
            jex = JMSExceptionUtil.createJMSSecurityException(spve);
        }
        catch (EGeneralException esrv) {
            jex = JMSExceptionUtil.createJMSException(esrv);
        }

        Enumeration en = null;

        for (en = ((Vector) m_consumers.clone()).elements(); en.hasMoreElements(); ) {
            MessageConsumer cons = (MessageConsumer) en.nextElement();
            try {
                cons.start();
            }
            catch (JMSException jexx) {
                if (jex == null) jex = jexx;
            }
        }

        for (en = ((Hashtable) m_durableSubscribers.clone()).elements(); en.hasMoreElements(); ) {
            DurableSubscriber ds = (DurableSubscriber) en.nextElement();
            try {
                ds.start();
            }
            catch (JMSException jexx) {
                if (jex == null) jex = jexx;
            }
        }

        for (en = ((Vector) m_browsers.clone()).elements(); en.hasMoreElements(); ) {
            QueueBrowser browser = (QueueBrowser) en.nextElement();
            try {
                browser.start();
            }
            catch (JMSException jexx) {
                if (jex == null) jex = jexx;
            }
        }

        // Only ASYNC sessions use the session thread; SYNC and ASYNC_CC sessions start delivery
        // without one.
        if (m_deliveryMode == ASYNC)
            startDeliveryThread();
        if (jex != null)
            throw jex;
    }

    /**
     * Disable delivery of incoming JMS messages.
     */
    public void stop()
            throws JMSException {
        // Flushes the held delayed ack first; if that fails because the connection is gone the
        // stop continues, but any other failure is thrown before anything is stopped.
        JMSException jex = null;

        try {
            setDelayedAcknowledgeMessage(null);
        }
        catch (JMSException jmse) {
            Exception linked = jmse.getLinkedException();
            if (linked == null || !(linked instanceof ENotConnected))
                throw jmse;
        }

        // The delivery thread is stopped before zconnection delivery is, and a close returns right
        // after this step.
        if (m_deliveryMode == ASYNC)
            stopDeliveryThread();

        // if we are closing we have just stopped delivery thread so return
        if (isClosing())
            return;

        // Same pattern as start: flag and zconnection state change together under the array lock,
        // and child failures are collected with the first one thrown at the end.
        try {
            synchronized (m_deliveryStarted) {
                m_zconnection.stopDelivery();
                m_deliveryStarted[0] = false;
            }
        }
        catch (EUnusableConnection euc) {
            jex = JMSExceptionUtil.createJMSException(euc);
        }
        catch (ENetworkFailure enf) {
            jex = JMSExceptionUtil.createJMSException(enf);
        }
        catch (ESecurityPolicyViolation samv) {
            jex = JMSExceptionUtil.createJMSSecurityException(samv);
        }
        catch (EGeneralException esrv) {
            jex = JMSExceptionUtil.createJMSException(esrv);
        }

        Enumeration en = null;
        for (en = ((Vector) m_consumers.clone()).elements(); en.hasMoreElements(); ) {
            MessageConsumer cons = (MessageConsumer) en.nextElement();
            try {
                // Children already closing are skipped.
                if (!cons.isClosing())
                    cons.stop();
            }
            catch (JMSException jexx) {
                if (jex == null) jex = jexx;
            }
        }
        for (en = ((Hashtable) m_durableSubscribers.clone()).elements(); en.hasMoreElements(); ) {
            DurableSubscriber ds = (DurableSubscriber) en.nextElement();
            try {
                if (!ds.isClosing())
                    ds.stop();
            }
            catch (JMSException jexx) {
                if (jex == null) jex = jexx;
            }
        }
        for (en = ((Vector) m_browsers.clone()).elements(); en.hasMoreElements(); ) {
            QueueBrowser browser = (QueueBrowser) en.nextElement();
            try {
                browser.stop();
            }
            catch (JMSException jexx) {
                if (jex == null) jex = jexx;
            }
        }
        if (jex != null)
            throw jex;
    }

    /**
     * Implement the run method so that this class may be used to
     * create a Thread for asynchronous delivery.
     */

    public final void run() {
        // In connection-consumer mode each run delivers the single message loaded by
        // loadMsgFromCC, then returns.
        if (m_deliveryMode == ASYNC_CC) {
            if ((deliveredMsg != null) && !isClosing()) {
                deliver(deliveredMsg.getConsumer());
            }
            return;
        }

        // The loop ends when the session is stopped or when this thread is no longer m_thread, for
        // example after startDeliveryThread replaced it.
        while (isStopped() == false && m_thread == Thread.currentThread()) {
            try {
                waitForReceivedMessages();
                if (isStopped()) {
                    return;
                }

                // Each pass delivers at most one message per consumer, giving round-robin
                // fairness; after each one a queue receiver asks for its next message, unless it
                // is closing.
                for (Enumeration en = m_consumers.elements();
                     en.hasMoreElements() && isStopped() == false; ) {
                    MessageConsumer cons = (MessageConsumer) en.nextElement();
                    deliver(cons);
                    if (isStopped()) {
                        return; //stop thread immediately if stopped
                    }
                    if (cons instanceof QueueReceiver) {
                        synchronized (m_closeSyncObject) {
                            if (cons.isClosing()) {
                                continue;
                            }
                            ((QueueReceiver) cons).makeGetRequest();
                        }
                    }
                }

                // Durable subscribers are served after the plain consumers in every pass.
                for (Enumeration en = m_durableSubscribers.elements();
                     en.hasMoreElements() && isStopped() == false; ) {
                    deliver((DurableSubscriber) en.nextElement());
                }

            }
            // if we are stopped return else continue processing
            catch (InterruptedException e) {
                // An interrupt ends the thread, while any other Throwable is printed and the loop
                // carries on.
                return;
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Checks client list to see if this message has been ack'd
     */
    boolean isAcknowledged(Message msg)
            throws JMSException {
        // A message counts as acknowledged when it is not in the current queue, which also covers
        // messages that never entered it, such as those of AUTO_ACKNOWLEDGE sessions.
        UnacknowledgedMessagesQueue queue = getUnacknowledgedMessagesQueue();
        if (queue.contains(msg)) return false;
        return true;
    }

    /**
     * Acknowledge a Message
     */
    void acknowledge(Message msg)
            throws JMSException {
        // Only CLIENT_ACKNOWLEDGE and mode 1004 do anything; in other modes acknowledgement
        // happens in deliver or in the transaction.
        switch (m_ackMode) {
            case CLIENT_ACKNOWLEDGE:
                // Client acknowledgement empties the whole queue, not just msg: each consumer gets
                // its envelopes as batch acks and then one send, and envelopes are marked
                // user-acked only after every send succeeded.
                ArrayList msgs = new ArrayList();
                if (getUnacknowledgedMessagesQueue().removeAllMessages(msgs)) {
                    HashMap cons = new HashMap();
                    Iterator it = msgs.iterator();
                    while (it.hasNext()) {
                        Message m = (Message) it.next();
                        MessageConsumer consumer = m.getConsumer();
                        if (consumer != null) {
                            // ok, build batch
                            consumer.batchAck(m.m_zenvelope);
                            cons.put(consumer, consumer);
                        }
                    }
                    Iterator consit = cons.values().iterator();
                    while (consit.hasNext()) {
                        MessageConsumer consumer = (MessageConsumer) consit.next();
                        // send batched acks to broker.
                        consumer.sendBatch(m_ackMode == DUPS_OK_ACKNOWLEDGE);
                        // A consumer whose close was postponed because of unacked messages is
                        // closed once its acks are sent.
                        if (consumer.isClosing() && consumer.isClosePending()) {
                            // close pending consumer
                            consumer.close();
                        }
                    }
                    // max process after successfull send
                    it = msgs.iterator();
                    while (it.hasNext())
                        ((Message) it.next()).m_zenvelope.setUserAcked();
                    // If the queue held nothing, removeAllMessages returns false and control falls
                    // into the single-message case with msg.
                    break;  // note that we don't call the single ack routine below
                }
                // fall thru to single ack, nothing to do...
            case 1004:
                // Mode 1004 removes and acknowledges only the given message, and only if it is
                // still in the queue.
                if (getUnacknowledgedMessagesQueue().removeSingleMessage(msg)) {
                    MessageConsumer consumer = msg.getConsumer();
                    if (consumer != null) {
                        consumer.acknowledge(msg.m_zenvelope);
                        msg.m_zenvelope.setUserAcked();
                        if (consumer.isClosing() && consumer.isClosePending()) {
                            // close pending consumer
                            consumer.close();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Testing the stopped state.
     */
    protected boolean isStopped() {
        return m_stopped;
    }

    /**
     * Set stopped state.
     */
    private void setStopped() {
        // Notifying under m_msgCntLock wakes waitForReceivedMessages, which then sees the stopped
        // flag and returns.
        synchronized (m_msgCntLock) {
            m_stopped = true;
            m_msgCntLock.notifyAll();
        }
    }

    /**
     * Stop the async delivery thread.
     */
    void stopDeliveryThread() {
        // our synchronization context here is m_closeSyncObject to make sure that
        // at any given point in time only one thread is allowed to stop async
        synchronized (m_closeSyncObject) {
            // Runs under m_closeSyncObject so only one thread stops the delivery thread at a time;
            // nothing is done if no thread exists or it is already stopped.
            if (m_thread == null)
                return;
            // test for already stopped thread
            if (m_thread.isStopped() == true)
                return;

            SessionThread tmp = m_thread;
            synchronized (m_msgCntLock) {
                tmp.setStopped();
                m_msgCntLock.notifyAll();
            }

            // When a listener stops or closes the session from the delivery thread itself, waiting
            // for the thread to exit would never end, so this returns.
            if (Thread.currentThread() == tmp)
                return;

            try {
                // wait for the thread to exit
                while (tmp.isAlive() && !wasClosedInternally() && !m_threadExited) {
                    // wait releases the monitor so SessionThread's finally can take it, set
                    // m_threadExited and notify; it checks again every 60 seconds and gives up on
                    // interrupt or an internal close.
                    m_closeSyncObject.wait(60000L);
                }
            }
            catch (InterruptedException ie) {
                // stop interrupted
            }
        }
    }

    //Is the delivery thread set?
    boolean isDeliveryThreadStarted() {
        return m_thread != null;
    }

    public void startDeliveryThread() {
        // A new thread is made only when none exists or the old one is stopped; m_stopped is reset
        // before start so the new run loop does not exit at once.
        if (m_thread == null || m_thread.isStopped() == true) {
            // don't really care if thread exited with error
            // we have to start it!
            m_thread = new SessionThread(this);
            // Daemon, so the delivery thread does not keep the JVM running.
            m_thread.setDaemon(true);
            m_stopped = false;
            m_thread.start();
            m_threadExited = false;
        }
    }


    /**
     * Was this closed internally by the broker due to txn timeout?
     */
    boolean wasClosedInternally() {
        // Set only by DefaultIHandler when the broker sends the transaction idle-timeout subject.
        return m_internalClose;
    }

    /**
     * Private helper method to check the delivery mode.
     */
    void checkDeliveryMode(int newMode)
            throws JMSException {
        // The first caller fixes the mode; an ASYNC choice on a started connection starts the
        // thread now, otherwise start will do it. Example: after a SYNC receive, a later ASYNC
        // request throws SESSION_IS_SYNC.
        if (m_deliveryMode == DONTKNOW) {
            m_deliveryMode = newMode;
            if (m_deliveryMode == ASYNC && m_jconnection.isStarted()) {
                startDeliveryThread();
            }
            return;
        }

        if (m_deliveryMode == newMode)
            return;

        if (m_deliveryMode == SYNC)
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_IS_SYNC"), null);
        else if (m_deliveryMode == ASYNC)
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_IS_ASYNC"), null);
        else
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_IS_CC"), null);
    }

    int getDeliveryMode() {
        return m_deliveryMode;
    }

    /**
     * A consumer may not be closed while it still has unacknowledged
     * messages in client or lazy acknowledge mode.
     */
    boolean okToCloseConsumer(MessageConsumer consumer) {
        boolean ok = true;
        // Refuses only in CLIENT_ACKNOWLEDGE or mode 1004 with unacked messages for that consumer,
        // and never while the session itself is closing.
        if (!isClosing() && (m_ackMode == CLIENT_ACKNOWLEDGE || m_ackMode == 1004) && hasUnackedMessages(consumer)) {
            ok = false;
        }
        return ok;
    }


    /**
     * Pairs a message listener with a message.
     */
    private static final class ListenerMessageBinding {
        MessageListener m_listener;
        Message m_message;

        ListenerMessageBinding(MessageListener u, Message m) {
            m_listener = u;
            m_message = m;
        }
    }

    /**
     * Async delivery thread; it keeps a reference to the session it
     * delivers for.
     */

    private static final class SessionThread extends Thread {
        /**
         * The thread's stopped state is the session's m_stopped flag, so stopping the session
         * stops the thread.
         */
        private final Session session;

        SessionThread(Session session) {
            super("JMS Session Delivery Thread");
            this.session = session;
        }

        public void run() {
            // The finally runs however run ended, so stopDeliveryThread is always released.
            try {
                session.run();

            } finally {
                synchronized (session.m_closeSyncObject) {
                    session.m_threadExited = true;

                    // After an internal close the reference is kept.
                    if (session.wasClosedInternally() == false)
                        session.m_thread = null;

                    session.m_closeSyncObject.notifyAll();
                }
            }
        }

        public void setStopped() {
            session.setStopped();
        }

        public boolean isStopped() {
            return session.isStopped();
        }


    }

    /**
     * A handler that ignores every message, given to the temporary connections that unsubscribe
     * opens for older brokers.
     */
    private static class DummyHandler extends MessageHandler {
        private final Session session;

        private DummyHandler(Session session) {
            this.session = session;
        }

        public void handleMessage(progress.message.zclient.Session sess, Envelope env) {
        }
    }

    private class DefaultIHandler implements IMessageHandler {
        /**
         * Only the transaction idle-timeout subject does anything here: the session is marked
         * internally closed and closed unless already closing, waiters are woken and the exception
         * listener is told with code "-23". Every envelope, whatever its subject, is marked
         * handled.
         */
        public void handleMessage(progress.message.zclient.Session session, progress.message.zclient.Envelope env) {
            if ((env.getSubject().getSubjectString())
                    .equals("$SYS.TRANSACTION.IDLE_TIMEOUT")) {
                try {
                    synchronized (m_closeSyncObject) {
                        // Set before the close so errors raised during it, and later
                        // closed-session errors, report the transaction timeout.
                        m_internalClose = true;
                        if (!isClosing()) {
                            m_closing = true;
                            internalCloseSession();
                        }
                        m_closeSyncObject.notifyAll();
                    }

                    // release doubt tracking thread
                    if (m_trackDeliveryDoubt) {
                        // Releases senders blocked on the doubt window so they see the close.
                        synchronized (m_inDoubtDeliveries) {
                            m_inDoubtDeliveries.notifyAll();
                        }
                    }

                    ExceptionListener exceptionListener = getJconnection().exceptionListener;
                    if (exceptionListener != null) {
                        // Since this thread closes the session we should notify
                        // the client using the exception listener.
                        exceptionListener.onException(
                                JMSExceptionUtil.createJMSException(
                                        prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"),
                                        "-23", null));
                    }
                }
                catch (JMSException e) {
                    if (SessionConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
            // Handler completion uses the handler's guaranteed setting, which the constructor
            // turned on.
            env.handlerDone(m_zmessageHandler.isGuaranteed(), false);
        }
    }

    /**
     * Deliver an async JMS message.
     */
    void deliver(MessageConsumer mcons) {
        // Delivers one message to one consumer's listener, or the loaded message to the session
        // listener in connection-consumer mode, then acknowledges and releases it unless a closing
        // consumer or session cuts the work short.
        Message msg = null;
        Message mq_msg = null;
        MessageListener mlistener = null;
        // Connection-consumer mode is chosen by m_cc being set by loadMsgFromCC.
        boolean ccDeliveryMode = (m_cc != null);

        // The closing checks and the delivering flag are set under the close lock, so close either
        // sees the flag and waits or this call sees closing and returns.
        synchronized (m_closeSyncObject) {
            if (mcons.isClosing()) {
                return;
            }

            if (isClosing()) {
                return;
            }

            m_deliveringMessage = true;
        }

        try {
            //get next message
            if (ccDeliveryMode) {
                msg = deliveredMsg;
                if (msg == null) {
                    return;
                }
            }
            else {
                try {
                    msg = getNextMessage(mcons);
                }
                catch (JMSException jmse) {
                    // A failure while fetching is reported and msg stays null, so the method
                    // returns at the check below.
                    handleJMSExceptionOnDelivery(jmse, ccDeliveryMode);
                }

                if (msg == null) {
                    return;
                }

                msg.setConsumer(mcons);
                // Recorded as deliveredMsg so commit, rollback and recover in the callback can
                // find it; a fresh message never starts with the XA block flag.
                deliveredMsg = msg;
                asyncAckNotPermittedForDeliveredMsg = false;
            }

            // we deliver a clone to user if needed spare original mgram in cloned message
            // thus user can alter the message at will without messing up the
            // delivery chain that relays on orig msg.
            Message clonedMessage = (Message) msg.protectedClone();
            // The listener gets a clone so it may alter the message while the original keeps its
            // place in the delivery chain.
            clonedMessage.setConsumer(mcons);

            // notify before delivery listener
            if (m_beforeDeliveryListener != null)
                m_beforeDeliveryListener.beforeDelivery(this, clonedMessage);

            // For client and 1004 modes and transacted sessions, the original is queued as
            // unacknowledged before the listener runs, so acknowledge, commit and recover in the
            // callback can see it.
            if (m_ackMode == CLIENT_ACKNOWLEDGE || m_ackMode == 1004 || m_transacted == true) {
                // we have to unprotect successor (ref to parent chain)
                // so that border for client ack keeps minimal
                clonedMessage.unprotectSuccessor();
                UnacknowledgedMessagesQueue q = getUnacknowledgedMessagesQueue();
                q.addMessage(msg);
            }

            try {
                try {
                    // A null listener ends here in a NullPointerException, which the
                    // RuntimeException handler below takes.
                    mlistener = ccDeliveryMode ? getMessageListener() :
                            mcons.getMessageListener();
                    mlistener.onMessage(clonedMessage);
                }
                // catch listener runtime exceptions:
                // if session is NOT transacted and uses auto or dups-ok acknowledge
                // the message is redelivered to the listener until it is
                // accepted or becomes undeliverable
                catch (RuntimeException lste) {
                    // In non-transacted AUTO or DUPS_OK sessions, a listener exception triggers
                    // redelivery of fresh clones marked redelivered until the listener returns
                    // normally, the consumer or session starts closing, or checkUndeliverable
                    // returns null.
                    if (!m_transacted && (m_ackMode == AUTO_ACKNOWLEDGE || m_ackMode == DUPS_OK_ACKNOWLEDGE)) {
                        do {
                            try {
                                // The redelivery count rises on each try, so checkUndeliverable
                                // can eventually take the message out of delivery.
                                msg.incrementReenqueue();
                                // let those redeliveries be undeliverable and poisoned
                                mq_msg = mcons.checkUndeliverable(msg);
                                if (mq_msg == null) {
                                    break;
                                }
                            }
                            catch (JMSException jmse) {
                                handleJMSExceptionOnDelivery(jmse, ccDeliveryMode);
                            }
                            synchronized (m_closeSyncObject) {
                                if (mcons.isClosing() || isClosing()) {
                                    break;
                                }
                            }
                            try {
                                clonedMessage = (Message) msg.protectedClone();
                                clonedMessage.setConsumer(mcons);
                                clonedMessage.setJMSRedelivered(true, true);
                                mlistener.onMessage(clonedMessage);
                                break;
                            }
                            catch (Exception r) {
                                // Exceptions from a retried callback are printed and the loop
                                // tries again.
                                r.printStackTrace(System.err);
                            }
                        }
                        while (true);
                    }

                    // Whatever the retries did, the original listener failure is printed and sent
                    // to the connection with code -15.
                    lste.printStackTrace(System.err);

                    // broadcast asynch exception
                    JMSException e =
                            JMSExceptionUtil.createJMSException(
                                    prAccessor.getString("SSN_EXCEPT_IN_MSG_LSTNR") + lste.getMessage(),
                                    String.valueOf(-15),
                                    lste);
                    m_jconnection.onException(e);
                }
                catch (JMSException jmse) {
                    m_jconnection.onException(jmse);
                }
            }
            finally {
                // If the consumer or session began closing during the callback, the return skips
                // ack, release and the after-delivery listener; the outer finally still clears the
                // delivering flag.
                synchronized (m_closeSyncObject) {
                    if (mcons.isClosing()) {
                        return;
                    }

                    if (isClosing()) {
                        return;
                    }
                }

                // set msg ack
                if (m_ackMode != CLIENT_ACKNOWLEDGE && m_ackMode != 1004) {
                    try {
                        // Commit, rollback or recover inside the callback may have cleared
                        // deliveredMsg, taking over this ack.
                        if (deliveredMsg != null) {
                            mcons.acknowledge(msg.getEnvelope());
                        }
                    }
                    catch (JMSException e) {
                        handleJMSExceptionOnDelivery(e, ccDeliveryMode);
                    }
                }

                mcons.release(msg);

                if (m_afterDeliveryListener != null)
                    m_afterDeliveryListener.afterDelivery(this, clonedMessage);

                // check if we need notify server session that it can be closed
                if (ccDeliveryMode) {
                    if (m_serverSessionReleaseListener != null) {
                        m_serverSessionReleaseListener.okToClose(this);
                    }
                    // After a connection-consumer delivery the session gives up its thread and
                    // connection consumer; m_lastcc stays set for sendBatchedCCAcks.
                    m_thread = null;
                    m_cc = null;
                }
            }
        }
        finally {
            // Always clears the delivering flag and wakes close or waitForDeliveringMessage.
            synchronized (m_closeSyncObject) {
                m_deliveringMessage = false;
                m_closeSyncObject.notifyAll();
            }
        }
    }

    /**
     * Increment the received message count.
     */
    void incrementReceivedMessageCount() {
        // Notifying wakes the delivery thread waiting in waitForReceivedMessages.
        synchronized (m_msgCntLock) {
            m_rxMsgCnt++;
            m_msgCntLock.notifyAll();
        }
    }

    /*
     * Decrement the received message count.
     */
    void decrementReceivedMessageCount() {
        // No notify is needed: waiters only wait for the count to become positive.
        synchronized (m_msgCntLock) {
            m_rxMsgCnt--;
        }
    }


    /**
     * Wait for received messages.
     * This is synchronized on message count lock and initiate blocking
     * wait there to exclude any races with additional requests for
     * the same data
     */
    void waitForReceivedMessages() throws InterruptedException {
        synchronized (m_msgCntLock) {
            // Returns once a message is counted or the session is stopped; an interrupt propagates
            // to run, which ends the thread.
            while (m_rxMsgCnt <= 0 && isStopped() == false) {
                m_msgCntLock.wait();
            }
        }
    }

    /**
     * Set the message held by the client
     */
    protected final void setDelayedAcknowledgeMessage(Message msg)
            throws JMSException {
        // acquire a lock used for acknowledging
        synchronized (m_clientAckdMsg) {
            // The previous message is acknowledged before being replaced; a null msg only flushes.
            // If the ack throws, the holder keeps the previous message.
            Message prevMsg = m_clientAckdMsg.getMessage();
            if (prevMsg != null) {
                MessageConsumer mcons = prevMsg.getConsumer();
                if (mcons != null) {
                    mcons.acknowledge(prevMsg.m_zenvelope);
                }
            }

            // set new msg
            m_clientAckdMsg.setMessage(msg);
        }
    }


    /**
     * Get unacknowledged messages queue.
     */
    UnacknowledgedMessagesQueue getUnacknowledgedMessagesQueue() {
        return m_ackQueue;
    }

    /**
     * Get closed exception based on connection failure code.
     */
    JMSException getJMSObjectClosedException() {
        // After an internal close the error is the transaction timeout with code -23; otherwise
        // the code is -22, or -5 when the lower-level connection was dropped.
        if (wasClosedInternally()) {
            return new javax.jms.IllegalStateException(
                    prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"),
                    new Integer(-23).toString());
        }
        else {
            int errorId = -22;
            if (m_zconnection.getConnectionDropped() == true)
                errorId = -5;

            return new javax.jms.IllegalStateException(
                    prAccessor.getString("SESSION_CLOSED"),
                    new Integer(errorId).toString()
            );
        }
    }

    /**
     * Stays true after the close has finished, so every public check that uses it also rejects a
     * fully closed session.
     */
    public boolean isClosing() {
        return (m_closing || m_closed);
    }

    public synchronized void loadMsgFromCC(Message msg)
            throws JMSException {
        if (isClosing()) {
            throw getJMSObjectClosedException();
        }

        // A session that then runs handles exactly this message, and deliver takes the
        // connection-consumer path because m_cc is now set.
        deliveredMsg = msg;
        m_lastcc = m_cc = (IConnectionConsumer) deliveredMsg.getConnectionConsumer();
    }

    public void setServerSession(ServerSession serverSession) {
        m_serverSession = serverSession;
    }

    public ServerSession getServerSession() {
        return m_serverSession;
    }

    public Connection getJconnection() {
        return m_jconnection;
    }

    /**
     * Helper inner class to hold message for client acknowledgement
     */
    private class ClientAcknowledgedMessageHolder {
        /**
         * Accessed only under its own monitor by setDelayedAcknowledgeMessage.
         */
        Message heldMessage = null;

        ClientAcknowledgedMessageHolder() {
        }

        Message getMessage() {
            return heldMessage;
        }

        void setMessage(Message m) {
            heldMessage = m;
        }

    } // end local class ClientAcknowledgedMessageHolder

    public Object getCloseLock() {
        return m_closeSyncObject;
    }

    public boolean isDeliveringMessage() {
        return m_deliveringMessage;
    }

    public boolean isSendingMessage() {
        return m_sendingMessage;
    }

    public void waitForDeliveringMessage() {
        // Called from the delivery thread's own callback, waiting would never end because the flag
        // belongs to this thread's delivery.
        if (m_thread == Thread.currentThread()) {
            // it indicates a callback context,
            return;
        }

        boolean interrupted = false;

        // some others might be in process of delivering
        // wait those asyncs to finish
        while (isDeliveringMessage()) {
            try {
                // The caller must hold m_closeSyncObject; deliver's final block clears the flag
                // and notifies under that monitor.
                m_closeSyncObject.wait();
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isDefaultToPersistentDelivery() {
        return m_defaultToPersistentDelivery;
    }

    private boolean m_enforceLocallyTransactedOnXAEnlistment = false;

    /**
     * When set, associateToXAtxn makes the session locally transacted with AUTO_ACKNOWLEDGE for
     * the length of the enlistment.
     */
    public void setEnforceLocallyTransactedOnXAEnlistment(boolean flag) {
        m_enforceLocallyTransactedOnXAEnlistment = flag;
    }

    public boolean getEnforceLocallyTransactedOnXAEnlistment() {
        return m_enforceLocallyTransactedOnXAEnlistment;
    }

    void batch(javax.jms.Destination dest, progress.message.zclient.Envelope businessEnvelope) throws JMSException {
        // Adds one outgoing envelope to the per-destination batch, flushing the existing batch
        // first when it is already over size, when the persistence-replication flag differs or
        // when a MultiTopic would share the batch.
        if (m_batchTable == null)
            m_batchTable = new HashMap();

        int bodySize = businessEnvelope.getMessage().getRawBodyLength();

        // The size test comes before this body is added, so a batch can go over the limit by one
        // message: with limit 1000, 900 bytes batched and a 500-byte message, the batch reaches
        // 1400 and the next send flushes first.
        if (m_batchSize > m_txnBatchSize) {  /* Here message is not added to the batch yet */
            setTxnMgrUsed(true);
            try {
                sendBatch();
            }
            catch (EFlowControlException ex) {
                throw JMSExceptionUtil.createJMSException(ex.getMessage(),
                        String.valueOf(-16), ex);
            }
        }

        progress.message.zclient.Envelope batchedEnvelope = (progress.message.zclient.Envelope) m_batchTable.get(dest);

        // A destination's batch holds envelopes with one non-persistent-replicated setting only; a
        // change flushes everything and this message starts a new batch.
        if (batchedEnvelope != null && batchedEnvelope.isNonPersistentReplicated() != businessEnvelope.isNonPersistentReplicated()) {
            setTxnMgrUsed(true);
            try {
                sendBatch();
                batchedEnvelope = null;
            }
            catch (EFlowControlException ex) {
                throw JMSExceptionUtil.createJMSException(ex.getMessage(),
                        String.valueOf(-16), ex);
            }
        }

        boolean currentMessageHasMultiTopic = (dest instanceof MultiTopic);

        // A MultiTopic batch never shares the table with another destination: starting a new
        // destination when either side is a MultiTopic flushes the table first.
        if (batchedEnvelope == null && m_batchTable.size() > 0
                && (currentMessageHasMultiTopic || m_batchTableHasMultiTopic)) {
            setTxnMgrUsed(true);
            try {
                sendBatch();
                batchedEnvelope = null;
            }
            catch (EFlowControlException ex) {
                throw JMSExceptionUtil.createJMSException(ex.getMessage(), String.valueOf(-16), ex);
            }
        }

        businessEnvelope.syncEnvelopeBatch();

        // The first envelope for a destination is cloned to become the batch head and tagged with
        // the current transaction id; later ones are appended to it.
        if (batchedEnvelope == null) {
            // chain is broken
            batchedEnvelope = (progress.message.zclient.Envelope) businessEnvelope.protectedClone();
            batchedEnvelope.setTxnBatchable(getAckSession().getTid());

            // A second destination in the table means several publishes per flush, which sets the
            // transaction-manager flag.
            if (m_batchTable.size() > 0) {
                setTxnMgrUsed(true);
            }

            m_batchTable.put(dest, batchedEnvelope);
        }
        else {
            batchedEnvelope.addToBatch(businessEnvelope);
        }
        if (currentMessageHasMultiTopic) {
            m_batchTableHasMultiTopic = true;
        }

        // The body length read before any flush is what counts toward the size limit.
        m_batchSize += bodySize;
        m_batchCount += 1;
    }

    /**
     * Send a message to a given destination.
     */
    final void send(javax.jms.Destination dest, Message msg, boolean sync, boolean tx)
            throws JMSException {
        // Publishes one message: batched when batching is on, otherwise through the ack session,
        // with optional delivery-doubt limiting and rejection tracking for async publishes.
        progress.message.zclient.Envelope env = msg.getEnvelope();
        env.setAsyncDelivery(!sync);

        // Set the per message encryption property based on the security
        // manager of the Connection.
        if (m_jconnection.isSecure()) {
            // On a secure connection, per-message encryption follows the message's Boolean
            // property and is off when the property is absent.
            boolean perMessageEncryption = false;
            Boolean properyPerMessageEncryption =
                    (Boolean) env.getProperties().get("JMS_SonicMQ_perMessageEncryption");

            if (properyPerMessageEncryption != null)
                perMessageEncryption = properyPerMessageEncryption.booleanValue();

            env.setPerMsgEncrypted(perMessageEncryption);
        }

        // Checking closing and raising the sending flag under the close lock makes close either
        // reject this send or see it in flight.
        synchronized (m_closeSyncObject) {
            if (isClosing())
                throw getJMSObjectClosedException();

            m_sendingMessage = true;
        }
        try {

            // Batched messages return before doubt and rejection tracking; they are published
            // later by sendBatch.
            if (isTxnBatchable()) {
                batch(dest, env);
                // the message has been added to the batch and is sent with it later
                return;
            }

            // decide whether this publication has to be tracked as in doubt;
            // a doubt window of one means sending synchronously instead
            boolean doubtful = !sync && m_trackDeliveryDoubt && !env.isDiscardable();
            // Doubt applies only to non-transacted async sends of messages that are not
            // discardable; a window of 1 turns the send synchronous, a larger window publishes it
            // as transactional and tracks the job.
            if (doubtful) {
                if (m_deliveryDoubtWindow == 1) {
                    sync = true;
                    env.setAsyncDelivery(false);
                    doubtful = false;
                }
                else {
                    tx = true;
                }
            }

            // A rejection tracker is attached only for async sends in the enabled async mode, when
            // the connection has a rejection listener and the message is not discardable.
            if (!sync && m_asyncDeliveryMode == Constants.ASYNC_DELIVERY_MODE_ENABLED.intValue() &&
                    m_jconnection.getRejectionProcessor().hasRejectionListener() && !env.isDiscardable()) {
                env.setRejectionTracker(new RejectionTracker(this, env));
                if (!m_rejectableSupported) {
                    tx = true;
                }
            }

            try {
                // The wait argument is -1 for synchronous and 0 for asynchronous sends.
                Job job = m_ackSession.publish(env, sync ? -1 : 0, tx);

                if (doubtful) {
                    synchronized (m_inDoubtDeliveries) {
                        synchronized (job) {
                            // The job enters the set only if it is still running, and it is
                            // checked and given this session as completion listener under the
                            // job's own lock.
                            if (job.isRunning()) {
                                job.setJobCompletionListener(this);
                                if (DEBUG && checkDebugFlags(128)) {
                                    debug("ADDED IN DOUBT PUBLICATION: " + job);
                                }
                                m_inDoubtDeliveries.add(job);
                            }
                        }
                        // Blocks while the window is full: with window 3 and three jobs
                        // unfinished, the sender waits until onJobComplete removes one. A close
                        // wakes it and it throws the closed error.
                        while (m_inDoubtDeliveries.size() >= m_deliveryDoubtWindow) {
                            if (isClosing()) {
                                throw getJMSObjectClosedException();
                            }
                            try {
                                m_inDoubtDeliveries.wait();
                            }
                            catch (InterruptedException e) {
                                // An interrupt while waiting is reported with code -24.
                                throw JMSExceptionUtil.createJMSException(e.getMessage(),
                                        new Integer(-24).toString(),
                                        e);
                            }
                        }
                    }
                }
            }
            catch (EGeneralException egrl) {
                RejectionTracker rt = env.getRejectionTracker();
                // The failure is thrown only when there is no tracker or cancelling it succeeds;
                // otherwise send returns normally.
                if (rt == null || rt.cancel()) {
                    throw mapJMSException(egrl, msg);
                }
            }
        }
        finally {
            // The flag is cleared and waiters notified on every exit, including the early batching
            // return.
            synchronized (m_closeSyncObject) {
                m_sendingMessage = false;
                m_closeSyncObject.notifyAll();
            }
        }
    }

    /**
     * Completing a tracked job frees one place in the doubt window and wakes senders; jobs not in
     * the set are ignored.
     */
    public final void onJobComplete(Job job) {
        if (m_trackDeliveryDoubt) {
            synchronized (m_inDoubtDeliveries) {
                if (m_inDoubtDeliveries.remove(job)) {
                    if (DEBUG && checkDebugFlags(128)) {
                        debug("PUBLICATION COMPLETE: " + job);
                    }
                    m_inDoubtDeliveries.notifyAll();
                }
            }
        }
    }

    /**
     * Turns a broker rejection of an async publish into a JMSAsynchronousDeliveryException and
     * hands it to the connection's rejection processor.
     */
    public final void onRejection(Envelope env, Exception ex) {
        Message msg = null;
        try {
            // If the message cannot be rebuilt, the failure is logged and mapping goes on with a
            // null message.
            msg = Message.createMessage(env);
        }
        catch (JMSException jmse) {
            SessionConfig.logMessage(prAccessor.getString("MESSAGE_CREATION_ERROR"), jmse, SessionConfig.SEVERE);
        }

        JMSException jmse = mapJMSException(ex, msg);

        JMSAsynchronousDeliveryException jadex = new JMSAsynchronousDeliveryException(jmse, null, null);

        m_jconnection.getRejectionProcessor().handleRejection(jadex, msg, false);
    }

    //----------------------------------------------------
    // Exception Mapping.
    //----------------------------------------------------

    final JMSException mapJMSException(Exception excep, Message msg) {
        // Tests run in order and the first match wins; security errors name the destination from
        // the message, or "???" when it is unknown or cannot be read.
        JMSException mappedExcep = null;


        if (excep instanceof EUnauthorizedOverrideDestination) {
            String dest = "???";
            try {
                if (msg != null)
                    dest = msg.getStringProperty("X-HTTP-DestinationURL");
            }
            catch (JMSException e2) {
                if (DEBUG && checkDebugFlags(8192)) {
                    debug("Error maping JMSException: " + excep.toString() + " because Message property access generated: " + e2);
                    e2.printStackTrace();
                    excep.printStackTrace();
                }
            }
            mappedExcep = JMSExceptionUtil.createJMSSecurityException(
                    prAccessor.getString("NOT_AUTH_DEST") + dest, excep);

        }
        else if (excep instanceof EUnauthorizedHttpNode) {
            String dest = "???";
            try {
                if (msg != null)
                    dest = DestUtil.getRoutingName(msg.getJMSDestination());
            }
            catch (JMSException e2) {
                if (DEBUG && checkDebugFlags(8192)) {
                    debug("Error maping JMSException: " + excep.toString() + " because Message property access generated: " + e2);
                    e2.printStackTrace();
                    excep.printStackTrace();
                }
            }
            mappedExcep = JMSExceptionUtil.createJMSSecurityException(
                    prAccessor.getString("NOT_AUTH_HTTP_NODE_URL") + dest, excep);

        }
        else if (excep instanceof ESecurityPolicyViolation) {
            String dest = "???";
            boolean isPublish = true;
            try {
                if (msg != null) {
                    Destination sdest = (Destination)DestinationFactory.createSonicDestination(msg.getJMSDestination());
                    dest = sdest.getDestinationName();
                    // Security violations on queues read NOT_AUTH_SEND, all others
                    // NOT_AUTH_PUBLISH.
                    if (sdest.isQueue()) isPublish = false;
                }
            }
            catch (JMSException e2) {
                if (DEBUG && checkDebugFlags(8192)) {
                    debug("Error maping JMSException: " + excep.toString() + " because Message property access generated: " + e2);
                    e2.printStackTrace();
                    excep.printStackTrace();
                }
            }

            if (isPublish)
                mappedExcep = JMSExceptionUtil.createJMSSecurityException(
                        prAccessor.getString("NOT_AUTH_PUBLISH") + dest, excep);
            else
                mappedExcep = JMSExceptionUtil.createJMSSecurityException(
                        prAccessor.getString("NOT_AUTH_SEND") + dest, excep);

        }
        else if (excep instanceof ESubjectNotSet) {
            mappedExcep = new InvalidDestinationException(excep.getMessage());

        }
        //if connection closed due to transaction timeout then we need to
        //provide better error message than invalid handle.
        else if (excep instanceof EConnectionClosing &&
                wasClosedInternally()) {
            // Closing after the broker's idle-timeout close reads as the transaction timeout with
            // code "-23".
            mappedExcep = JMSExceptionUtil.createJMSException(
                    prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"),
                    "-23", null);
        }
        else if (excep instanceof EFlowControlException) {
            mappedExcep =
                    JMSExceptionUtil.createJMSException(excep.getMessage(), new Integer(-16).toString(),
                            excep);
        }
        else if (excep instanceof EInterrupted) {
            mappedExcep =
                    JMSExceptionUtil.createJMSException(excep.getMessage(), new Integer(-24).toString(),
                            excep);
        }
        else if (excep instanceof EGeneralException) {
            EGeneralException excep2 = (EGeneralException) excep;
            // Known error ids get fixed codes, for example 2501 gives -4000 and 3004 gives -17; id
            // 106 gives -22, or -5 when the connection was dropped.
            switch (excep2.getErrorId()) {
                case 106:
                    //connection closed return error with correct code
                    int errorId = -22;
                    if (m_zconnection.getConnectionDropped() == true)
                        errorId = -5;
                    mappedExcep =
                            JMSExceptionUtil.createJMSException(excep2.getMessage(),
                                    "" + errorId,
                                    excep2);
                    break;

                case 200:
                    mappedExcep =
                            JMSExceptionUtil.createJMSException(excep2.getMessage(), new Integer(-22).toString(),
                                    excep2);
                    break;

                case 202:
                    mappedExcep =
                            JMSExceptionUtil.createJMSException(prAccessor.getString("DELIVERY_TIMEOUT_ON_CLOSE"),
                                    new Integer(-28).toString(),
                                    excep2);
                    break;

                case 2500:
                    mappedExcep =
                            JMSExceptionUtil.createJMSException(excep2.getMessage(), new Integer(-4002).toString(),
                                    excep2);
                    break;

                case 2501:
                    mappedExcep =
                            JMSExceptionUtil.createJMSException(excep2.getMessage(), new Integer(-4000).toString(),
                                    excep2);
                    break;

                case 2505:
                    mappedExcep = new InvalidDestinationException(excep2.getMessage());
                    break;

                case 3004:
                    mappedExcep =
                            JMSExceptionUtil.createJMSException(excep2.getMessage(), new Integer(-17).toString(),
                                    excep2);
                    break;

                case 3005:
                    mappedExcep = new InvalidDestinationException(excep2.getMessage());
                    break;

                default:
                    mappedExcep = JMSExceptionUtil.createJMSException((EGeneralException) excep);
            }
        }
        else {
            mappedExcep = JMSExceptionUtil.createJMSException(excep);
        }

        return mappedExcep;
    }

    /**
     * Sends a batched message(s) to a given destination.
     */

    public void sendBatch() throws JMSException, EFlowControlException {
        // Publishes each destination's batched envelope synchronously, in HashMap order, with the
        // current transaction-manager flag; the batch state is reset only after every envelope is
        // published, so a failure leaves the table as it was.
        try {
            if (m_batchCount > 0) {
                Iterator i = m_batchTable.values().iterator();
                while (i.hasNext()) {
                    progress.message.zclient.Envelope envToSend = (progress.message.zclient.Envelope) i.next();
                    getAckSession().publish(envToSend, -1, false, getAckSession().isTxnMgrUsed());
                    if (CALLBACK) {
                        callback("Batch Sent", 0,
                                new Object[]{envToSend.getMgram().getSubject().getSubjectString()});
                    }
                }
                m_batchTable.clear();
                m_batchSize = 0;
                m_batchCount = 0;
                m_batchTableHasMultiTopic = false;
            }
        }
        catch (EConnectionClosing ecg) {
            if (wasClosedInternally())
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"),
                        "-23", null);
            throw mapJMSException(ecg, null);
        }
        catch (ENetworkFailure enf) {
            throw mapJMSException(enf, null);
        }
        catch (ETransactionFailure tfe) {
            throw JMSExceptionUtil.createJMSException(tfe);
        }
        catch (ESecurityPolicyViolation samv) {
            throw JMSExceptionUtil.createJMSSecurityException(samv);
        }
        catch (EFlowControlException ex) {
            // Flow control is rethrown unwrapped so callers decide: commit rolls back, other
            // callers wrap it with code -16.
            throw ex;
        }
        catch (EGeneralException esrv) {
            throw mapJMSException(esrv, null);
        }
    }

    public boolean rollbackBatch() throws JMSException {
        // In a global transaction the batched sends belong to it, so they are published before
        // anything local is discarded.
        if (isAssociatedToGT()) {
            sendJSessionBatchedMsgs();
        }
        // Unsent batched messages are dropped; if no transaction manager is in use, true tells
        // rollback there is nothing at the broker to roll back.
        if (isTxnBatchable()) {
            if (m_batchCount > 0) {
                m_batchTable.clear();
                m_batchSize = 0;
                m_batchCount = 0;
                m_batchTableHasMultiTopic = false;
            }
            if (!getAckSession().isTxnMgrUsed()) {
                return true;
            }
        }
        // Otherwise pending batched acks are dropped and false makes the caller roll back at the
        // broker.
        getAckSession().discardBatchedAcks();
        return false;
    }

    public final boolean isTxnBatchable() {
        return (m_txnBatchSize > 0);
    }

    protected void sendBatchedCCAcks() throws JMSException {
        // Only sessions that ever received a message from a connection consumer flush acks on the
        // ack session.
        if (m_lastcc != null) {
            try {
                getAckSession().sendBatchedAcks(m_ackMode == DUPS_OK_ACKNOWLEDGE);
            }
            catch (EGeneralException ex) {
                throw JMSExceptionUtil.createJMSException(ex);
            }
        }
    }

    /**
     * Flushes connection-consumer acks first, then each consumer and durable subscriber over
     * clones; DUPS_OK sessions pass true.
     */
    void sendBatchedAcks() throws JMSException {
        sendBatchedCCAcks();

        for (Enumeration en = ((Vector) m_consumers.clone()).elements();
             en.hasMoreElements(); ) {
            ((MessageConsumer) en.nextElement()).sendBatch(m_ackMode == DUPS_OK_ACKNOWLEDGE);
        }

        for (Enumeration en = ((Hashtable) m_durableSubscribers.clone()).elements();
             en.hasMoreElements(); ) {
            ((DurableSubscriber) en.nextElement()).sendBatch(m_ackMode == DUPS_OK_ACKNOWLEDGE);
        }
    }

    /**
     * Enable/disable batched outgoing acknowledgements
     */

    public void setAckBatchingEnabled(boolean enable)
            throws javax.jms.IllegalStateException, JMSException {
        // Only transacted sessions may change the setting, and only while open.
        if (m_transacted == false) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
        }
        if (isClosing()) {
            throw getJMSObjectClosedException();
        }

        m_AckListEnabled = enable;
    }

    boolean getAckListEnabled() {
        return m_AckListEnabled;
    }

    final void addConsumer(MessageConsumer mcons) {
        m_consumers.addElement(mcons);
    }

    final void removeConsumer(MessageConsumer mcons) {
        m_consumers.removeElement(mcons);
    }

    final void addProducer(MessageProducer mprod) {
        m_producers.addElement(mprod);
    }

    final void removeProducer(MessageProducer mprod) {
        m_producers.removeElement(mprod);
    }

    final void addBrowser(QueueBrowser browser) {
        m_browsers.addElement(browser);
    }

    final void removeBrowser(QueueBrowser browser) {
        m_browsers.removeElement(browser);
    }


    //---------------------------------------------------------------------
    // Public methods to implement the JMS javax.jms.Session interface.
    //---------------------------------------------------------------------

    /**
     * Create a queue browser.
     */
    public final javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue)
            throws JMSException {
        // Browsers come only from queue-capable sessions, and the connection's persistence check
        // must pass.
        if (this instanceof TopicSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot create QueueBrowser from a TopicSession");
        if (isClosing())
            throw getJMSObjectClosedException();

        m_jconnection.checkPersistence("createBrowser");
        return new QueueBrowser(this, queue);
    }

    /**
     * Create a queue browser with a message selector.
     */
    public final javax.jms.QueueBrowser createBrowser(
            javax.jms.Queue queue, String selector)
            throws JMSException {
        if (this instanceof TopicSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot create QueueBrowser from a TopicSession");
        if (isClosing())
            throw getJMSObjectClosedException();
        m_jconnection.checkPersistence("createBrowser");
        return new QueueBrowser(this, queue, selector);
    }

    /**
     * Create a MessageConsumer for a Topic or Queue.
     */
    public final javax.jms.MessageConsumer createConsumer(
            javax.jms.Destination dest)
            throws JMSException {
        MessageConsumer ret = null;
        if (isClosing())
            throw getJMSObjectClosedException();
        m_jconnection.checkPersistence("createConsumer");

        // Rejects a null destination and validates it for consumption before the type is chosen.
        Destination sdest = validateConsumerDestination(dest);

        // Without a selector a topic subscriber is created with noLocal false.
        if (sdest.isQueue())
            ret = new QueueReceiver(this, (javax.jms.Queue) dest);
        else if (sdest.isTopic())
            ret = new TopicSubscriber(this, (javax.jms.Topic) dest);

        return ret; // If the destination is neither Queue nor Topic, the ret value will be null.
    }

    /**
     * Create a MessageConsumer for a Topic or Queue with a message selector.
     */
    public final javax.jms.MessageConsumer createConsumer(
            javax.jms.Destination dest, String selector)
            throws JMSException {
        MessageConsumer ret = null;
        if (isClosing())
            throw getJMSObjectClosedException();
        m_jconnection.checkPersistence("createConsumer");

        Destination sdest = validateConsumerDestination(dest);

        if (sdest.isQueue())
            ret = new QueueReceiver(this, (javax.jms.Queue) dest, selector);
        else if (sdest.isTopic())
            ret = new TopicSubscriber(this, (javax.jms.Topic) dest, 
                    selector, false);

        return ret; // If the destination is neither Queue nor Topic, the ret value will be null.
    }

    /* PROGRESS EXTENSIONS */

    /**
     * Used by Session to create a MessageConsumer for a Topic or Queue with
     * a message selector and external message handler.
     * Note: this is a proprietary interface.
     *
     * @param dest     The Destination object for this Consumer.
     * @param selector A String containing the Selector.
     * @param ihndlr   The external message handler that will process deliveries.
     */
    public MessageConsumer createConsumer(
            javax.jms.Destination dest, String selector, IMessageHandler ihndlr)
            throws JMSException {
        MessageConsumer ret = null;
        if (isClosing())
            throw getJMSObjectClosedException();
        m_jconnection.checkPersistence("createConsumer");

        Destination sdest = validateConsumerDestination(dest);

        // The external handler variant also hands the connection to the consumer so deliveries go
        // to ihndlr.
        if (sdest.isQueue())
            ret = new QueueReceiver(m_jconnection, this, (javax.jms.Queue) dest, selector, ihndlr);
        else if (sdest.isTopic())
            ret = new TopicSubscriber(m_jconnection, this, (javax.jms.Topic) dest, selector, ihndlr);

        return ret; // If the destination is neither Queue nor Topic, the ret value will be null.
    }


    /**
     * Create a MessageProducer for a Topic or Queue.
     */
    public javax.jms.MessageProducer createProducer(
            javax.jms.Destination dest)
            throws JMSException {
        javax.jms.MessageProducer ret = null;
        if (isClosing())
            throw getJMSObjectClosedException();

        // The producer type follows the destination's interfaces without validation; a null
        // destination falls through to a plain MessageProducer.
        if (dest instanceof javax.jms.Queue)
            ret = new QueueSender(this, (javax.jms.Queue) dest);
        else if (dest instanceof javax.jms.Topic)
            ret = new TopicPublisher(this, (javax.jms.Topic) dest);
        else
            ret = new MessageProducer(this, dest);

        // Sessions of connections defaulting to persistent delivery give every new producer
        // PERSISTENT mode.
        if (isDefaultToPersistentDelivery())
            ret.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);

        return ret;
    }

    /**
     * Create a MessageConsumer for a Topic or Queue with a message selector
     * and a no local flag.
     */
    public final javax.jms.MessageConsumer createConsumer(
            javax.jms.Destination dest, String selector, boolean nolocalFlag)
            throws JMSException {
        MessageConsumer ret = null;
        if (isClosing())
            throw getJMSObjectClosedException();
        m_jconnection.checkPersistence("createConsumer");

        Destination sdest = validateConsumerDestination(dest);

        // The noLocal flag applies only to topics; queue receivers are created without it.
        if (sdest.isQueue())
            ret = new QueueReceiver(this, (javax.jms.Queue) dest, selector);
        else if (sdest.isTopic())
            ret = new TopicSubscriber(this, (javax.jms.Topic) dest, 
                    selector, nolocalFlag);

        return ret; // If the destination is neither Queue nor Topic, the ret value will be null.
    }

    /**
     * Create an anonymous, non-routable Topic.
     */
    public final javax.jms.TemporaryTopic createTemporaryTopic()
            throws JMSException {
        if (this instanceof QueueSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot create TemporaryTopic from a QueueSession");
        if (isClosing())
            throw getJMSObjectClosedException();
        m_jconnection.checkPersistence("createTemporaryTopic");
        return new TemporaryTopic(this);
    }

    /**
     * Create or look up the name of a Topic based on the subject
     * name provided.
     */
    public final javax.jms.Topic createTopic(String topicName)
            throws JMSException {
        if (this instanceof QueueSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot create Topic from a QueueSession");
        if (isClosing())
            throw getJMSObjectClosedException();
        return DestinationFactory.createTopic(topicName);
    }

    /**
     * Create or look up the name of a Queue based on the subject
     * name provided.
     */
    public final javax.jms.Queue createQueue(String queueName)
            throws JMSException {
        if (this instanceof TopicSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot create Queue from a TopicSession");
        if (isClosing())
            throw getJMSObjectClosedException();
        return DestinationFactory.createQueue(queueName);
    }

    /**
     * Create or look up the name of a MultiTopic.
     */
    public final progress.message.jclient.MultiTopic createMultiTopic()
            throws JMSException {
        if (this instanceof QueueSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot create MultiTopic from a QueueSession");
        if (isClosing())
            throw getJMSObjectClosedException();
        return DestinationFactory.createMultiTopic();
    }

    /**
     * Create an anonymous, non-routable Queue.
     * This temp queue can be filled only by this session
     * and can be read only by this or a child session
     */
    public final javax.jms.TemporaryQueue createTemporaryQueue()
            throws JMSException {
        if (this instanceof TopicSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot create TemporaryQueue from a TopicSession");
        if (isClosing())
            throw getJMSObjectClosedException();
        m_jconnection.checkPersistence("createTemporaryQueue");

        long connID;
        try {
            connID = m_jconnection.getNewConnectionID(); // a fresh id: each temporary queue has its own name
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
        long brokerID = m_jconnection.getBrokerID();
        String nodeName = m_jconnection.getRoutingNodeName();
        // The name joins the connection id, broker id and routing node name with no separator; for
        // example id 12, broker 3 and node "n" give "123n".
        String queueName = "" + connID + brokerID + nodeName;
        return new TemporaryQueue(this, true, queueName);
    }

    /**
     * Create an anonumous Queue.
     * This temp queue can be filled and read by this and any other session on the
     * same connection.
     */
    public final javax.jms.TemporaryQueue createGlobalTemporaryQueue(String queueName)
            throws JMSException {
        if (isClosing())
            throw getJMSObjectClosedException();
        m_jconnection.checkPersistence("createGlobalTemporaryQueue");

        // Unlike createTemporaryQueue there is no session-type check, and the caller picks the
        // name.
        return new TemporaryQueue(this, true, queueName);
    }

    /**
     * Keep track of the durable subscribers that are using this Session.
     * If a subscriber was able to be created, then make note of it.
     */
    final void addDurableSubscriber(
            String name, DurableSubscriber subscriber)
            throws JMSException {
        // Registering a subscriber under a name already in use replaces the old one and
        // unsubscribes it.
        DurableSubscriber old =
                (DurableSubscriber) m_durableSubscribers.put(name, subscriber);
        if (old != null) {
            unsubscribe(old);
        }
    }

    final void removeDurableSubscriber(String name) {
        m_durableSubscribers.remove(name);
    }

    private final void unsubscribe(DurableSubscriber subscriber)
            throws JMSException {
        // Lower-level failures from the subscriber's unsubscribe are rethrown as JMSException.
        try {
            subscriber.unsubscribe();
        }
        catch (ENotConnected enc) {
            throw JMSExceptionUtil.createJMSException(enc);
        }
        catch (ENetworkFailure endpe) {
            throw JMSExceptionUtil.createJMSException(endpe);
        }
        catch (ESecurityPolicyViolation spve) {
            throw JMSExceptionUtil.createJMSException(spve);
        }
        catch (EGeneralException esrv) {
            throw JMSExceptionUtil.createJMSException(esrv);
        }
    }


    /**
     * Create sap for flushing long running acks list if needed
     */
    final void startSAP() {
        // Creates the acknowledge queue and its daemon processor once; later calls leave both as
        // they are.
        if (m_acknowledgeQueue == null) {
            m_acknowledgeQueue = new SessionAcknowledgeQueue(this);
        }
        if (m_sap == null) {
            m_sap = new SessionAcknowledgeProcessor(this);
            m_sap.setDaemon(true);
            m_sap.start();
        }
    }

    final SessionAcknowledgeQueue getAcknowledgeQueue() {
        return m_acknowledgeQueue;
    }

    /**
     * Remove an existing durable subscription.
     */
    public final void unsubscribe(String name)
            throws JMSException {

        if (this instanceof QueueSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot unsubscribe a DurableSubscriber from a QueueSession");
        if (isClosing())
            throw getJMSObjectClosedException();

        progress.message.zclient.Connection conn = null;

        try {

            // Brokers from session version 28 remove the subscription directly; older ones need
            // temporary connections that look it up.
            int brokerSessionVer = m_zconnection.getBrokerSessionVer();
            if (brokerSessionVer >= 28) {
                m_zconnection.getInternalSession()
                        .unsubscribeDurable(name, m_clientId);
            }
            else {
                // unable to use new operation, fall back to original method
                String appid = SessionConfig.createDurableAppid(m_clientId, name, false);
                // A temporary connection is opened under the subscription's application id, built
                // by createDurableAppid with false as third argument.
                conn = new progress.message.zclient.Connection(appid,
                        null, new DummyHandler(this));
                long baseSessionId = m_zconnection.getClientId();
                conn.connect(m_jconnection.m_zconnection, baseSessionId);
                Subscription[] sublist = conn.getBrokerSubscriptions();
                // Exactly one subscription is cancelled; several leave everything in place without
                // error.
                if (sublist.length == 1)
                    sublist[0].cancel();
                conn.disconnect(false);

                // If the first id found nothing, the same lookup is repeated with true as
                // createDurableAppid's third argument; finding nothing there too means the
                // subscription does not exist.
                if (sublist.length == 0) {
                    appid = SessionConfig.createDurableAppid(m_clientId, name, true);
                    conn = new progress.message.zclient.Connection(appid,
                            null, new DummyHandler(this));
                    long baseSessionId2 = m_zconnection.getClientId();
                    conn.connect(m_jconnection.m_zconnection, baseSessionId2);
                    Subscription[] sublist2 = conn.getBrokerSubscriptions();
                    if (sublist2.length == 1)
                        sublist2[0].cancel();
                    conn.disconnect(false);
                    if (sublist2.length == 0)
                        throw new EClientNotRegistered();
                }
            }
        }
        catch (EClientNotRegistered enr) {
            // Each failure cleans up whichever temporary connection was opened last; a missing
            // subscription becomes InvalidDestinationException.
            if (conn != null)
                conn.cleanUp();
            throw new InvalidDestinationException(
                    prAccessor.getString("DUR_SUB_DOES_NOT_EXIST"));
        }
        catch (EUserAlreadyConnected euac) {
            if (conn != null)
                conn.cleanUp();
            throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString("DUR_SUB_ALREADY_ACTIVE"), euac);
        }
        catch (EInvalidApplicationId eia) {
            if (conn != null)
                conn.cleanUp();
            throw JMSExceptionUtil.createJMSException(eia);
        }
        catch (EDefaultHandlerNotSet edns) {
            if (conn != null)
                conn.cleanUp();
            throw JMSExceptionUtil.createJMSException(edns);
        }
        catch (EInvalidUserId eiu) {
            if (conn != null)
                conn.cleanUp();
            throw JMSExceptionUtil.createJMSException(eiu);
        }
        catch (ENoSubscribersFound enf) {
            if (conn != null)
                conn.cleanUp();
            throw JMSExceptionUtil.createJMSException(enf);
        }
        catch (EGeneralException esrv) {
            if (conn != null)
                conn.cleanUp();
            throw JMSExceptionUtil.createJMSException(esrv);
        }
    }


    /**
     * Create a durable subscriber on a Topic.
     */
    public final javax.jms.TopicSubscriber createDurableSubscriber(
            javax.jms.Topic topic, String name)
            throws JMSException {
        if (this instanceof QueueSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot create DurableSubscriber from a QueueSession");
        if (isClosing())
            throw getJMSObjectClosedException();

        // A null topic is refused here before the persistence check.
        if (topic == null) {
            throw new InvalidDestinationException(
                    prAccessor.getString("DEST_T_NULL"));
        }

        m_jconnection.checkPersistence("createDurableSubscriber");
        DurableSubscriber ret = new DurableSubscriber(
                m_jconnection, this, name, topic);

        return ret;
    }

    /**
     * Create a durable subscriber on a Topic with a wait timeout.
     */
    public final javax.jms.TopicSubscriber createDurableSubscriber(
            javax.jms.Topic topic, String name, long waitTimeout)
            throws JMSException {
        if (this instanceof QueueSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot create DurableSubscriber from a QueueSession");
        if (isClosing())
            throw getJMSObjectClosedException();

        m_jconnection.checkPersistence("createDurableSubscriber");

        DurableSubscriber ret = new DurableSubscriber(
                m_jconnection, this, name, topic, waitTimeout);
        return ret;
    }

    /**
     * Create a durable subscriber on a Topic with a message selector and
     * a no local flag.
     */
    public final javax.jms.TopicSubscriber createDurableSubscriber(
            javax.jms.Topic topic, String name, String selector, boolean nolocalFlag)
            throws JMSException {
        if (this instanceof QueueSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot create DurableSubscriber from a QueueSession");
        if (isClosing())
            throw getJMSObjectClosedException();

        m_jconnection.checkPersistence("createDurableSubscriber");
        DurableSubscriber ret = new DurableSubscriber(
                m_jconnection, this, name, topic, selector, nolocalFlag);
        return ret;
    }

    /**
     * Create a durable subscriber on a Topic with a message selector,
     * no local flag and wait timeout
     */
    public final javax.jms.TopicSubscriber createDurableSubscriber(
            javax.jms.Topic topic, String name, String selector, boolean nolocalFlag, long waitTimeout)
            throws JMSException {
        if (this instanceof QueueSession)
            throw new javax.jms.IllegalStateException(
                    "Cannot create DurableSubscriber from a QueueSession");
        if (isClosing())
            throw getJMSObjectClosedException();

        m_jconnection.checkPersistence("createDurableSubscriber");
        DurableSubscriber ret = new DurableSubscriber(
                m_jconnection, this, name, topic, selector, nolocalFlag, waitTimeout);
        return ret;
    }


    public void setFlowControlDisabled(boolean disableFlowCntl) {
        m_zconnection.setFlowControlDisabled(disableFlowCntl);
    }

    public boolean isFlowControlDisabled() {
        return m_zconnection.isFlowControlDisabled();
    }

    /**
     * After this call the session value wins over the connection default.
     */
    public final void setDurableMessageOrder(boolean order) {
        m_sessionDurableMessageOrder = order;
        m_useDurableMessageOrderSetting = true;
    }

    public final boolean getDurableMessageOrder() {
        if (m_useDurableMessageOrderSetting) {
            return m_sessionDurableMessageOrder;
        }
        else {
            return m_jconnection.isDurableMessageOrderEnabled();
        }
    }

    public final boolean useTopicSessionDurableMessageOrder() {
        return m_useDurableMessageOrderSetting;
    }

    public void setFlowToDisk(int flowToDisk) {
        // Values above 2 are ignored; values of 2 or below, negatives included, are stored.
        if (flowToDisk <= 2) {
            m_flowToDisk = flowToDisk;
        }
    }

    public void setSplitMultiTopicDelivery(boolean flag) {
        m_splitMultiTopicDelivery = flag;
    }

    public boolean getSplitMultiTopicDelivery() {
        return m_splitMultiTopicDelivery;
    }

    //
    // getter for delivery mode
    //
    final int getAsyncDeliveryMode() {
        return m_asyncDeliveryMode;
    }

    //
    // getter for doubt window
    //
    final int getDeliveryDoubtWindow() {
        return m_deliveryDoubtWindow;
    }

    //
    // getter for delivery wait timeout
    //
    final long getDeliveryCloseTimeout() {
        return m_deliveryCloseTimeout;
    }

    public int getFlowToDisk() {
        return m_flowToDisk;
    }

    //
    // Helper to validate as to whether a temp destination can be deleted
    //
    protected void assertTempDestIsDeletable(javax.jms.Destination dest)
            throws JMSException {
        // Refuses deletion while an open consumer, durable subscriber or browser of this session
        // uses the destination; a null destination or a closing session skips the check.
        String destName = null;
        if (dest == null || isClosing()) {
            return;
        }
        else if (dest instanceof javax.jms.Queue) {
            destName = ((javax.jms.Queue) dest).getQueueName();
        }
        else {
            destName = ((javax.jms.Topic) dest).getTopicName();
        }

        for (Enumeration en = ((Vector) m_consumers.clone()).elements(); en.hasMoreElements(); ) {
            MessageConsumer cons = (MessageConsumer) en.nextElement();
            if (cons.isClosing()) {
                continue; //closing
            }
            // Queue receivers match by queue name; a receiver that reports itself closed is
            // skipped.
            if (cons instanceof QueueReceiver) {
                try {
                    javax.jms.Queue queue = ((QueueReceiver) cons).getQueue();
                    if (destName.equals(queue.getQueueName()) == true) {
                        throw new JMSException("A MessageConsumer is still active for " + destName);
                    }
                }
                catch (javax.jms.IllegalStateException closedix) {
                    // receiver already closed
                }
                continue;
            }
            if (cons instanceof TopicSubscriber) {
                Destination sdest = (Destination)DestinationFactory.createSonicDestination
                        (((TopicSubscriber) cons).getTopic());
                // Topic consumers match when a multi-destination contains dest or when the
                // destination name equals destName.
                if((sdest.isMultiDestination() && 
                    ((MultiDestination)sdest).contains(dest)) ||
                    destName.equals(sdest.getDestinationName()) == true ) {                    
                    throw new JMSException("A MessageConsumer is still active for " + destName);
                }                
            }            
        }

        for (Enumeration en = ((Hashtable) m_durableSubscribers.clone()).elements(); en.hasMoreElements(); ) {
            DurableSubscriber ds = (DurableSubscriber) en.nextElement();
            if (ds.isClosing()) {
                continue; //closing
            }
            Destination sdest = (Destination)DestinationFactory.createSonicDestination(ds.getTopic());
            if((sdest.isMultiDestination() && 
                ((MultiDestination)sdest).contains(dest)) ||
                destName.equals(sdest.getDestinationName()) == true) {            
                throw new JMSException("A DurableSubscriber is still active for " + destName);
            }
        }

        // Browsers match by queue name only.
        for (Enumeration en = ((Vector) m_browsers.clone()).elements(); en.hasMoreElements(); ) {
            QueueBrowser browser = (QueueBrowser) en.nextElement();
            if (browser.isClosing()) {
                continue; //closing
            }
            if (destName.equals(browser.getQueue().getQueueName())) {
                throw new JMSException("A QueueBrowser is still active for " + destName);
            }
        }
    }

    private final Destination validateConsumerDestination(javax.jms.Destination dest)
            throws JMSException {

        if (dest == null) {
            throw new InvalidDestinationException(
                    prAccessor.getString("DEST_NULL"));
        }

        // Converts to the internal destination type and checks it against the connection before
        // returning it.
        Destination sdest = (Destination)DestinationFactory.createSonicDestination(dest);
        sdest.validateForConsume(m_jconnection);
        return sdest;
    }

    Message getNextMessage(MessageConsumer cons) throws JMSException {
        Message msg = null;
        Message mq_msg = null;

        // Takes messages until checkUndeliverable returns one to deliver; each rejected one makes
        // a queue receiver ask for another. The result is null when the queue runs dry or the
        // consumer or session is closing.
        while ((msg = cons.getReceivedMessagesQueue().nextMessageIfAny()) != null) {
            mq_msg = cons.checkUndeliverable(msg);
            if (mq_msg != null) {
                return mq_msg;
            }
            synchronized (m_closeSyncObject) {
                if (cons.isClosing()) {
                    return null;
                }
                if (!isClosing()) {
                    if (cons instanceof QueueReceiver) {
                        try {
                            ((QueueReceiver) cons).makeGetRequest();
                        }
                        catch (EGeneralException ex) {
                            ex.printStackTrace();
                        }
                    }
                    continue;
                }
                else {
                    return null;
                }
            }
        } // while
        return msg;
    }

    private void handleJMSExceptionOnDelivery(JMSException e, boolean ccDeliveryMode) {
        // Errors are reported to the connection, except while the delivery thread is stopped: then
        // interruptions, and network failures outside connection-consumer mode, are dropped.
        boolean notifyException = true;
        // if session is closing hide the exceptions
        if (m_thread.isStopped()) {
            Exception linked = e.getLinkedException();
            if (!ccDeliveryMode && linked != null && linked instanceof ENetworkFailure) {
                notifyException = false; // a dead transport on a close is not noteworthy
            }
            if (linked != null && linked instanceof EInterrupted) {
                notifyException = false; // an interrupted exception when closing is also not noteworthy
            }
        }
        if (notifyException) {
            m_jconnection.onException(e);
        }
    }
}
