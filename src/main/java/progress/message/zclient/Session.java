package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EChannelTransactionFailure;
import progress.message.client.EClientNotRegistered;
import progress.message.client.EEmptyEnvelope;
import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.EMessageTypeMismatch;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotImplemented;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionAlreadyPrepared;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUsage;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.LongHashTable;
import progress.message.util.WrappedDataOutputStream;
import progress.message.xa.XidImpl;
import progress.message.zclient.xonce.AAFJobResolver;
import progress.message.zclient.xonce.UndelJobResolver;

/** Session encapsulates messaging, acknowlegdement and transaction management */

public class Session 
{
  /**
   * Transaction states. LOCAL and LOCAL_PREPARED exist only on the client; the first ack, publish
   * or solicitation in LOCAL begins a broker transaction and moves to AGENT. The prepared states
   * refuse further acks and publishes.
   */
  private static final short NO_TXN = 0;
  private static final short LOCAL = 1;
  private static final short AGENT = 2;
  private static final short LOCAL_PREPARED = 3;
  private static final short PREPARED = 4;

  /**
   * Parent connection.
   */
  protected Connection m_parent;
  
  private short m_txnstate;

  /**
   * Current broker transaction id. -1 means none is registered with the connection.
   */
  private int m_tid;
  /**
   * Solicitations made in the current transaction, cancelled on rollback.
   */
  private Vector m_txnSols;
  /**
   * Envelopes acked in the current transaction. m_txnClients holds each ack's tag as a Long at the
   * same index.
   */
  private FastVector m_txnAcks;
  private FastVector m_txnClients;
  private boolean m_xaTxn = false;
  /**
   * Batched acks keyed by tag; each value is an EnvelopeAckList.
   */
  private LongHashTable m_envelopeAckTable = new LongHashTable();
  private boolean m_isTxnMgrUsed = false;
  /**
   * Tracking numbers of transacted messages awaiting a storage ack under fault tolerance, in
   * enqueue order. Null until first use.
   */
  private ArrayList m_txnMsgsPendingStorageAck;
  private PrioQueueLimiter m_txnMsgsLimiter = null;
  private boolean m_isClosing = false;

  /**
   * @param parent Connection
   * @exception EGeneralException thrown by reason code
   */
  public Session(Connection parent) throws EGeneralException, EParameterIsNull, EUnusableConnection
  {
    // Validation happens before registering, so a failing constructor leaves nothing registered
    // with the connection.
    if (parent == null)
      throw new EParameterIsNull("parent");

    if (parent.unusable())
      throw new EUnusableConnection();

    m_parent = parent;

    m_txnstate = NO_TXN;
    m_txnSols = new Vector();
    m_txnAcks = new FastVector();
    m_txnClients = new FastVector();

    parent.addSession(this);
  }

  private int m_minTxnEnqueuePriority = 0;
  /**
   * ttl values: SYNC (-1) waits until done; ASYNC (0) sends without waiting.
   */
  public static final int ASYNC = 0;
  public static final int SYNC = -1;

  /**
   * Updates the minimum and wakes any thread waiting on the pending list's monitor. The pending
   * list must already exist.
   */
  void setMinTxnEnqueuePriority(int minTxnPriority)
  {
    synchronized (m_txnMsgsPendingStorageAck)
    {
      m_minTxnEnqueuePriority = minTxnPriority;
      m_txnMsgsPendingStorageAck.notifyAll();
    }
  }

    /** Creates a new <code>Session</code> that uses a global (XA) transaction
     * if the <code>xaTxn</code> parameter is true.
     *
     * @param parent Connection
     * @param xaTxn true for a global (XA) transaction
     * @exception EGeneralException thrown by reason code
     */
    public Session(Connection parent, boolean xaTxn) throws EGeneralException, EParameterIsNull, EUnusableConnection
    {
      this(parent);
      this.m_xaTxn = xaTxn;
    }

    /**
     * Creates a new global-transaction <code>Session</code> that is initially
     * in the prepared state with a known transaction tid value.
     *
     * @param parent Connection
     * @param tid tid to use
     * @exception EGeneralException thrown by reason code
     */
    public Session(Connection parent, int tid) throws EGeneralException, EParameterIsNull, EUnusableConnection
    {
      // An XA session that starts out already PREPARED.
      this(parent,true);

      this.m_tid = tid;
      m_txnstate = PREPARED;

      // A tid of -1 means no tid is registered; close and setNextTx skip removal for -1.
      if (tid != -1)
      parent.addSessionTid(this,tid);
    }

    /**
     * Tests if a session  has a global transaction.
     * @return true if a session has global transaction.
     */
    public boolean isXATxn()
    {
        return this.m_xaTxn;
    }

  /** Close this session and remove it from the session table */

  public void close()
  {
    // Removes the session from the connection's session and tid tables; the closing flag is set
    // afterwards.
    m_parent.removeSession(this);
    if (m_tid != -1)
      m_parent.removeSessionTid(m_tid);
    
    m_isClosing = true;
  }
  
  public boolean isClosing()
  {
    return m_isClosing;
  }

  /** Return the parent connection */

  public Connection getConnection() {
    return m_parent;
  }

  /** Publish a message */

  public void publish(IMessage message)
    throws EParameterIsNull, ESubjectNotSet, ENetworkFailure,
           ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
        // SYNC makes the publish guaranteed and blocks until it completes.
        publish(message, SYNC, false);
    }

  /** Publish a message */

  public void publish(Envelope envelope)
    throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet,
           ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
           EGeneralException
    {
        publish(envelope, SYNC, false);
    }

    /** Send a request message and block for a reply.
     * @param requestMessage the request message
     * @return IMessage the reply
     * @exception ESubjectNotSet the request has no subject
     * @exception ENoSubscribersFound the request has no subscribers
     * @exception ENetworkFailure the relationship between the publisher and subscriber is lost
     * @exception ESecurityPolicyViolation the operation is not permitted by this security policy
     * @exception EMessageTypeMismatch the messageType is out of range
     * @exception EGeneralException EUCGeneralException or cause
     */

    public Message request(IMessage requestMessage)
        throws ESubjectNotSet, ENoSubscribersFound,
          ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        return request(requestMessage,(IJobResolver)null);
    }

    /** Allows a JobResolver to be specified for the request.
     */

    private final Message request(IMessage requestMessage, IJobResolver resolver)
        throws ESubjectNotSet, ENoSubscribersFound,
          ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        return request(requestMessage, SYNC, resolver);
    }

    /** Send a request message and block for a reply, which is returned in an Envelope. */
    public Envelope requestEnvelope(IMessage requestMessage)
      throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
      return requestEnvelope(requestMessage, (IJobResolver)null);
    }

    /** Allows a JobResolver to be specified for the request.
     */

    private Envelope requestEnvelope(IMessage requestMessage, IJobResolver resolver)
      throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
      return requestEnvelope(requestMessage, SYNC, resolver);
    }

    /** Send a request message and block for a reply.
     * @param requestEnvelope the request envelope
     * @return IMessage the reply
     * @exception ESubjectNotSet the request has no subject
     * @exception ENoSubscribersFound the request has no subscribers
     * @exception ENetworkFailure the relationship between the publisher and subscriber is lost
     * @exception ESecurityPolicyViolation the operation is not permitted by this security policy
     * @exception EMessageTypeMismatch the messageType is out of range
     * @exception EGeneralException EUCGeneralException or cause
     */

    public Message request(Envelope requestEnvelope)
        throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound,
          ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        return request(requestEnvelope, (IJobResolver)null);
    }

    /** Allows a JobResolver to be specified for the request.
     */

    private final Message request(Envelope requestEnvelope, IJobResolver resolver)
        throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound,
          ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        return request(requestEnvelope, SYNC, resolver);
    }

    /**
     * Send an message and register for response messages.
     * @param initialMessage the initial send
     * @param mh callback handler for the response message
     * @return Solicitation description of the solicitation
     * @exception ESubjectNotSet the request has no subject
     * @exception ENoSubscribersFound the request has no subscribers
     * @exception ENetworkFailure the relationship between the publisher and subscriber is lost
     * @exception ESecurityPolicyViolation the operation is not permitted by this security policy
     * @exception EGeneralException EUCGeneralException or cause
     */

    public Solicitation solicit(IMessage initialMessage, MessageHandler mh)
        throws ESubjectNotSet, ENoSubscribersFound,
          ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
        if (m_parent.hierarchicallyConnected() == false)
            throw new ENotConnected();

        if (!initialMessage.isSubjectSet())
            throw new ESubjectNotSet();

        Envelope requestEnvelope = buildDefaultEnvelope(initialMessage);

        // Blocks until the guaranteed publish of the solicitation completes.
        return solicitInternal(requestEnvelope, mh, SYNC);
    }

    /** Reply to a request using an Envelope for the actual reply.*/

    public void reply(IMessage responseMessage, Envelope requestEnvelope)
      throws EParameterIsNull, EEnvelopeIsNotRequest,
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
      if (m_parent.hierarchicallyConnected() == false)
        throw new ENotConnected();

        if (!requestEnvelope.isRequest())
            throw new EEnvelopeIsNotRequest();

      if (responseMessage == null)
        throw new EParameterIsNull("reply.responseMessage");

        // The reply starts from a copy of the request's label, so it uses the request's delivery
        // settings.
        replyInternal(new Envelope(responseMessage, (Label)requestEnvelope.getLabel().clone()), requestEnvelope, SYNC, false);
    }

    /** A variation of reply for the case where the client has constructed the reply envelope.
     * It makes a copy of the reply envelope and publishes it. */

    public void reply(Envelope responseEnvelope, Envelope requestEnvelope)
      throws EEmptyEnvelope, EEnvelopeIsNotRequest, ENetworkFailure,
             ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
      if (m_parent.hierarchicallyConnected() == false)
        throw new ENotConnected();

      if (responseEnvelope.getMessage() == null)
        throw new EEmptyEnvelope();

      // The timestamp goes on the caller's envelope. The clone gets its own label copy below.
      responseEnvelope.setTimestamp(System.currentTimeMillis());

      Envelope responseClone = (Envelope)responseEnvelope.clone();

      if (responseEnvelope.getLabel() != null)
        responseClone.setLabel((Label)responseEnvelope.getLabel().clone());

      replyInternal(responseClone, requestEnvelope, SYNC, false);
    }

    /**
      * Subscribe to messages on a subject in the Broker's subject namespace.
      * @param subject the subject on which to listen for messages
      * @return A subscription to handle delivered messages
      * @exception EInvalidSubjectSyntax the subject is poorly formed
      * @exception ENetworkFailure the relationship between the publisher and subscriber is lost
      * @exception ESecurityPolicyViolation the operation is not permitted by this security policy
      * @exception EGeneralException EUCGeneralException or cause
      */

    public Subscription subscribe(String subject)
      throws EInvalidSubjectSyntax, ENetworkFailure,
             ESecurityPolicyViolation, EGeneralException
    {
        return subscribe(subject, null, false, 0);
    }

  /**
    * Subscribe to messages on a subject in the Broker's subject namespace using
    * a SQL-92 message selector.
    * @param subject the subject on which to listen for messages
    * @param selector a Where clause in SQL-92 syntax.
    * @param selectorAtBroker send selector to broker. If false, subscription
    *  selectors will be applied in this client.
    * @param flowToDisk the flow-to-disk setting
    * @return A subscription to handle delivered messages
    * @exception EInvalidSubjectSyntax the subject is poorly formed
    * @exception ENetworkFailure the relationship between the publisher and subscriber is lost
    * @exception ESecurityPolicyViolation the operation is not permitted by this security policy
    * @exception EGeneralException EUCGeneralException or cause
    */

    public Subscription subscribe(String subject, String selector,
                                  boolean selectorAtBroker,
                                  int flowToDisk)
      throws EInvalidSubjectSyntax, ENetworkFailure,
             ESecurityPolicyViolation, EGeneralException
    {
        // A null or empty subject is rejected before the connection is checked.
        if ((subject == null) || (subject.equals("")))
          throw new EInvalidSubjectSyntax(prAccessor.getString("STR128"));

        if (m_parent.hierarchicallyConnected() == false)
            throw new ENotConnected();

        // Uses a default label, no selector, no strict ordering and no JMS durability.
        return subscribeInternal(new Subject(subject), new Label(),
                                 selector, selectorAtBroker,
                                 false, flowToDisk, false);
    }

    /** This is a variation of subscribe() that takes an explicit Label specifying delivery preferences.
     *  The label is retained by the subscription and used to specify delivery preferences for
     *  messages that match the subscription. */

    public Subscription submitSubscription(String subject, Label deliveryLabel)
      throws EInvalidSubjectSyntax, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException
    {
        // Unlike subscribe, neither the subject nor the connection is checked here.
        return subscribeInternal(new Subject(subject), deliveryLabel,
                                 null, false, false, 0, false);
    }

  /** Subscribes with the JMS options, including strict message ordering
  *   for durables and JMS durability.
   */
  public Subscription submitJMSSubscription(ISubject subject,
                                            Label deliveryLabel,
                                            String selector,
                                            boolean useSelectorAtBroker,
                                            boolean durableStrictMessageOrder,
                                            int flowToDisk,
                                            boolean jms)
      throws EInvalidSubjectSyntax, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException
  {
      if (m_parent.hierarchicallyConnected() == false)
          throw new ENotConnected();

      return subscribeInternal(subject, deliveryLabel,
                               selector, useSelectorAtBroker,
                               durableStrictMessageOrder, flowToDisk, jms);
  }

  /**
      * Unsubscribe from all subscriptions. If there is no connection the
      * local subscriptions are removed and ENotConnected is thrown.
      */
    public void unsubscribeAll()
    throws EParameterIsNull, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
      // Brokers with session version 28 or later support unsubscribeAll.
      int serverCount = m_parent.getBrokerSessionVer();

      // If unsubscribeAll is available.
      if ( serverCount >= 28 )
      {
        // With the single-request protocol, a disconnected session still clears its local table
        // before throwing ENotConnected.
        if (m_parent.hierarchicallyConnected() == false)
        {
          synchronized( m_parent.getSubscriptionMutex() )
          {
            // Remove all Subscriptions locally.
            m_parent.getLocalSubscriptionTable().clear();
          }
          throw new ENotConnected();
        }

        Message msg = new Message( SessionConfig.getAdminPrefix(
                                        m_parent.getEffectiveUid(),
                                        m_parent.getApplicationId() ) +
                                   ".unsubscribeAll" );

        Connection parent = m_parent;
        // The subscription mutex is held across the blocking admin request, so other subscription
        // changes wait for the broker. The local table is cleared only if the request returns.
        synchronized ( m_parent.getSubscriptionMutex() )
        {
          requestAdmin( msg, SYNC, parent );

          // Remove all Subscriptions locally.
          m_parent.getLocalSubscriptionTable().clear();
        }
      }
      else
      {
        // Older brokers: remove or cancel the subscriptions one by one.
        if (m_parent.hierarchicallyConnected() == false)
        {
          synchronized( m_parent.getSubscriptionMutex() )
          {
            // Older protocol while disconnected: subscriptions are removed locally only.
            Subscription subs[] = m_parent.getBrokerSubscriptions();

            for (int i = 0; i < subs.length; i++)
            {
                m_parent.removeSubscription(subs[i].getSubject());
            }
          }
          throw new ENotConnected();
        }

        synchronized( m_parent.getSubscriptionMutex() )
        {
          // Older protocol while connected: each subscription is cancelled through its own cancel
          // call.
          Subscription subs[] = m_parent.getBrokerSubscriptions();

          for (int i = 0; i < subs.length; i++) {
            subs[i].cancel(true);
          }
        }
      }
    }
    /**
      * Unsubscribe from a durable subscription
      * @param durableName name of the subscription
      * @param clientId client identifier
      * @exception EInvalidApplicationId malformed applicationId
      * @exception EUserAlreadyConnected a client with that name and clientId are already connected
      * @exception EClientNotRegistered the client is not registered
      */
    public void unsubscribeDurable(String durableName, String clientId)
        throws EInvalidApplicationId, EUserAlreadyConnected, ENoSubscribersFound,
          EClientNotRegistered, ESubjectNotSet, ENetworkFailure, ESecurityPolicyViolation,
	  EMessageTypeMismatch, EGeneralException
    {
        // The payload is durableName then clientId, with a null clientId sent as an empty string.
        Message requestMessage = new Message();

        try
        {
          requestMessage.writeUTF(durableName);
          if (clientId == null)
          {
            clientId = "";
          }
          requestMessage.writeUTF(clientId);
        }
        catch (IOException iox1)
        {
          // A write failure is reported as an invalid application id.
          throw new EInvalidApplicationId();
        }

        int status;

        try
        {
          // Under fault tolerance a check request with the same payload runs first. Any non-zero
          // status stops the method before the unsubscribe is sent.
          if (m_parent.isFaultToleranceEnabled())
          {
            requestMessage.setSubject(SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(),
                                      m_parent.getApplicationId()) +
                                      ".checkUnsubscribeDurable");

            Message reply = requestAdmin(requestMessage, SYNC, m_parent);
            status = reply.readInt();

            // Status 0 is success. The listed codes map to specific exceptions, and any other code
            // becomes an EGeneralException carrying the status.
            switch(status) {
            case 0:
              break;
            case 109:
              throw new EInvalidApplicationId();
            case 129:
              throw new EUserAlreadyConnected(durableName);
            case 157:
              throw new EClientNotRegistered();
            case -40:
              throw new EGeneralException(1408, prAccessor.getString("ERROR_BROKER_EXCEPTION"));
            default:
              throw new EGeneralException(status);
            }
          }

          requestMessage.setSubject(SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(),
                                    m_parent.getApplicationId()) +
                                    ".unsubscribeDurable");
          Message reply =  requestAdmin(requestMessage, SYNC, m_parent);

          status = reply.readInt();
        }
        catch (IOException iox)
        {
            // A failure reading the status becomes code 104.
            throw new EGeneralException(104);
        }

        switch(status) {
        case 0:
          break;
        case 109:
          throw new EInvalidApplicationId();
        case 129:
          throw new EUserAlreadyConnected(durableName);
        case 157:
          // Under fault tolerance, status 157 from the unsubscribe itself counts as success. The
          // check request above still throws on it.
          if (!m_parent.isFaultToleranceEnabled())
            throw new EClientNotRegistered();
          else
            break;
        case -40:
          throw new EGeneralException(1408, prAccessor.getString("ERROR_BROKER_EXCEPTION"));
        default:
          throw new EGeneralException(status);
        }
    }

  /** Acknowledges the queue message wrapped by the given envelope.
   * @param  envelope the envelope whose queue message is to be acknowledged.
   * @param  tag the tag associated with the queue message to acknowledge.
   * @param  connection the connection used for a non-transacted acknowledgement
   * @throws ENetworkFailure network problem during acknowledgement
   * @throws ESecurityPolicyViolation security problems with the attempted acknowledgement
   * @throws ETransactionFailure problems that arise from broker-based transaction management failure
   * @throws EGeneralException general resource failure
  */
  public void acknowledgeQmsg(Envelope envelope, long tag, Connection connection)
      throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
  {
    // Returns silently for non-guaranteed, already acked or forward-acknowledged envelopes.
    if (!envelope.isGuaranteed() || envelope.isAcked() || envelope.forwardAcknowledged())
      return;

    if (m_parent.hierarchicallyConnected()==false)
      throw new ENotConnected();

    setTxnMgrUsed(true);

    switch (m_txnstate)
      {
      case NO_TXN:
          {
          long trackingNum = envelope.getGuarTracking();
          IJob job = null;
          // Outside a transaction the queue ack is synchronous and passes the connection argument
          // along. In a transaction that argument is not used, and the ack goes out on the parent
          // with the tid.
          m_parent.sendSynchronousQAck(trackingNum, false, 0, tag, connection);
          }
        break;
      case LOCAL:
        this.startAgentTransaction();
        // Fall through
      case AGENT:
          {
          long trackingNum = envelope.getGuarTracking();
          synchronized(m_txnAcks) {
                m_txnAcks.addElement(envelope);
                m_txnClients.addElement(new Long(tag));
          }
          m_parent.sendQAck(trackingNum, true, m_tid, tag);
          }
        break;

      case LOCAL_PREPARED:
      case PREPARED:
        throw new ETransactionAlreadyPrepared("");
      }
  }

 /** Acknowledge a message asynchronously.
  * <p>
  * The Envelope given as an argument must
  * be the exact envelope delivered by the MessageHandler and
  * now indicated as complete.
  */

  public final void acknowledge(Envelope envToAck)
    throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
        // Asynchronous, with no tag.
        acknowledge(envToAck, false);
    }

  /** Acknowledges the given envelope.
  * <p>
  * The Envelope given as an argument must be the exact envelope delivered by the MessageHandler and
  * now indicated as complete.
  *
  * If the session is transactional and the envelope wraps a guaranteed message, the envelope is
  * recorded with the transaction and a transacted ack is sent to the broker; the envelope is kept
  * until the next commit or rollback.
  * @param synchronous - ack synchronously when not in a transaction
  */
  public final void acknowledge(Envelope envToAck, boolean synchronous)
    throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
  {
    // -1 is the tag used when the caller has none.
    acknowledge(envToAck, synchronous, -1L);
  }

  /**
   * Queues a guaranteed ack under tag for a later sendBatchedAcks. Nothing is sent here, and the
   * connection is not checked.
   */
  public void batchAck(Envelope envToAck, long tag) throws ENetworkFailure, EGeneralException
  {
    if (envToAck.isAcked())
      return;
      
    setTxnMgrUsed(true);
    
    // Non-guaranteed envelopes are acked at once and never batched.
    if (envToAck.isGuaranteed() == false) {
       envToAck.acknowledge(m_parent, false, false);
       return;
    }
    
    IMgram batchAck = null;
    // One list per tag, created on first use.
    EnvelopeAckList ackList = (EnvelopeAckList)m_envelopeAckTable.get(tag);
    if (ackList == null)
    {
      ackList = new EnvelopeAckList();
      m_envelopeAckTable.put(tag, ackList);
    }

    ackList.addAck(envToAck);
  }
  
  /**
   * Drops queued acks without sending them; the queued envelopes are not marked acked.
   */
  public void discardBatchedAcks()
  {
    synchronized (m_envelopeAckTable) 
    {
       m_envelopeAckTable.clear();
    }
  }

    /**
     * The table is cleared even when sending throws, so a failed batch is dropped rather than
     * retried by a later call.
     */
    public void sendBatchedAcks(boolean synchronous) 
      throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException 
    {
       synchronized (m_envelopeAckTable) {
         try {
             sendBatchedAcks(m_envelopeAckTable,synchronous);         
         } finally {
             m_envelopeAckTable.clear();
         }
       }
    }

    private void sendBatchedAcks(LongHashTable ackTable,boolean synchronous) 
      throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException 
    {
      // Throws when disconnected even if nothing is queued, because this check comes before the
      // empty test.
      if ( m_parent.hierarchicallyConnected() == false )
      {
        throw new ENotConnected();
      }
    
      if ( ackTable == null || ackTable.size() <= 0 )
      {
        return;
      }
      
      IMgram batchAck = null;
      
      long pubTrackingNum = -1;
      
      Enumeration keys = ackTable.keyList();
      while (keys.hasMoreElements()) {
         long tag = ((Long)keys.nextElement()).longValue();
         EnvelopeAckList ackList = (EnvelopeAckList)ackTable.get(tag);
         if (ackList == null || ackList.isEmpty()) 
           continue;
           
         // One ack-list mgram carries the acks of every tag. It is built on the first non-empty
         // list, so a table of only empty lists sends nothing.
         if (batchAck == null) {
            batchAck = MgramFactory.getMgramFactory().buildAckList();
            // Asynchronous batches get their own tracking number, are marked guaranteed, and pass
            // that number to sendAnyAckSynchonous below.
            if (!synchronous) { 
               pubTrackingNum = m_parent.genPubTrackingNum();
               batchAck.setGuarenteed(pubTrackingNum);
            }
         }
         
         Iterator ackListIter = ackList.iterator();
         while (ackListIter.hasNext()) {
           Envelope envToAck = (Envelope)ackListIter.next();
           // The state is checked per envelope. In LOCAL the first envelope begins a broker
           // transaction, so the rest take the AGENT branch.
           switch ( m_txnstate )
           {
           case  NO_TXN:
             if ( envToAck.isGuaranteed() == false )
             {
               envToAck.acknowledge(m_parent,synchronous, true);
               continue;
             }

             {
               long trackingNum = envToAck.getGuarTracking();
               // Outside a transaction only queue acks carry the tag. Split parts carry their
               // subject tracking instead; plain acks carry neither.
               if (envToAck.isQueueMessage() || envToAck.pubSubMsgAckedAsQMsg())
                  batchAck.getAckListHandle().addQAck(trackingNum, tag, false,
                                                    (long)0, false, 0, m_parent.getChannel());
               else {
                  if (envToAck.isSplitDeliveryPart())
                     batchAck.getAckListHandle().addSplitDeliveryAck(trackingNum, 
                                                                  m_parent.getChannel(), 
                                                                  (short)envToAck.getSubject().getSubjectTracking());
                  else
                     batchAck.getAckListHandle().addAck(trackingNum, m_parent.getChannel());
               }
             }
             continue;

           case LOCAL:
               // Start a transaction
               this.startAgentTransaction();
                // Fall through
            case AGENT:
              // Each transacted ack is recorded with its tag, as in acknowledge. Every entry in
              // the mgram carries both the tag and m_tid.
              long trackingNum = envToAck.getGuarTracking();
              synchronized ( m_txnAcks )
              {
                m_txnAcks.addElement(envToAck);
                m_txnClients.addElement(new Long(tag));
              }

              if (envToAck.isQueueMessage() || envToAck.pubSubMsgAckedAsQMsg()) {
                batchAck.getAckListHandle().addQAck(trackingNum, tag, false,
                                                    (long)0, true, m_tid,  m_parent.getChannel());                
              }
             else {
                if (envToAck.isSplitDeliveryPart()) { 
                      batchAck.getAckListHandle().addSplitDeliveryAck(trackingNum, tag, false,
                                                                     (long) 0, 
                                                                     true, m_tid,  
                                                                     m_parent.getChannel(),
                                                                     (short)envToAck.getSubject().getSubjectTracking());                               
                }                   
                else
                   batchAck.getAckListHandle().addAck(trackingNum, tag, false, 0, true, 
                                                  m_tid, m_parent.getChannel());                   
              }
             break;

           case LOCAL_PREPARED:
           case PREPARED:
              // A prepared transaction aborts the whole batch. Entries already added are never
              // sent, because the public caller clears the table.
              throw new ETransactionAlreadyPrepared("");
           }
         }
         
      }
      
      if (batchAck != null) {
        // Synchronous non-transacted batches are sent directly and then removed from the
        // connection's unacked list. Transacted batches are sent plainly.
        if (m_txnstate == Session.NO_TXN)  {
          if (synchronous) {
            m_parent.send(batchAck);
            // remove from unacked list
            m_parent.getConnectionInfo().guarMsgAcked(batchAck);
          }
          else {
             m_parent.sendAnyAckSynchonous(pubTrackingNum, batchAck, m_parent);
          }
        }
        else m_parent.send(batchAck);
      }
    }


    /**
     * Sends every ack recorded in the current broker transaction again in one mgram, pairing
     * m_txnAcks[k] with m_txnClients[k]. Does nothing without recorded acks or outside AGENT.
     */
    void resendTransactedAcksInBatch() throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException {
      if (m_txnAcks.m_count == 0 || m_txnstate != Session.AGENT)
         return;

      if ( m_parent.hierarchicallyConnected() == false )
      {
        throw new ENotConnected();
      }

      IMgram batchAck = MgramFactory.getMgramFactory().buildAckList();
      for (int k = 0; k < m_txnAcks.m_count; k++) {
         Envelope envToAck = (Envelope)m_txnAcks.m_data[k];
         long tag = ((Long)m_txnClients.m_data[k]).longValue();
         long trackingNum = envToAck.getGuarTracking();
         // Queue messages are resent as queue acks and all others as plain acks, each with its tag
         // and m_tid.
         if (envToAck.isQueueMessage() || envToAck.pubSubMsgAckedAsQMsg()) {
              batchAck.getAckListHandle().addQAck(trackingNum, tag, 
                 false, 0, true, m_tid, m_parent.getChannel());
         }
         else  {                  
            batchAck.getAckListHandle().addAck(trackingNum, tag, 
               false, 0, true, m_tid, m_parent.getChannel());
         }
      }
      m_parent.send(batchAck);
    }

  /**
   * Will remove envelope from the broker and NOT send it to the client.
   *
   * @param envelope the envelope to undeliver
   * @param reason the reason for undeliverable
   * @param tag the tag associated with a queue message
   */
  public void processUndeliverable(Envelope envelope, int reason, long tag) 
               throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {
     // Tells the broker to drop a guaranteed message as undeliverable for the given reason. Blocks
     // until the broker has handled it, then marks the envelope user-acked.
     if ( m_parent.hierarchicallyConnected() == false )
     {
       throw new ENotConnected();
     }

     IJob job = null;
     if (envelope.isGuaranteed() == false) 
        throw new ENotImplemented("Session.processUndelivered for nonguaranteed mgram not implemented");

     IMgram incomingMgram = MgramFactory.getMgramFactory().buildAckList();
     long trackingNum = envelope.getGuarTracking();
     // Queue messages are acked with the tag. Other messages are first acknowledged on the client
     // side, then acked by tracking number or as a split-delivery part.
     if (envelope.isQueueMessage() || envelope.pubSubMsgAckedAsQMsg()) {
         incomingMgram.getAckListHandle().addQAck(trackingNum, tag, false, 0, false, 0, m_parent.getChannel());
     }
     else {
        envelope.acknowledge(m_parent, false, true);  //acknowledge user side first
        if (envelope.isSplitDeliveryPart()) {
           incomingMgram.getAckListHandle().addSplitDeliveryAck(trackingNum, 
                                                                m_parent.getChannel(), 
                                                                (short) envelope.getSubject().getSubjectTracking());
        }
        else
           incomingMgram.getAckListHandle().addAck(trackingNum, m_parent.getChannel());
     }

     // The ack list travels as a sub-mgram of the operation mgram.
     IMgram undelMgram = buildUndeliverableOp(reason, incomingMgram);
     long tracking = m_parent.genPubTrackingNum();
     // The operation is itself guaranteed under a fresh tracking number, which is also the key of
     // the job that join waits on.
     undelMgram.setGuarenteed(tracking);
     undelMgram.sync();

     IJobResolver resolver = new UndelJobResolver(undelMgram, m_parent);
     Publication undelJob = new Publication(m_parent, null, resolver);
     // The job is registered before sending so the broker's answer finds it.
     m_parent.addJob(tracking, undelJob);
     m_parent.send(undelMgram);

     //block until the work is done
     undelJob.join();

     //The work is done.
     envelope.setUserAcked();
     
  }

  /**
   * Create a operation mgram for the undeliverable and attach the incoming guaranteed mgram
   * as a sub mgram
   */
  private IMgram buildUndeliverableOp(int reason, IMgram incomingMgram) {
    // Operation mgram 27 holds the reason as a short, followed by the attached mgram.
    IMgram undel = MgramFactory.getMgramFactory().buildOperationMgram(27);
    ObjectOutput out = undel.getPayloadOutputStreamHandle();

    try {
       // writeShort keeps only the low 16 bits; for example, reason 70000 is written as 4464. A
       // write failure is printed, and the mgram is returned without the reason.
       out.writeShort(reason);
    }
    catch(IOException ioe) { ioe.printStackTrace(); }

    if (incomingMgram != null) {
      undel.getOperationHandle().addMgram(incomingMgram);
    }

    return undel;
  }

  /**
   * Acknowledges the given envelope by sending an ack notification to the broker. This version allows
   * an additional tag to be attached to the mgram. 
   */
  
     public final void acknowledge(Envelope envToAck, boolean synchronous, long tag)
         throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
         EGeneralException
     {
         long trackingNum;

         // An envelope that is already acked makes this a no-op.
         if (envToAck.isAcked())
             return;

         // The transaction manager is marked as used even for non-guaranteed envelopes.
         setTxnMgrUsed(true);

         // Non-guaranteed envelopes are acked locally right away, before the connection check and
         // outside any transaction.
         if (envToAck.isGuaranteed() == false)
         {
             envToAck.acknowledge(m_parent, synchronous, false);
             return;
         }

         // Guaranteed acks need the connection in every transaction state.
         if (m_parent.hierarchicallyConnected() == false)
             throw new ENotConnected();

         switch (m_txnstate)
         {
         case  NO_TXN:
             // user has acknowledged the message
             envToAck.acknowledge(m_parent, synchronous, false);
             break;
         // The first ack in LOCAL begins a broker transaction.
         case LOCAL:
             this.startAgentTransaction();
             // Fall through
         case AGENT:
             trackingNum = envToAck.getGuarTracking();

             // m_txnAcks and m_txnClients are appended together under one lock, so index k in both
             // belongs to the same ack. resendTransactedAcksInBatch depends on this pairing.
             synchronized ( m_txnAcks )
             {
                 m_txnAcks.addElement(envToAck);
                 m_txnClients.addElement(new Long(tag));
             }

             // Split-delivery parts also carry their subject tracking, narrowed to a short.
             if (!envToAck.isSplitDeliveryPart())
                 m_parent.sendAck(trackingNum, true, m_tid, tag);
             else
                 m_parent.sendSplitDeliveryAck(trackingNum, true, m_tid, 
                   tag, (short)envToAck.getSubject().getSubjectTracking());

             break;

         case LOCAL_PREPARED:
         case PREPARED:
             throw new ETransactionAlreadyPrepared("");
         }
                 
     }


    /** Starts a transaction on the broker.
    */

    public void beginWork()
    throws EUnusableConnection, EAlreadyInTransaction, ETransactionFailure, EGeneralException
    {
        if (m_parent.unusable())
            throw new EUnusableConnection();

        if (m_txnstate != NO_TXN)
            throw new EAlreadyInTransaction();

        this.startAgentTransaction();
    }

    /** Rolls back the current transaction.
    */

    public void rollbackWork()
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
           ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {	// default param to rollback() not to keep the session.
        rollbackWork(false);
    }

    /** Rolls back the current transaction.
    * @param newTxn -  if true, start a new
    *   transaction as soon as this one finishes
    * @exception ENotInTransaction -  not in transaction.
    *   EUnusableConnection, unusableConn;
    *   EUnknownTransaction, unknownTxn;
    *   ETransactionFailure, txnFailure;
  */

    public void rollbackWork(boolean newTxn)
    	throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
			ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
	{
	    rollbackWork(newTxn, true, null);
	}

  /** Rolls back the current transaction.
  * @param newTxn -  if true, start a new transaction as soon as this one finishes
  * @param xid - the global transaction ID object
  * @exception ENotInTransaction -  not in transaction.
  *   EUnusableConnection, unusableConn;
  *   EUnknownTransaction, unknownTxn;
  *   ETransactionFailure, txnFailure;
  */

  public void rollbackWork(boolean newTxn, Object xid)
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
    ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
	    rollbackWork(newTxn, true, xid);
    }

  /** Rolls back the current transaction.
  * @param newTxn -  if true, start a new transaction as soon as this one finishes
  * @param callbroker - if true, call the broker
  * @param xid - the global transaction ID object
  * @exception ENotInTransaction -  not in transaction.
  *   EUnusableConnection, unusableConn;
  *   EUnknownTransaction, unknownTxn;
  *   ETransactionFailure, txnFailure;
  */

    synchronized public void rollbackWork(boolean newTxn, boolean callbroker, Object xid)
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
           ETransactionFailure, ENotConnected, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {

        // ignored stays -1 unless a next tid was read, and only then is setNextTx called at the
        // end.
        int ignored = -1;
        // The tid mapping and pending storage entries are dropped before any check, so they are
        // gone even if this method then throws ENotInTransaction or EUnusableConnection.
        m_parent.removeSessionTid(m_tid);
        removeAllPendingTxnMsgs();

        String err_comm_br = prAccessor.getString("STR131");

        if (m_parent.unusable())
            throw new EUnusableConnection();

        int newTid = 0;

        switch (m_txnstate)
        {
        case NO_TXN:
            // not in a transaction; must call beginWork()
            throw new ENotInTransaction(prAccessor.getString("STR132"));

        // Local states are only reset; the broker never saw them.
        case LOCAL:
            // Fall through
        case LOCAL_PREPARED:
            // rollback the local txn
            m_txnstate = NO_TXN; // local txn discarded
            break;

        case AGENT:
            // Fall through
        case PREPARED:
        {
			// With callbroker false a broker transaction is discarded locally only, and the broker
			// is not told.
			if (callbroker == false) {
                m_txnstate = NO_TXN; // local txn discarded
				break;
	        }
            try {

                short retVal;

				// XA rollback needs the xid and uses operation 7. A next tid is read only on code
				// 0 with newTxn.
				if (this.isXATxn()) {
					if (xid == null) throw new EParameterIsNull("xid");
					short offset = 0;
					byte[] replyBody = requestXATxnOperation(newTxn, xid, 7);

					// Reply layout: a short code at bytes 0-1, four skipped bytes, then the next
					// tid at bytes 6-9.
					retVal = ArrayUtil.readShort(replyBody, offset);
					offset += 2;
					offset += 4; // for rep. tx number.
					if (retVal == 0 && newTxn) {
                                            newTid = ArrayUtil.readInt(replyBody, offset);
					    ignored=0; // there is new replyCode if rollback is successful.
					}
				}
				else {
	              	Request request = buildLocalAbortTransactionRequest(newTxn);

                    m_parent.send(request.getRequestMgram(), request);

                    request.join();

                    IMgram reply = request.getReplyMgram();
					short replyOffset = 0;
					byte[] replyBody = reply.getRawBody();

					retVal = ArrayUtil.readShort(replyBody, replyOffset);
                    replyOffset += 2;
                    replyOffset += 4; // for rep. tx number

                    // Unlike the XA branch, the next tid is read whenever newTxn is set, whatever
                    // the code.
                    if (newTxn) {
			                  newTid = ArrayUtil.readInt(replyBody, replyOffset);
                        replyOffset += 4;
                        ignored = 0;
			        }
			    } //  end of else

                switch (retVal)
                {
                case 0:
                    // success
                    break;

                // Code 2 fails only for a prepared transaction. In other states the transaction is
                // treated as already gone and the rollback succeeds.
                case 2:
                    if (m_txnstate == PREPARED) {
                        m_txnstate = NO_TXN;
                        throw new EUnknownTransaction("");
                        }
                    break;

                // Failure codes throw before the cleanup below, so transacted solicitations and
                // acks are kept.
                case 3:
                    throw new ETransactionFailure(125, prAccessor.getString("STR132"));

                case 6:
                    // Security exception; don't bother building a new transaction
                    throw new ETransactionFailure(158, SessionConfig.ERRMSG_TXN_ACC_VIOL);

                case 11:
                    throw new EXADuplicateXidException(String.valueOf(xid));

                case 12:
                    throw new EXAThereIsNoXidException(String.valueOf(xid));

                default:
                    throw new ETransactionFailure(124, err_comm_br);
                }

                m_txnstate = NO_TXN;
            }
            catch (ENoSubscribersFound nsx)
            {
                // A request with no subscriber is reported as a lost admin client.
                throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);

            }
            catch (ENotConnected e) {
                throw e;
            }
            catch (EGeneralException e) {
                throw e;
            }                                     
        }
        // After a successful rollback, solicitations made in the transaction are cancelled and the
        // recorded acks are dropped.
        break;
    } // end switch()


    // cancel pending solicitations of the transaction
    for (int ix = 0; ix < m_txnSols.size(); ix++)
    {
        ((Solicitation)m_txnSols.elementAt(ix)).cancel();
    }

    m_txnSols.removeAllElements();

    // discard the transacted acks
    synchronized (m_txnAcks)
    {
        // Recorded acks are dropped without acknowledging them, unlike cleanUp after a commit.
        m_txnAcks.m_count = 0;
        m_txnClients.m_count = 0;
    }

    // setNextTx moves the session back to AGENT under the new tid.
    if (ignored == 0)
       setNextTx(newTid);	

    }

    /** Prepare the current transaction for commit. */

    public boolean prepareWork(Object gtxid)
    throws ENotInTransaction, ETransactionAlreadyPrepared, ETransactionRollbackByBroker,
           EUnusableConnection, ETransactionFailure, ENotConnected, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {

       // Moves AGENT to PREPARED once the broker agrees, and LOCAL to LOCAL_PREPARED without a
       // broker call. Returns true whenever it does not throw.
       String ermsg = prAccessor.getString("STR133");
       String commit_errmsg = prAccessor.getString("STR134");


        if (m_parent.unusable())
          throw new EUnusableConnection();

        switch (m_txnstate)
        {
        case NO_TXN:
            // not in a transaction; must call beginWork()
            throw new ENotInTransaction(prAccessor.getString("STR132"));

        case LOCAL:
            m_txnstate = LOCAL_PREPARED;
            break;

        case AGENT:
            try {
                Message reply;
                short replyCode;
                // XA prepare uses operation 2 and needs an xid. Non-XA prepare goes through an
                // admin request, so gtxid must be a String.
                if (this.isXATxn()) {
                    if (gtxid == null) throw new EParameterIsNull("xid");
                    byte[] replyBody = requestXATxnOperation(false, gtxid, 2);
                    replyCode = ArrayUtil.readShort(replyBody, 0);
                }
                else {
                    Message request = new Message(m_parent.getAdminPrefix() + ".prepareTransaction");

                    request.writeInt(m_tid);
                    request.writeUTF((String)gtxid);

                    reply = request(request, m_parent);
                    replyCode = reply.readShort();
                }

                switch (replyCode)
                {
                case 0:
                    // good, we're in prepared state
                    m_txnstate = PREPARED;
                    break;

                // Codes 2 and 4 mean the broker rolled the transaction back. Only the state is
                // cleared; recorded acks and solicitations are not touched here.
                case 2:
                case 4:
                    m_txnstate = NO_TXN;
                    throw new ETransactionRollbackByBroker("");

                // Codes 3, 6 and 12 throw with the state still AGENT.
                case 3:
                    throw new ETransactionFailure(125, commit_errmsg);

                case 6:
                    // Security exception; don't bother building a new transaction
                    throw new ETransactionFailure(158, SessionConfig.ERRMSG_TXN_ACC_VIOL);

                case 12:
                    throw new EXAThereIsNoXidException(String.valueOf(gtxid));

                default:
                    throw new ETransactionFailure(124, ermsg);
                }
            }
            catch (ENoSubscribersFound nsex)
            {
                throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
            }
            catch (ENotConnected e) {
                throw e;
            }
            catch (EGeneralException e) {
                throw e;
            }                  
            catch (IOException iox)
            {
                throw new ETransactionFailure(124, ermsg);
            }
            break;

        case LOCAL_PREPARED:
        case PREPARED:
            throw new ETransactionAlreadyPrepared("");
        }

        return true;

    } // end prepare()

  private byte[] requestXATxnOperation(boolean newTxn, Object xid, int operation) 
                  throws EInterrupted, ENotConnected, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
	{
	    // Sends one XA operation for xid and blocks for the broker's raw reply. The request tag is
	    // registered first because the mgram carries it.
	    Request requestObj = new Request((Envelope)null, m_parent);
	    int requestTag = m_parent.addRequest(requestObj);
	    IMgram requestMgram =  MgramFactory.getMgramFactory().buildExtendedTxnRequest(m_parent.isFaultToleranceEnabled(),newTxn, 
	                             m_tid,  requestTag, m_parent.getClientId(), m_parent.getChannel(), (XidImpl)xid, operation);
	    requestObj.setRequestMgram(requestMgram);
	    requestObj.setXonce(m_parent.isFaultToleranceEnabled());

	    m_parent.send(requestObj.getRequestMgram(), requestObj);
	    // Checked after sending. On a lost connection the request is unregistered so it is not
	    // left waiting.
	    if (m_parent.hierarchicallyConnected() == false)
	      {
		m_parent.removeRequest(requestTag);
		throw new ENotConnected();
	      }

	    requestObj.join();

	    IMgram reply = requestObj.getReplyMgram();
	    // Callers read a short result code at offset 0 of this body.
	    return reply.getRawBody();
	} // end of requestXATxnOperation()


    /**
     *  Commit the current transaction.
     * @exception ENotInTransaction - not in transaction.
     * @exception EUnusableConnection - unusableConn;
     * @exception EUnknownTransaction - unknownTxn;
     * @exception ETransactionRollbackByBroker - conflictDiscard;
     * @exception ETransactionFailure - commitFailure;
     *
     */

    public void commitWork()
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
    ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException
    {
        // No duplicate detection (null name), no client number and no global id.
        commitWork(false, null, -1L, null);
    }
    /**
    * Commit the current transaction.
    * @param newTxn - if true, start a new transaction as soon as this one finishes
    * @exception ENotInTransaction - not in transaction.
    * @exception EUnusableConnection - unusableConn;
    * @exception EUnknownTransaction - unknownTxn;
    * @exception ETransactionRollbackByBroker - conflictDiscard;
    * @exception ETransactionFailure - commitFailure;
    *
    */

    synchronized public void commitWork(boolean newTxn, String dupName,
					                    long dupClientNumber)
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
    ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException
    {
	commitWork(newTxn, dupName, dupClientNumber, null);
    }

    /**
    * Commit the current transaction with channel duplicate detection options.
    */

    synchronized public void commitWork(boolean newTxn, String dupName,
					                    long dupClientNumber,
					                    boolean bUseDupClientTable, int dupChannel,
					                    String  durableName)
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
    ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException
    {
	commitWork(newTxn, dupName, dupClientNumber, null, bUseDupClientTable, dupChannel, durableName);
    }

    /**
    * Commit the current transaction.
    * @param newTxn - if true, start a new transaction as soon as this one finishes
    * @param gtxid - the global TranactionID object
    * @exception ENotInTransaction - not in transaction.
    * @exception EUnusableConnection - unusableConn;
    * @exception EUnknownTransaction - unknownTxn;
    * @exception ETransactionRollbackByBroker - conflictDiscard;
    * @exception ETransactionFailure - commitFailure;
    *
    */

    synchronized public void commitWork(boolean newTxn, Object gtxid)
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
    ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException
    {
	commitWork(newTxn, null, -1, gtxid);
    }

    /**
    * Commit the current transaction.
    * @param newTxn - if true, start a new transaction as soon as this one finishes
    * @param dupName - the name to use for duplicate checking (if null, no checking is done on the broker)
    * @param dupClientNumber - the clientnumber to user for duplicate checking.
    * @param gtxid - the global TranactionID object
    * @exception ENotInTransaction - not in transaction.
    * @exception EUnusableConnection - unusableConn;
    * @exception EUnknownTransaction - unknownTxn;
    * @exception ETransactionRollbackByBroker - conflictDiscard;
    * @exception ETransactionFailure - commitFailure;
    *
    */

    synchronized public void commitWork(boolean newTxn, String dupName,
					                    long dupClientNumber, Object gtxid)
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
    ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException
    {	// default bUseDupClientTable is false.
	// Defaults are the plain duplicate table, channel value 14 and an empty durable name. The last
	// two only take effect when bUseDupClientTable is true and dupName is non-null.
	commitWork(newTxn, dupName, dupClientNumber, gtxid, false, 14,"");
    }
    
    /**
    * Commit the current transaction.
    * @param newTxn - if true, start a new transaction as soon as this one finishes
    * @param dupName - the name to use for duplicate checking (if null, no checking is done on the broker)
    * @param dupClientNumber - the clientnumber to user for duplicate checking.
	* @param bUseDupClientTable - true if we should use the separate table for checking the clientid's. otherwise false
    * @param gtxid - the global TranactionID object
    * @exception ENotInTransaction - not in transaction.
    * @exception EUnusableConnection - unusableConn;
    * @exception EUnknownTransaction - unknownTxn;
    * @exception ETransactionRollbackByBroker - conflictDiscard;
    * @exception ETransactionFailure - commitFailure;
    *
    */

    synchronized public void commitWork(boolean newTxn, String dupName,
					                    long dupClientNumber, Object gtxid,
					                    boolean bUseDupClientTable, int dupChannel,
					                    String  durableName)
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
    ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException
    {
        String ermsg = prAccessor.getString("STR135");
        String commit_errmsg = prAccessor.getString("STR136");

        // ignored stays -1 unless a broker reply was read with newTxn set. Only when it is 0 is a
        // next transaction started, under newTid.
        int newTid = 0, ignored = -1;

        if (m_parent.unusable())
            throw new EUnusableConnection();

        // LOCAL and LOCAL_PREPARED commit without calling the broker. AGENT and PREPARED send a
        // commit and block for the reply.
        switch (m_txnstate)
        {
        case NO_TXN:
            // not in a transaction; must call beginWork()
            throw new ENotInTransaction(prAccessor.getString("STR132"));

        case AGENT:
            // Fall through
        case PREPARED:
            try {
                IJob txnJob = null;

                Request request = null;
                // XA sessions commit by xid, so gtxid must then be an XidImpl. Local commits use
                // dupName for duplicate detection, or none when dupName is null.
                if (this.isXATxn()) request = buildGlobalCommitTransactionRequest(newTxn,(XidImpl)gtxid);
                else 
				request = buildLocalCommitTransactionRequest(newTxn, dupName, dupClientNumber,
					bUseDupClientTable, dupChannel, durableName);

                m_parent.send(request.getRequestMgram(), request);

                // block for response from broker
                request.join();
                IMgram reply = request.getReplyMgram();
                short replyOffset = 0;
                byte[] replyBody = reply.getRawBody();
                // Reply layout: a short code at bytes 0-1, four skipped bytes, an eight-byte delay
                // only when the code is 13, then a four-byte next tid when newTxn is set. With
                // code 13 and newTxn the tid is at bytes 14-17; otherwise it is at bytes 6-9.
                short retVal = ArrayUtil.readShort(replyBody, replyOffset);

                replyOffset += 2;
                replyOffset += 4; // for rep. tx number
                              
                long delayTime = -1; // default
                
                // If the channel is active, there is a delay time in the body
                if (retVal == 13) {
                  delayTime = ArrayUtil.readLong(replyBody, replyOffset);
                  replyOffset +=8; 
                }
                
                // The next tid is read for every code when newTxn is set, so the throwing branches
                // below can still start it.
                if (newTxn) {
			         newTid = ArrayUtil.readInt(replyBody, replyOffset);
                    replyOffset += 4;
                    ignored = 0;
                }

                switch (retVal)
                {

                // Success: recorded acks are marked user-acked here and acknowledged by cleanUp
                // after the switch.
                case 0:
                    m_txnstate = NO_TXN;
                    setUserAcked();
                    break;

                // For a prepared transaction, code 2 means the broker does not know it. The state
                // is cleared, and nothing is cleaned up or restarted. In other states code 2 is
                // handled like code 4.
                case 2:
                    if (m_txnstate == PREPARED) {
			m_txnstate = NO_TXN;
                        throw new EUnknownTransaction("");
			}
                    // Fall through

                case 4:
                    // The broker rolled the transaction back. Recorded acks are acknowledged
                    // locally, and with newTxn the next transaction is already active when the
                    // exception reaches the caller.
                    m_txnstate = NO_TXN;
                    cleanUp();
                    if (ignored == 0)
                        setNextTx(newTid);	
                    throw new ETransactionRollbackByBroker("");

                // Codes 3, 6, 11, 12 and 13 throw with the state and recorded acks unchanged, so
                // the transaction stays open.
                case 3:
                    throw new ETransactionFailure(125, commit_errmsg);

				case 6:
                    throw new ETransactionFailure(158, SessionConfig.ERRMSG_TXN_ACC_VIOL);

                // Duplicate detection codes 7 to 10 end the transaction the same way as a broker
                // rollback. They are thrown with the code itself as the reason.
                case 7:
                case 8:
                case 9:
                case 10:
                    m_txnstate = NO_TXN;
                    cleanUp();
                    if (ignored == 0)
                        setNextTx(newTid);
                    throw new ETransactionFailure(retVal, "Duplicate Transaction Detection exception");

                case 11:
                    throw new EXADuplicateXidException(String.valueOf(gtxid));

                case 12:
                    throw new EXAThereIsNoXidException(String.valueOf(gtxid));

                case 13:
                    {
                    // The earliest reconnect time is now plus the delay when the delay is
                    // positive. For example, a delay of 5000 gives now + 5 s.
                    long earliestClientConnectTime = System.currentTimeMillis();
                    
                    if (delayTime > 0) 
                      earliestClientConnectTime += delayTime;
                    EChannelTransactionFailure cte = 
                      new EChannelTransactionFailure(retVal, "Channel active");
                    cte.setTime(earliestClientConnectTime);              
                    throw cte;
                    }

                default:
                    throw new ETransactionFailure(124, ermsg);
                }
            }

            catch (ENoSubscribersFound nsx)
            {
                // The connection has been lost
                throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
            }
            catch (EGeneralException e) {
                throw e;
            }                                      

            // Reached only after code 0.
            cleanUp();
            if (ignored == 0) {
               setNextTx(newTid);
            }
            return;

        // No broker call is made for local states, and ignored stays -1, so newTxn does not start
        // a new transaction here.
        case LOCAL:
            //.Fall through
        case LOCAL_PREPARED:
            m_txnstate = NO_TXN;
            break;
        }

        // cleanUp acknowledges the recorded envelopes locally even though no broker commit was
        // made.
        cleanUp();

        if (ignored == 0) 
            setNextTx(newTid);
        return;
    }

    /** From last beginWork(), or reply retrieved txn Id */
    public int getTid()
    {
        return (int) m_tid;
    }

    /**
     * Moves to AGENT under nextTxn and keeps the connection's tid table pointing at this session.
     * The old tid is removed first unless it is -1.
     */
    private void setNextTx(int nextTxn)
    {
        if (m_tid != -1)
          m_parent.removeSessionTid(m_tid);
        
        m_tid = nextTxn;
        m_txnstate = AGENT;
        m_parent.addSessionTid(this, m_tid);
    }

    /**
     * Ends a committed or broker-ended transaction. It forgets solicitations without cancelling
     * them, acknowledges each recorded envelope locally, drops the records, and drops pending
     * storage entries.
     */
    private void cleanUp() throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
       m_txnSols.removeAllElements();

       synchronized ( m_txnAcks )
       {
            for (int ix = 0; ix < m_txnAcks.m_count; ix += 1) {
                ((Envelope)m_txnAcks.m_data[ix]).acknowledge(m_parent, false, true);
            }
            m_txnAcks.m_count = 0;
            m_txnClients.m_count = 0;
       }			
       removeAllPendingTxnMsgs();
    }

    /**
     * Marks recorded envelopes user-acked without removing them, so cleanUp still has to run
     * afterwards.
     */
    private void setUserAcked(){
	synchronized ( m_txnAcks )
	{
	    for (int ix = 0; ix < m_txnAcks.m_count; ix += 1) {
		((Envelope)m_txnAcks.m_data[ix]).setUserAcked();
	    }
	}
    }

    /**
     * Also true in the LOCAL states, before any broker transaction exists.
     */
    public boolean isInWorkScope(){	// returns true if in transaction
	return (m_txnstate != NO_TXN);
    }

    /**
     * This is called from the connection for updating the channel transaction information.
     * <p>
     * @param dupName id for duplicate checking
     * @param channelName the channel name
     * @param clientNumber the client number for the channel
     * @param clientSequence the current sequence number the channel client is "on"
     * @return the received result code
     */
    public int updateChannelDupDetectInfo(String dupName, String channelName,
                                       long clientNumber, int clientSequence)
                                       throws IOException {

      // Blocks for the broker's reply and returns its short code without interpreting it. The
      // connection is not checked first.
      Request request = buildNoDupChannelUpdateTxnRequest(
        dupName, clientNumber, clientSequence, channelName);

      m_parent.send(request.getRequestMgram(), request);

      // block for response from broker
      request.join();
      IMgram reply = request.getReplyMgram();
      short replyOffset = 0;
      byte[] replyBody = reply.getRawBody();
      short retVal = ArrayUtil.readShort(replyBody, replyOffset);
      replyOffset += 2;
      return retVal;

    }

    /**
     * This is called from the connection for deleting the channel transaction information.
     * <p>
     * @param dupName id for duplicate checking
     * @param channelName the channel id that should be deleted.
     * @return the received result code
     */
    public int deleteChannelDupDetectInfo(String dupName, String channelName) throws IOException {

        // Blocks for the broker's reply and returns its short code without interpreting it.
        Request request = buildNoDupChannelDeleteTxnRequest(
                dupName, channelName);
        
        m_parent.send(request.getRequestMgram(), request);

        // block for response from broker
        request.join();
        IMgram reply = request.getReplyMgram();
        short replyOffset = 0;
        byte[] replyBody = reply.getRawBody();
        short retVal = ArrayUtil.readShort(replyBody, replyOffset);
        replyOffset += 2;
        return retVal;
        
    }


    /** Publish a message under the specified time-to-live */

  public Publication publish(IMessage messageToPublish, int ttlInSeconds, boolean wantPublication)
    throws EParameterIsNull, ESubjectNotSet, ETimeout, ENetworkFailure,
           ESecurityPolicyViolation, ETransactionFailure, EGeneralException
  {
        if (messageToPublish == null)
        {
          throw new EParameterIsNull(SessionConfig.PARAM_IS_NULL);
        }
        else
        {
            if (m_parent.hierarchicallyConnected() == false)
              throw new ENotConnected();


          if (!messageToPublish.isSubjectSet())
            throw new ESubjectNotSet();

            // The message is wrapped in a new envelope with a default label.
            Envelope envelopeToPublish = new Envelope(messageToPublish, new Label());

            envelopeToPublish.clearSysFields();

            return publishInternal(envelopeToPublish, ttlInSeconds, wantPublication, false);
        }
  }

  /** Publish a message under the specified TTL. */

  public final Publication publish(Envelope envelopeToPublish, int ttlInSeconds, boolean wantPublication)
    throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet,
           ETimeout, ENetworkFailure, ESecurityPolicyViolation,
           ETransactionFailure, EGeneralException
    {
        if (envelopeToPublish == null)
            {
            throw new EParameterIsNull("envelope");
        }

        if (m_parent.hierarchicallyConnected() == false)
            throw new ENotConnected();

        IMessage message = envelopeToPublish.getMessage();
        if (message == null)
            throw new EEmptyEnvelope();


        if (!message.isSubjectSet())
            throw new ESubjectNotSet();

      // The timestamp is set on the caller's envelope before any copy is made.
      envelopeToPublish.setTimestamp(System.currentTimeMillis());

      // Inside the broker the envelope is copied, so the following steps do not change the
      // caller's envelope. Elsewhere the caller's envelope itself is modified and sent.
      if (SessionConfig.IN_BROKER)
      {
        // make a copy of the envelope so that we don't hurt user

        envelopeToPublish = (Envelope)envelopeToPublish.clone();
      }

      envelopeToPublish.clearSysFields();

        return publishInternal(envelopeToPublish, ttlInSeconds, wantPublication, false);
    }
    
  /** Publish a message under the specified TTL.
   * The transacted parameter tells whether the send is done inside the transaction.*/
  public final Publication publish(Envelope envelopeToPublish, int ttlInSeconds, boolean wantPublication, boolean transacted)
    throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet,
           ETimeout, ENetworkFailure, ESecurityPolicyViolation,
           ETransactionFailure, EGeneralException
  {
    if (envelopeToPublish == null)
    {
      throw new EParameterIsNull("envelope");
    }
    
    if (m_parent.hierarchicallyConnected() == false)
      throw new ENotConnected();
    
    IMessage message = envelopeToPublish.getMessage();
    if (message == null)
      throw new EEmptyEnvelope();
    
    
    if (!message.isSubjectSet())
      throw new ESubjectNotSet();
    
    envelopeToPublish.setTimestamp(System.currentTimeMillis());
    
    envelopeToPublish.clearSysFields();
      
    return publishInternal(envelopeToPublish, ttlInSeconds, wantPublication, !transacted);
  }

    public Message request(IMessage requestMessage, int ttlInSeconds)
      throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
             ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        return request(requestMessage, ttlInSeconds, null);
    }

    public Message request(IMessage requestMessage, int ttlInSeconds, IJobResolver resolver)
      throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
             ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        if (m_parent.hierarchicallyConnected() == false)
          throw new ENotConnected();


        if (!requestMessage.isSubjectSet())
            throw new ESubjectNotSet();

        return (Message) requestInternal(new Envelope(requestMessage, new Label()), ttlInSeconds, resolver);

    }

    public Message requestAdmin(IMessage requestMessage, int ttlInSeconds, IJobResolver resolver)
        throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
               ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        if (m_parent.hierarchicallyConnected() == false) {
            throw new ENotConnected();
        }

        if (!requestMessage.isSubjectSet()) {
            throw new ESubjectNotSet();
        }

        Envelope env = new Envelope(requestMessage, new Label());

        // Admin requests go out at priority 12; ordinary requests keep the default label priority.
        env.getLabel().setPriority((byte) 12);

        return (Message) requestInternal(env, ttlInSeconds, resolver);

    }

    private Envelope requestEnvelope(IMessage requestMessage, int ttlInSeconds, IJobResolver resolver)
      throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        if (m_parent.hierarchicallyConnected() == false)
          throw new ENotConnected();


        if (!requestMessage.isSubjectSet())
            throw new ESubjectNotSet();

        Envelope env = new Envelope(requestMessage, new Label());

        // The reply message is wrapped in a new Envelope.
        return new Envelope(requestInternal(env, ttlInSeconds, resolver));

    }

  public Message request(Envelope requestEnvelope, int ttlInSeconds)
    throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
           ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
  {
        return request(requestEnvelope, ttlInSeconds, null);
    }

    public Message request(Envelope requestEnvelope, int ttlInSeconds, IJobResolver resolver)
      throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
             ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        if (m_parent.hierarchicallyConnected() == false)
          throw new ENotConnected();
        

        IMessage message = requestEnvelope.getMessage();
        if (message == null)
          throw new EEmptyEnvelope();


        if (!message.isSubjectSet())
          throw new ESubjectNotSet();

        if (SessionConfig.DEBUG)  {
          System.out.println("request: " + requestEnvelope.toString());
        }

        // The caller's envelope gets the timestamp, but the request tag and label changes are made
        // on the clone.
        requestEnvelope.setTimestamp(System.currentTimeMillis());

        Envelope requestClone = (Envelope)requestEnvelope.clone();

        Message reply = (Message)requestInternal(requestClone, ttlInSeconds, resolver);

        return reply;
    }

  public Envelope requestEnvelope(Envelope requestEnvelope, int ttlInSeconds, IJobResolver resolver)
    throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        if (m_parent.hierarchicallyConnected() == false)
          throw new ENotConnected();
        

        IMessage message = requestEnvelope.getMessage();
        if (message == null)
          throw new EEmptyEnvelope();


        if (!message.isSubjectSet())
          throw new ESubjectNotSet();

        if (SessionConfig.DEBUG)  {
          System.out.println("request: " + requestEnvelope.toString());
        }

        requestEnvelope.setTimestamp(System.currentTimeMillis());

        Envelope requestClone = (Envelope)requestEnvelope.clone();

        return new Envelope(requestInternal(requestClone, ttlInSeconds, resolver));
    }

  public Solicitation solicit(Envelope requestEnvelope, MessageHandler mh)
    throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
           ESecurityPolicyViolation, ETransactionFailure, EGeneralException
  {
        if (m_parent.hierarchicallyConnected() == false)
          throw new ENotConnected();


        IMessage message = requestEnvelope.getMessage();
        if (message == null)
          throw new EEmptyEnvelope();


        if (!message.isSubjectSet())
          throw new ESubjectNotSet();

      requestEnvelope.setTimestamp(System.currentTimeMillis());

        // System fields are cleared on the clone only.
        Envelope requestClone = (Envelope)requestEnvelope.clone();

      requestClone.clearSysFields();

        return solicitInternal(requestClone, mh, SYNC);
  }

    // Publishes the reply immediately; the Publication is returned when wantPublication is true.

    public Publication reply(IMessage replyMessage, Envelope requestEnvelope, boolean wantPublication) throws EEnvelopeIsNotRequest,
    ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {

        if (m_parent.hierarchicallyConnected() == false)
          throw new ENotConnected();

        Envelope replyEnvelope = new Envelope(replyMessage, (Label)requestEnvelope.getLabel().clone());

        // With ttl 0, a reply without wantPublication is sent fire-and-forget without a guarantee.
        // With wantPublication it is guaranteed but not waited on.
        return replyInternal(replyEnvelope, requestEnvelope, 0, wantPublication);

    }

    Subscription subscribeInternal(ISubject subject, Label deliveryLabel,
                                   String messageSelector,
                                   boolean useSelectorAtBroker,
                                   boolean durableStrictMessageOrder,
                                   int flowToDisk,
                                   boolean jms)
                           throws ENetworkFailure, ESecurityPolicyViolation, EInvalidTTLException, EGeneralException
    {
        Subscription subs;

        // Lock during modification of the local subscription table and any subscription objects
        // that the client creates locally.
        synchronized ( m_parent.getSubscriptionMutex() )
        {
          // The subscription is added and configured under the mutex, so no other thread sees it
          // half set up.
          subs = m_parent.addSubscription(subject);

          // The selector and its location are set only when a selector is given.
          if (messageSelector != null)
          {
            subs.setMessageSelector(messageSelector);
            subs.setSelectorAtBroker(useSelectorAtBroker);
          }

          subs.setDurableStrictMessageOrder(durableStrictMessageOrder);
          subs.setFlowToDisk(flowToDisk);
          subs.setJMSDurable(jms);

          try
          {
            subs.setDeliveryLabel(deliveryLabel);
            subs.setStatus(Subscription.ACTIVE);
          }
          catch (EGeneralException exc)
          {
            // If the failure leaves the subscription FAILED, it is reset to INACTIVE and removed
            // from the local table. In any other status it stays in the table.
            if (subs.getStatus() == Subscription.FAILED)
            {
              subs.setStatus(Subscription.INACTIVE);

              m_parent.removeSubscription(subject);
            }

            throw exc;
          }
        }

        return subs;
    }

  // Internal method to build the message that will be used for a subscribe request.
  protected Message buildSubscribeRequest(ISubject subject,
                                       Label deliveryLabel,
                                       String messageSelector,
                                       boolean useSelectorAtBroker,
                                       boolean durableStrictMessageOrder,
                                       int flowToDisk,
                                       boolean jms)
                                       throws EInvalidSubjectSyntax
  {
    // Field order is the wire format. Brokers with session version 28 or later take the newer
    // request.
    int serverCount = m_parent.getBrokerSessionVer();

    // Brokers with session version 28 or later take the subscribeP28 request.
    if ( serverCount >= 28 )
    {
      Message reqMsg = new Message( SessionConfig.getAdminPrefix(
                                    m_parent.getEffectiveUid(),
                                    m_parent.getApplicationId() ) + ".subscribeP28" );
      try
      {
        subject.writeToStream(new WrappedDataOutputStream(reqMsg));
        deliveryLabel.serialize(reqMsg);

        // A null selector is written as an empty string.
        if (messageSelector == null)
          messageSelector = "";

        reqMsg.writeUTF(messageSelector);
        reqMsg.writeInt(flowToDisk);
        
		/* selector at broker, durable strict message order and JMS durability flags */
        byte clientFlags = 0;
        // Flags are bits 1, 2 and 4; for example, a selector at the broker plus JMS gives 5.
        if (useSelectorAtBroker)
        	clientFlags |= 1;
        if (durableStrictMessageOrder)
            clientFlags |= 2;
        if (jms)
        	clientFlags |= 4;

        reqMsg.write(clientFlags);
        return reqMsg;
      }
      catch (IOException iox1)
      {
        throw new EInvalidSubjectSyntax(
            prMessageFormat.format(prAccessor.getString("STR138"), new Object[]{iox1.toString()}) );
      }
    }
    // Old broker being used. Do subscribe the old way.
    else
    {
      // The older format writes the subject as a string, followed by two separate booleans. It
      // carries no JMS flag.
      Message reqMsg = new Message( SessionConfig.getAdminPrefix(
                                            m_parent.getEffectiveUid(),
                                            m_parent.getApplicationId() ) + ".subscribe" );
      try
      {
        reqMsg.writeUTF(subject.getSubjectString());

        deliveryLabel.serialize(reqMsg);

        if (messageSelector == null)
          messageSelector = "";

        reqMsg.writeUTF(messageSelector);
        reqMsg.writeBoolean(useSelectorAtBroker);
        reqMsg.writeBoolean(durableStrictMessageOrder);
        reqMsg.writeInt(flowToDisk);
        return reqMsg;
      }
      catch (IOException iox)
      {
        throw new EInvalidSubjectSyntax(
            prMessageFormat.format(prAccessor.getString("STR138"), new Object[]{iox.toString()}) );
      }
    }
  }

  // Internal method to build the message that will be used for a unsubscribe request.
  protected Message buildUnsubscribeRequest(ISubject subject)
                                            throws EInvalidSubjectSyntax
  {
    int serverCount = m_parent.getBrokerSessionVer();

    // Brokers with session version 28 or later take the unsubscribeP28 request.
    if ( serverCount >= 28 )
    {
      Message msg = new Message( SessionConfig.getAdminPrefix(
                                        m_parent.getEffectiveUid(),
                                        m_parent.getApplicationId() ) +
                                        ".unsubscribeP28" );

      try
      {
        subject.writeToStream(new WrappedDataOutputStream(msg));
      }
      catch (IOException iox)
      {
        throw new EInvalidSubjectSyntax(
            prMessageFormat.format(prAccessor.getString("STR138"), new Object[]{iox.toString()}) );
      }
      return msg;
    }
    else // old broker.
    {
      Message msg = new Message( SessionConfig.getAdminPrefix(
                                        m_parent.getEffectiveUid(),
                                        m_parent.getApplicationId() ) +
                                        ".unsubscribe" );

      try
      {
        // The older unsubscribe request starts with an int 0 before the subject string.
        msg.writeInt(0);
        msg.writeUTF(subject.getSubjectString());
      }
      catch (IOException iox)
      {
        throw new EInvalidSubjectSyntax(
            prMessageFormat.format(prAccessor.getString("STR138"), new Object[]{iox.toString()}) );
      }
      return msg;
    }
  }

    // Publishes the envelope without a parent request.

    public Publication publishInternal(Envelope envelopeToPublish, int ttlInSeconds, boolean wantPublication, boolean nonTransactedMode)
      throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure,
             ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
      return publishInternal(envelopeToPublish, ttlInSeconds, wantPublication, nonTransactedMode, null);
    }

  // Publishes the envelope; a non-null request is linked to the guaranteed publication.
  // The Publication is returned only when wantPublication is true.
  public final Publication publishInternal(Envelope envelopeToPublish, int ttlInSeconds, boolean wantPublication, boolean nonTransactedMode, Request request)
    throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure,
           ESecurityPolicyViolation, ETransactionFailure, EGeneralException
  {
    // mgram type 11 is an AAF mgram
    boolean aaf = envelopeToPublish.getMgram().getType() == 11;

    // When nonTransactedMode is true the envelope is sent outside the session transaction.
    // requestInternal passes true, so requests never carry the transaction id.
    if (nonTransactedMode == false) {
      switch ( m_txnstate )
      {
      case NO_TXN:
          // no txn
          break;

      // A LOCAL transaction is promoted to a broker transaction on first use.
      // startAgentTransaction sets m_tid and moves the state to AGENT before the fall-through
      // stamps the tid on the envelope.
      case LOCAL:
          // we auto start a local txn
          this.startAgentTransaction();

          // Fall through

      case AGENT:
          envelopeToPublish.setTxn(m_tid);
          break;

      // A prepared transaction accepts no further publishes.
      case LOCAL_PREPARED:
      case PREPARED:
          // we can't proceed. transaction already prepared.
          throw new ETransactionAlreadyPrepared("");
      }
    }

    // For ordinary publishes the listener's job is the request, which may be null. AAF publishes
    // replace this listener below with one bound to the publication job.
    IMgramEnqueuedToSendListener txnPublishListener = new MgramEnqueuedToSendListener(request, envelopeToPublish);
    
    // ttl 0 without a wanted Publication takes a fire-and-forget path: no tracking number, no job
    // and no wait, and the envelope is not marked guaranteed.
    if ((ttlInSeconds == ASYNC) && !wantPublication)
    {
        // Only envelopes with a rejection tracker are marked rejectable.
        if (envelopeToPublish.getRejectionTracker() != null)
          envelopeToPublish.setRejectable(true);

        m_parent.send(envelopeToPublish, txnPublishListener);
        return null;
    }

    long trackingNum;

    // Every other ttl and wantPublication combination is guaranteed. A fresh tracking number ties
    // the broker's ack to the job registered below.
    trackingNum = m_parent.genPubTrackingNum();

    envelopeToPublish.setGuaranteed(trackingNum);
    
    // AAF publishes are resolved by an AAFJobResolver.
    IJobResolver resolver = null;

    if (aaf)
    {
        resolver = new AAFJobResolver(envelopeToPublish, m_parent);
    }    
    
    Publication job = new Publication(m_parent, envelopeToPublish.getMessage().getSubject(), resolver);

    // The job keeps the envelope only when a rejection tracker is attached.
    if (envelopeToPublish.getRejectionTracker() != null)
       job.setEnvelope(envelopeToPublish);

    if (aaf)
    {
      // AAF jobs start HELD and use a listener bound to the job, which sets SENT once
      // the mgram is queued for sending.
      job.setStatus(Job.HELD);

      txnPublishListener = new MgramEnqueuedToSendListener(job, envelopeToPublish);
    }

    // Links the guaranteed publication to the request object.
    if (request != null)
    {
      request.setGuarPub(job);
    }

    // Jobs created on the connection's recovery thread are registered through the recovery
    // variant.
    if (m_parent.isRecoveryThread())
    {
        m_parent.addJobForRecoveryPurposes(trackingNum, job);
    }
    else
    {
        m_parent.addJob(trackingNum, job);
    }
   

    // The job is registered before the connection check and the send, so an ack arriving right
    // after the send finds it. On disconnect or send failure it is removed again, so no job is
    // left waiting.
    if (m_parent.hierarchicallyConnected() == false)
    {
        m_parent.removeJob(trackingNum);
        throw new ENotConnected();
    }

    // SYNC (-1) sends and blocks until the job completes; 0 sends without waiting; any other value
    // waits up to that many seconds.
    switch (ttlInSeconds)
    {
    case SYNC:
        try
        {
            m_parent.send(envelopeToPublish, txnPublishListener);
        }
        catch (EGeneralException exc)
        {
            m_parent.removeJob(trackingNum);
            throw exc;
        }
        job.join();
        break;

    case ASYNC:
        try
        {
            m_parent.send(envelopeToPublish, txnPublishListener);
        }
        catch (EGeneralException exc)
        {
            m_parent.removeJob(trackingNum);
            throw exc;
        }
        break;

    default:
        // Multiplying by 1000L keeps the product in long; an int product would overflow from
        // 2,147,484 seconds upward. For example, ttl 30 gives 30000 ms.
        long timeout = ttlInSeconds * 1000L;
        long deadline = System.currentTimeMillis() + timeout;
        try
        {
            m_parent.send(envelopeToPublish, timeout, txnPublishListener);
        }
        catch (EGeneralException exc)
        {
            m_parent.removeJob(trackingNum);
            throw exc;
        }
        // Waits only for what is left of the deadline after sending. The argument is zero or
        // negative when the send itself used the whole timeout.
        job.joinMillis(deadline - System.currentTimeMillis());
        break;
    }

    // Job status -3 is reported as EIntegrityCompromised, after any wait has finished.
    if (job.getStatus() == -3)
            throw new EIntegrityCompromised();

    // Without wantPublication the caller gets null even though the publication was tracked.
    if (wantPublication == true)
    {
        return job;
    }
    else
    {
        return null;
    }
  }

    // Marks the envelope as a reply to the request and publishes it.

    private Publication replyInternal(Envelope envelopeToPublish, Envelope requestEnvelope, int ttl, boolean wantPublication) throws EEnvelopeIsNotRequest,
    ETimeout, EInterrupted, ENetworkFailure,
    ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
      // System fields are cleared first, then the reply link to the request is set.
      envelopeToPublish.clearSysFields();
      envelopeToPublish.setReply(requestEnvelope);
      return publishInternal(envelopeToPublish, ttl, wantPublication, false);
    }

    private IMessage requestInternal(Envelope requestEnvelope, int ttlInSeconds, IJobResolver resolver) throws ETimeout, EInterrupted,
    ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        long startTime = 0;
        boolean ttl = false;

        requestEnvelope.clearSysFields();

        // The request object is registered first. Its tag goes into the envelope so the reply can
        // be routed back to it.
        Request requestObj = new Request(requestEnvelope, resolver); // object used to wait for replies

        // convert requestObj to a real request in the protocol
        int requestTag = m_parent.addRequest(requestObj);

        requestEnvelope.setRequest(requestTag, m_parent.getClientAddrSubject());

        // The label is replaced by a copy, so setting the reply priority does not change the label
        // the envelope was built with.
        Label reqLabel = (Label)requestEnvelope.getLabel().clone();

        reqLabel.setReplyPriority((byte) 10);

        requestEnvelope.setLabel(reqLabel);        

        // Any ttl other than SYNC and 0 bounds the reply wait. SYNC and 0 wait for the reply
        // without a limit.
        if (ttlInSeconds != SYNC && ttlInSeconds != ASYNC)
        {
          startTime = System.currentTimeMillis();
          ttl = true;
		}

        // Sent outside the transaction and linked to the request object. With ttl 0 the publish
        // itself does not wait.
        publishInternal(requestEnvelope, ttlInSeconds, false, true, requestObj);


        if (ttl)
        {
          long diffinmill = (System.currentTimeMillis() - startTime);

          // The reply wait is what the publish left of the ttl. For example, ttl 5 with a 1200 ms
          // publish waits 3800 ms, and a publish that used the whole ttl throws ETimeout without
          // waiting.
          long actualWait = ttlInSeconds * 1000L- diffinmill;
          
          if (actualWait <= 0L) {
            throw new ETimeout(SessionConfig.REQ_TIMEOUT);
          }
          else {
            requestObj.joinMillis(actualWait);
          }


        }
        else // join forever
        {
          requestObj.join();
        }


       return requestObj.getReply().getMessage();

    }

    /**
     * Register a message handler and publish the solicitation.
     */

    public Solicitation solicitInternal(Envelope requestEnvelope, MessageHandler mh, int ttlInSeconds)
    throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound,
           ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {

       if (m_parent.hierarchicallyConnected() == false)
            throw new ENotConnected();


       IMessage message = requestEnvelope.getMessage();
       if (message == null)
          throw new EEmptyEnvelope();


      if (!message.isSubjectSet())
         throw new ESubjectNotSet();

       // Solicitations can join a transaction. In LOCAL a broker transaction is begun first.
       switch ( m_txnstate )
       {
       case NO_TXN:
           // no txn
           break;

       // No fall-through is needed, because startAgentTransaction leaves the state AGENT, which
       // the check below picks up.
       case LOCAL:
           // we auto start a local txn
           this.startAgentTransaction();
           break;

       case AGENT:
           break;

       case LOCAL_PREPARED:
       case PREPARED:
           // we can't proceed. transaction already prepared.
           throw new ETransactionAlreadyPrepared("");
       }

       m_parent.addMessageHandler(mh);

      Solicitation sol = m_parent.addSolicitation(requestEnvelope, mh);

      // The solicitation's tracking number marks the envelope as a request.
      requestEnvelope.setRequest(sol.getTracking(), m_parent.getClientAddrSubject());

       // Recorded so that a rollback cancels it.
       if (m_txnstate == AGENT)
           m_txnSols.addElement(sol);

       try {
          // Published inside the transaction, since nonTransactedMode is false.
          publishInternal(requestEnvelope, ttlInSeconds, false, false);
       }
       catch (EGeneralException exc) {
          // On a failed publish the solicitation is cancelled before the exception propagates.
          sol.cancel();
          throw exc;
      }

      return sol;
    }

    protected final Envelope buildDefaultEnvelope(IMessage initialMessage) {
                Label deliveryLabel = new Label();
                Envelope requestEnvelope = new Envelope(initialMessage, deliveryLabel);
        return (requestEnvelope);
    }

  public boolean isPublishAllowed(String subject)
  {
    return isOperationAllowed("PUBLISH", subject);
  }

  public boolean isSubscribeAllowed(String subject)
  {
    return isOperationAllowed("SUBSCRIBE", subject);
  }

  public boolean isGuaranteedAllowed(String subject)
  {
    return isOperationAllowed("GUARANTEE", subject);
  }

  /**
   * Answers false for an unusable or disconnected connection, a null or empty subject, or any
   * exception from the admin request.
   */
  private boolean isOperationAllowed(String operation, String subject)
  {
    boolean allowed = false;

    if (!m_parent.unusable() && m_parent.hierarchicallyConnected()) {
      if (subject != null && subject.compareTo("") != 0) {
        try {
          Message requestMessage = new Message(m_parent.getAdminPrefix() + "." + "isOperationAllowed");
          requestMessage.writeUTF(operation);
          requestMessage.writeUTF(subject);
          Message reply = this.request(requestMessage, m_parent);
          allowed = reply.readBoolean();
        }
        catch (Exception e) {
          allowed = false;
        }
      }
    }
    return allowed;
  }

  //%% Local transaction management

  //% start local transaction
    private void startAgentTransaction()
            throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
        // Begins a broker transaction and blocks for its id. Used by beginWork and to promote
        // LOCAL on first use.
        try {

            Request request = buildLocalBeginTransactionRequest();

            m_parent.send(request.getRequestMgram(), request);

            request.join();

            IMgram reply = request.getReplyMgram();
            short replyOffset = 0;
            byte[] replyBody = reply.getRawBody();

            // Reply layout: a short code, four skipped bytes, then the tid at bytes 6-9.
            short retVal = ArrayUtil.readShort(replyBody, replyOffset);
            replyOffset += 2;
            replyOffset += 4; // for rep. tx number

            setNextTx(ArrayUtil.readInt(replyBody, replyOffset));
        }
        catch (ENoSubscribersFound e)
        {
            // A request with no subscriber is reported as a lost admin client.
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        }
        catch (EGeneralException e) {
            throw e;
        }                             

    }

  //% build request for begin transaction
    private Request buildLocalBeginTransactionRequest()
    {
        // Each builder registers the Request first because its tag is embedded in the mgram. The
        // xonce flag follows the fault tolerance setting.
        Request request = new Request((Envelope)null, m_parent);
        int requestTag = m_parent.addRequest(request);

        IMgram requestMgram =  MgramFactory.getMgramFactory().buildBeginTxnRequest(m_parent.isFaultToleranceEnabled(),
                    requestTag, m_parent.getClientId(), m_parent.getChannel());

        request.setRequestMgram(requestMgram);
        request.setXonce(m_parent.isFaultToleranceEnabled());
        return request;

    }

    private Request buildLocalCommitTransactionRequest(boolean newTxn, String dupName,
        long dupTag,boolean bUseDupClientTable, int dupChannel,
        String  durableName)
    {
        Request request = new Request((Envelope)null, m_parent);
        int requestTag = m_parent.addRequest(request);

        IMgram requestMgram = null;

		// A null dupName gives a plain commit. Otherwise the commit uses name and tag duplicate
		// detection, or the channel table variant with the channel and durable name.
		if (dupName == null) {
			requestMgram =  MgramFactory.getMgramFactory().buildCommitTxnRequest(m_parent.isFaultToleranceEnabled(),
				newTxn, m_tid,  requestTag, m_parent.getClientId(), m_parent.getChannel());
		}
		else {
			/* for duplicate detection enabled Mgram */
			if (bUseDupClientTable==false) {
			requestMgram =  MgramFactory.getMgramFactory().buildNoDupCommitTxnRequest(m_parent.isFaultToleranceEnabled(),
				newTxn, m_tid,  requestTag, m_parent.getClientId(), m_parent.getChannel(), dupName, dupTag);
			}
			else {
			// dup channel case
			requestMgram =  MgramFactory.getMgramFactory().buildNoDupChannelCommitTxnRequest(m_parent.isFaultToleranceEnabled(),
				newTxn, m_tid,  requestTag, m_parent.getClientId(), m_parent.getChannel(), dupName, dupTag, dupChannel, durableName);
			}
		}
        request.setRequestMgram(requestMgram);
        request.setXonce(m_parent.isFaultToleranceEnabled());

		return request;
    }

    private Request buildGlobalCommitTransactionRequest(boolean newTxn, Object xid)
    {
	Request request = new Request((Envelope)null, m_parent);
        int requestTag = m_parent.addRequest(request);
        // A global commit is XA operation 3 on the current tid.
        IMgram requestMgram =  MgramFactory.getMgramFactory().buildExtendedTxnRequest(m_parent.isFaultToleranceEnabled(), newTxn, 
                                m_tid, requestTag, m_parent.getClientId(), m_parent.getChannel(), (XidImpl)xid, 3);

        request.setRequestMgram(requestMgram);
        request.setXonce(m_parent.isFaultToleranceEnabled());

            return request;
    }

    private Request buildLocalAbortTransactionRequest(boolean newTxn)
    {
        Request request = new Request((Envelope)null, m_parent);
        int requestTag = m_parent.addRequest(request);

        IMgram requestMgram =  MgramFactory.getMgramFactory().buildAbortTxnRequest(m_parent.isFaultToleranceEnabled(),
                    newTxn, m_tid,  requestTag, m_parent.getClientId(), m_parent.getChannel());

        request.setRequestMgram(requestMgram);
        request.setXonce(m_parent.isFaultToleranceEnabled());
        return request;
    }

    public void setTxnMgrUsed(boolean used) {
        m_isTxnMgrUsed = used;
    }

    public boolean isTxnMgrUsed() {
        return m_isTxnMgrUsed;
    }

    // start Channel Transactional Protocol

    private Request buildNoDupChannelUpdateTxnRequest(String dupName, long dupTag, int channelClientNumber, String channelName)
    {
        Request request = new Request((Envelope)null, m_parent);
        int requestTag = m_parent.addRequest(request);

        IMgram requestMgram =  MgramFactory.getMgramFactory().buildNoDupChannelUpdateTxnRequest(m_parent.isFaultToleranceEnabled(),
                requestTag, m_parent.getClientId(), m_parent.getChannel(), dupName, dupTag,
                channelClientNumber, channelName);

        request.setRequestMgram(requestMgram);
        request.setXonce(m_parent.isFaultToleranceEnabled());
        return request;
    }
    
        private Request buildNoDupChannelDeleteTxnRequest(String dupName, String channelName)
    {
        Request request = new Request((Envelope)null, m_parent);
        int requestTag = m_parent.addRequest(request);

        IMgram requestMgram =  MgramFactory.getMgramFactory().buildNoDupChannelDeleteTxnRequest(m_parent.isFaultToleranceEnabled(),
                requestTag, m_parent.getClientId(), m_parent.getChannel(), dupName, channelName);

        request.setRequestMgram(requestMgram);
        request.setXonce(m_parent.isFaultToleranceEnabled());
        return request;
    }
    // end Channel Transactional Protocol

    //start XA Transactional Protocol

    public void beginGlobalTransaction(Object xid)
            throws EUnusableConnection, EAlreadyInTransaction,
                            ETransactionFailure, EXADuplicateXidException,
                            ENotConnected, EGeneralException{
        // Only sessions built with xaTxn true may start a global transaction.
        if (!this.isXATxn()) throw new EUsage(99, "non XA txn should not start by this method.");
        if (xid==null) throw new EParameterIsNull("xid");
        if (m_parent.unusable()) throw new EUnusableConnection();
        if (m_txnstate != NO_TXN) throw new EAlreadyInTransaction();

        try {
            // Operation 0 begins the transaction. The reply is a short code, four skipped bytes,
            // then the new tid at bytes 6-9.
            byte[] replyBody = requestXATxnOperation(false, xid, 0);
	    short offset = 0;

	    short retVal = ArrayUtil.readShort(replyBody, offset);
	    offset += 2;
            
	    switch (retVal) {
                case 0:

		offset += 4; // for reply tx-id. not used for response
		m_tid = ArrayUtil.readInt(replyBody, offset);
                m_txnstate = AGENT; 
		// Registered so the connection can find this session by its tid.
		m_parent.addSessionTid(this, m_tid);
		break;

                case 11:
		throw new EXADuplicateXidException(xid.toString());

                default:
                throw new ETransactionFailure(126,SessionConfig.INVALID_BEG_TXN_REPLY);
	   }
        } // end try
        catch (ESecurityPolicyViolation sx)
            {
                // Security exception; don't bother building a new transaction
            throw sx;
        }
        catch (ENoSubscribersFound e)
          {
            // Admin client died
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        }
	catch (EXADuplicateXidException e) {
            throw e;
        }
	catch (EInterrupted ex) {
            throw ex;
        }
	catch (ENotConnected nfx) {
            throw nfx;
        }
	catch (ENetworkFailure nfx) {
            throw nfx;
        }
	catch (EGeneralException gx) {
	    throw gx;
	}
    } // end of beginGlobalTransaction()


    public void resumeGlobalTransaction(Object xid)
            throws EUnusableConnection, ETransactionFailure, EXAThereIsNoXidException, ENotConnected, EGeneralException
    {
        if (xid==null) throw new EParameterIsNull("xid");
        if (m_parent.unusable()) throw new EUnusableConnection();

        try {
             // Operation 5. On code 0 the session becomes AGENT under its current m_tid, whatever
             // state it was in before.
             byte[] replyBody = requestXATxnOperation(false, xid, 5);

             short offset = 0;
             
             short retVal = ArrayUtil.readShort(replyBody, offset);
             offset += 2;

	     switch (retVal) {
	     case 0:
	       m_txnstate = AGENT; 
	       break;

	     case 2:
	       throw new ETransactionFailure(126, "txn("
					     + m_tid + ") not found in broker.");

	     case 3:
               throw new ETransactionFailure(126, "txn("
					     + m_tid + ") sequence error in broker.");

	     case 12: /* for XA-txn */
	       throw new EXAThereIsNoXidException(xid.toString());

	     default:
                throw new ETransactionFailure(126,SessionConfig.INVALID_BEG_TXN_REPLY);
	     }

        }
        catch (ENoSubscribersFound e){
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        }
	catch (ENotConnected nfx) {
            throw nfx;
        }
        catch (IOException iox)
        {
	  throw new ETransactionFailure(126, prAccessor.getString("INVALID_END_TXN_REPLY"));
        }
    } // end of resumeGlobalTransaction()

    public void joinGlobalTransaction(Object xid)
            throws EUnusableConnection, ETransactionFailure, EXAThereIsNoXidException, ENotConnected, EGeneralException
    {
        if (xid==null) throw new EParameterIsNull("xid");
        if (m_parent.unusable()) throw new EUnusableConnection();

        try {
	    // Operation 4. On code 0 the session becomes AGENT under its current m_tid, whatever state
	    // it was in before.
	    byte[] replyBody = requestXATxnOperation(false, xid, 4);

	    short retVal = ArrayUtil.readShort(replyBody, 0);

	    switch (retVal) {
	    case 0:
	      m_txnstate = AGENT; 
	      break;

	    case 2:
	      throw new ETransactionFailure(126, "txn("
					    + m_tid + ") not found in broker.");

	    case 3:
	      throw new ETransactionFailure(126, "txn("
					    + m_tid + ") sequence error in broker.");

	    case 12: /* for XA-txn */
	      throw new EXAThereIsNoXidException(xid.toString());

	    default:
	      throw new ETransactionFailure(126,SessionConfig.INVALID_BEG_TXN_REPLY);
	    }
            
        }
        catch (ENoSubscribersFound e){
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        }
	catch (ENotConnected nfx) {
            throw nfx;
        }
      catch (IOException iox)
      {
	throw new ETransactionFailure(126, prAccessor.getString("INVALID_END_TXN_REPLY"));
      }
    } // end of joinGlobalTransaction()

    public void endGlobalTransaction(Object xid)
            throws EParameterIsNull, EUnusableConnection, ENotConnected,  ENetworkFailure, EXAThereIsNoXidException, ETransactionFailure
    {
        if (xid==null) throw new EParameterIsNull("xid");
        if (m_parent.unusable()) throw new EUnusableConnection();

        try
        {
          // Operation 1. No outcome changes the session state.
          byte[] replyBody = requestXATxnOperation(false, xid, 1);

	  short offset = 0;
              
              short retVal = ArrayUtil.readShort(replyBody, offset);
              offset += 2;
              switch (retVal)
              {
                case 0:
		  break;

                case 2:
		  throw new ETransactionFailure(126, "txn("
						+ m_tid + ") not found in broker.");

		case 3:
		  throw new ETransactionFailure(126, "txn("
						+m_tid + ") sequence error in broker.");

		case 12: /* for XA-txn */
		  throw new EXAThereIsNoXidException(xid.toString());

                default:
                    throw new ETransactionFailure(126,SessionConfig.INVALID_BEG_TXN_REPLY);
              }

         }
         catch (ENoSubscribersFound e)
          {
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
          }
	  catch (ENotConnected nfx) {
            throw nfx;
        }
         catch (IOException iox)
         {
	   throw new ETransactionFailure(126, prAccessor.getString("INVALID_END_TXN_REPLY"));
	  }

    }

    public void suspendGlobalTransaction(Object xid)
            throws EParameterIsNull, EUnusableConnection, ENotConnected, ENetworkFailure, EXAThereIsNoXidException, ETransactionFailure
    {
        if (xid==null) throw new EParameterIsNull("xid");
        if (m_parent.unusable()) throw new EUnusableConnection();
        try
        {
          // Operation 6. No outcome changes the session state.
          byte[] replyBody = requestXATxnOperation(false, xid, 6);

	  short offset = 0;
              short retVal = ArrayUtil.readShort(replyBody, offset);
              offset += 2;

              switch (retVal)
              {
                case 0:
                  break;

                case 2:
		  throw new ETransactionFailure(126, "txn("
						+ m_tid + ") not found in broker.");

                case 3:
                          throw new ETransactionFailure(126, "txn("
						+m_tid + ") sequence error in broker.");

		case 12: /* for XA-txn */
		  throw new EXAThereIsNoXidException(xid.toString());

                default:
                    throw new ETransactionFailure(126,SessionConfig.INVALID_BEG_TXN_REPLY);
               }

         }
         catch (ENoSubscribersFound e)
          {
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
          }
	 catch (ENotConnected nfx) {
	    throw nfx;
	 }
         catch (IOException iox)
         {
           throw new ETransactionFailure(126, prAccessor.getString("INVALID_END_TXN_REPLY"));
          }
    } // end of suspendGlobalTransaction()

    public Vector getPreparedGlobalTransactions()
        throws EUnusableConnection, ENetworkFailure, ETransactionFailure
    {
        if (m_parent.unusable()) throw new EUnusableConnection();
        Vector enlisted = new Vector();
        try {
            IJob terminator = null;
            Message msg = new Message(m_parent.getAdminPrefix()+".getPreparedGlobalTransactions");
            
            msg = request(msg, m_parent);
            // The reply is a count followed by that many serialized xids. A count of 0 or less
            // gives an empty vector.
            int n = msg.readInt();
            int count=0;
            while (count<n) {
		Object xid = (Object)msg.readObject();
		enlisted.addElement(xid);
		count++;
	    }
        } 
	catch (ENoSubscribersFound e) {
	  // Admin client died
	  throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        }
	catch (ClassNotFoundException ce) {
	  throw new ENetworkFailure(176, "ClassNotFound from rep.readObject()");
	}
        catch (IOException iox)
        {
            throw new ETransactionFailure(126, prAccessor.getString("INVALID_END_TXN_REPLY"));
        }
    return enlisted;
    }

    public boolean isThereXid(Object xid)
	throws EParameterIsNull, EUnusableConnection, ENetworkFailure, ETransactionFailure
    {
	if (xid==null) throw new EParameterIsNull("xid");
	if (m_parent.unusable()) throw new EUnusableConnection();

	short offset = 0;

	try {
	  IJob terminator = null;
	  Message msg = new Message(m_parent.getAdminPrefix()+".isThereXid");
	  // The xid is written with writeObject, and the broker answers with one boolean.
	  msg.writeObject(xid);
	  msg=request(msg,m_parent);
	  return msg.readBoolean();
	}
	catch (ENoSubscribersFound e) {
	  // Admin client died
	  throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
	}
	catch (IOException iox) {
	  throw new ETransactionFailure(126, prAccessor.getString("INVALID_END_TXN_REPLY"));
	}
    }

    //end XA Transactional Protocol


    void addToPendingStorageAck(Envelope env)
    {
      // Created lazily on the first transacted publish under fault tolerance.
      // setMinTxnEnqueuePriority, receivedStorageAck and removePendingTxnMsg lock this list
      // directly and so expect it to exist.
      if (m_txnMsgsPendingStorageAck == null)
        m_txnMsgsPendingStorageAck = new ArrayList();
    
      synchronized (m_txnMsgsPendingStorageAck) {          
        if (SessionConfig.DEBUG)
          System.out.println("adding " + env.getMgram().memoryLength() + " bytes to txn buffer limiter");

        if (SessionConfig.DEBUG)
            System.out.println("adding msg " + env.getGuarTracking() + " of txn " + env.getMgram().getTxnId() + " to pending storage ack list");

        // Entries are appended in enqueue order, which receivedStorageAck relies on for its
        // cumulative removal.
        m_txnMsgsPendingStorageAck.add(new Long(env.getGuarTracking()));
      }
    }

    /**
     * Storage acks are cumulative. An ack for tracking T removes every pending entry from the head
     * of the list up to and including the first occurrence of T; for example, pending [5, 7, 9]
     * and an ack for 7 leaves [9]. If T is not pending, indexOf gives -1 and nothing is removed.
     */
    void receivedStorageAck(long tracking)
    {
      Vector removedAcks = new Vector();
    
      synchronized (m_txnMsgsPendingStorageAck) {
        int index = m_txnMsgsPendingStorageAck.indexOf(new Long(tracking));
      
        // Removing index 0 repeatedly works because the entries to drop are exactly the first
        // index+1 entries in insertion order.
        for (int k = 0; k <= index; k++) {
          long ack = ((Long)m_txnMsgsPendingStorageAck.remove(0)).longValue();
          removedAcks.add(new Long(ack));
        }
      }
      
      // The connection is called only after the list lock is released, so its ack and job handling
      // never run while this list is locked.
      for (int k = 0; k < removedAcks.size(); k++)
      {  
        long ack = ((Long)removedAcks.elementAt(k)).longValue();
  
        if (SessionConfig.DEBUG)
          System.out.println("receivedStorageAck(): removing msg " + ack + " from pending storage ack list");
        
        // Removes the message from the connection's unacked list. A null result means it was
        // already gone, and that case is only traced.
        IMgram unstoredMgram = m_parent.getConnectionInfo().ack(ack, null);
        
        // release the job even if the mgram is no longer in the unacked list
        m_parent.terminateJob(ack, 0);
        
      	if (unstoredMgram != null) {
        	if (SessionConfig.DEBUG) System.out.println("receivedStorageAck(): subtracting " + unstoredMgram.memoryLength() + " from txn buffer limiter");
        }
      }
    }

    /**
     * Drops every pending storage entry and removes each one from the connection's unacked list.
     * Unlike receivedStorageAck, it does not terminate the publication jobs. It does nothing when
     * fault tolerance is off, because the list is only filled in that mode.
     */
    void removeAllPendingTxnMsgs() {
      if (!m_parent.isFaultToleranceEnabled())
          return;
    
      if (m_txnMsgsPendingStorageAck == null)
        return;
    
      synchronized (m_txnMsgsPendingStorageAck) {
          boolean hadMsgs = !m_txnMsgsPendingStorageAck.isEmpty();
          if (!hadMsgs)
              return;
          
          // Removal goes through the iterator so the list stays consistent while it is walked
          // under the lock.
          Iterator iter = m_txnMsgsPendingStorageAck.iterator();
          while (iter.hasNext()) {
            long ack = ((Long)iter.next()).longValue();
            iter.remove();
      
            if (SessionConfig.DEBUG)
              System.out.println("removeAllPendingTxnMsgs(): removing msg " + ack + " from pending storage ack list");
      
            IMgram unstoredMgram = m_parent.getConnectionInfo().ack(ack, null);
      
            if (unstoredMgram != null)
            {
              if (SessionConfig.DEBUG) System.out.println("removeAllPendingTxnMsgs(): subtracting " + unstoredMgram.memoryLength() + " from txn buffer limiter");
            }
          }
      }
    }

    /**
     * ArrayList.remove(Object) drops only the first entry equal to tracking.
     */
    void removePendingTxnMsg(long tracking, IMgram mgram)
    {
      synchronized (m_txnMsgsPendingStorageAck) {
        m_txnMsgsPendingStorageAck.remove(new Long(tracking));
      }
    }

    /**
     * Runs when a mgram is queued for sending. Under fault tolerance a transacted mgram's tracking
     * number is added to the pending storage list, and the job, if any, moves to status 1.
     */
    class MgramEnqueuedToSendListener implements IMgramEnqueuedToSendListener {

        private Job m_job = null;
        private Envelope m_env = null;

        MgramEnqueuedToSendListener(Job job, Envelope env) {
            m_job = job;
            m_env = env;
        }

        @Override
        public void enqueuedToSend(IMgram guarMgram) {

            if (m_parent.isFaultToleranceEnabled() && guarMgram.hasTxn()) {
                addToPendingStorageAck(m_env);
            }

            if (m_job != null) {
                m_job.setStatus(Job.SENT);
            }
        }
    }

    /**
     * Acks collected for one tag by batchAck. Plain envelopes keep their arrival order;
     * split-delivery parts are held apart until iterator() chooses between a parent ack and part
     * acks.
     */
    private class EnvelopeAckList {
      private ArrayList m_ackedEnvs = new ArrayList();
      private LongHashTable m_splitDeliveryAcks = new LongHashTable();
      
      private final void addAck(Envelope e) {  	 
         if (e.isSplitDeliveryPart()) {  //handle different types of envelopes in the collection
            // Parts are grouped by guaranteed tracking number, so every part sharing one number is
            // judged together in iterator().
            ArrayList subCollection =  (ArrayList)m_splitDeliveryAcks.get(e.getGuarTracking()); //key by the tracking number
            if (subCollection == null) {
               // Sized from the unacked part count reported by the first part seen; this is only
               // the initial capacity and the list can grow.
               subCollection = new ArrayList(e.getUnackedSplitDeliveryCount());
               m_splitDeliveryAcks.put(e.getGuarTracking(), subCollection);
            }
            subCollection.add(e);
         }
         else {
           m_ackedEnvs.add(e);
         }
      }
      
      
      /**
       * A list that holds only split-delivery groups is not empty, so it still starts a batch
       * mgram.
       */
      private boolean isEmpty() {
        return m_ackedEnvs.isEmpty() && m_splitDeliveryAcks.isEmpty();
      }
    
      
       /**
        * Flattens the collected acks for sending and has side effects: split-delivery groups are
        * moved into m_ackedEnvs and the split table is cleared, so a second call returns the same
        * flat list without regrouping.
        */
       private Iterator iterator() {                    
           Enumeration splitDeliveryIter = m_splitDeliveryAcks.elements();
           while (splitDeliveryIter.hasMoreElements()) {
              ArrayList subCollection = (ArrayList)splitDeliveryIter.nextElement(); 
              for (int k = 0; k < subCollection.size(); k++) {
                 Envelope e = (Envelope)subCollection.get(k);
                 // Only the first part of each group decides. If it reports no more unacked parts
                 // than the group holds, the parent is acked in place of all parts. For example, 3
                 // parts collected with a count of 3 give one parent ack, while 2 parts collected
                 // with a count of 3 are both added singly.
                 if (k == 0 && e.getUnackedSplitDeliveryCount() <= subCollection.size()) {    
                    if (SessionConfig.DEBUG) System.out.println("Substituting split delivery parent for batched ack of: subject: " + e.getSubject().getSubjectString() + 
                                                          " trk: " + e.getGuarTracking()+ " p sub: " + e.getSplitDeliveryParent().getSubject().getSubjectString() + " p trk: " + e.getSplitDeliveryParent().getGuarTracking());  
                    // The break skips the remaining parts of the group, since the parent ack
                    // stands for all of them.
                    m_ackedEnvs.add(e.getSplitDeliveryParent());
                    break;
                 }
                 else {
                    if (SessionConfig.DEBUG) System.out.println("Adding split delivery ack to batch list for  subject: " + e.getSubject().getSubjectString() + 
                                                          " trk: " + e.getGuarTracking());
                    m_ackedEnvs.add(e);
                 }
              }
           }
           
           m_splitDeliveryAcks.clear();
           return m_ackedEnvs.iterator();
       }
       
    }

}
