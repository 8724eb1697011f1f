/*
 * Opens and manages one client connection to a message broker behind the JMS Connection interface,
 * wrapping a lower-level zclient connection kept in m_zconnection. The constructor reads a
 * property table and builds credentials and the zclient connection through ZConnectionFactory. It
 * then connects, following one broker redirect, checks the broker session version and fetches a
 * broker id and connection id that seed getNextMessageID. Sessions, connection consumers and
 * temporary destinations register here, and start, stop and close walk those registries in turn,
 * keeping only the first error. The nested DefaultMessageHandler turns broker notices into
 * connection states (0 connected, 1 reconnecting, 2 dropped, 3 closed) and, on a drop, reports to
 * the ExceptionListener and closes the connection.
 */
package progress.message.jimpl;

import com.bradetec.security.pass.client.ILogin;

import java.applet.Applet;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.client.Credentials;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerStateDiscarded;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EBrokerVersionMismatchNoSSL;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EConnectionNotResumable;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EExclusiveQueueOpen;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETemporaryQueueLimitExceeded;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.Channel;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.ConnectionStateChangeListener;
import progress.message.jclient.RejectionListener;
import progress.message.net.ESocketConnectTimeout;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.ClientData;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;

/**
 * Implements IDoubtResolver so the zclient connection can call initiateResolution; the constructor
 * registers this object as the application-level resolver only when fault tolerance is requested.
 */
public class Connection implements progress.message.jclient.Connection, IDoubtResolver {
/*-----------------------------------------------------------*
 *
 * Constants
 *
 *-----------------------------------------------------------*/

  private static final String CONNECTION_CONSUMER_FACTORY_CLASS = "progress.message.jimpl.aspi.CCFactory";

/*-----------------------------------------------------------*
 *
 * Members
 *
 *-----------------------------------------------------------*/

  protected progress.message.zclient.Connection m_zconnection = null;
  /**
   * Created in the constructor and passed to every zclient connection the factory builds,
   * including one made after a redirect; its session also becomes the acknowledgement session.
   */
  MessageHandler m_zmessageHandler = null;
  /**
   * Read by onException and, at drop time, directly by DefaultMessageHandler; while it is null,
   * drop errors are neither built nor reported.
   */
  ExceptionListener exceptionListener = null;
  /**
   * Called by changeConnectionState only when the state value really changes.
   */
  ConnectionStateChangeListener connectionStateChangeListener = null;

  /**
   * Kept for the life of the connection: it creates the zclient connections, answers
   * isPersistenceEnabled and also receives the rejection listener.
   */
  ZConnectionFactory m_zConnectionFactory;

  // client id for the connection
  private String m_clientID = null;

  /**
   * Filled by setNewConnectionID from the first long of the broker's getConnectionID reply.
   */
  private long m_brokerID;

  // connection id used to identify this connection on the broker
  private long m_connID;

  /**
   * Counter for getNextMessageID, guarded by m_lastLocalIdObject; it runs from 0 to MAX_LOCALID
   * and is reset to 0 whenever a new connection id is fetched.
   */
  private long m_lastLocalID = 0;
  /**
   * Separate lock for the message-id counter, so id generation does not wait on the connection
   * monitor that start, stop and close hold.
   */
  private Object m_lastLocalIdObject = new Object();

  /**
   * Largest counter value; one more forces a fresh connection id, so the counter always fits the
   * low 16 bits of a message id.
   */
  private static final int MAX_LOCALID = 0xFFFF;

  /**
   * A one-element array rather than a plain boolean, so the holder can also be the monitor that
   * start, stop and isStarted lock while reading or flipping the flag.
   */
  boolean[] m_deliveryStarted = new boolean[] { false };

  /**
   * Set once close has run, even when disconnecting failed; checkClosed rejects most calls after
   * that. Volatile so other threads see it without locking.
   */
  volatile boolean m_closed = false;
  /**
   * Set at the start of close and never cleared, so checkClosing refuses connection consumer
   * creation while close is still in progress as well as afterwards.
   */
  volatile boolean m_closing = false;
  /**
   * Starts at 3 so changeConnectionState ignores every notice until the constructor assigns 0
   * directly once connected; 1 means reconnecting and 2 dropped, as DefaultMessageHandler sets
   * them.
   */
  volatile int m_connectionState = 3;

  /**
   * Every zclient connection created and not yet removed; closeAllZConnections disconnects
   * whatever is still listed.
   */
  private Vector m_zconnections = new Vector();

  /**
   * Taken from the LocalStoreDirectory property; stays null when no properties are given.
   */
  private String m_storeDir = null;

  /**
   * Copied from the zclient connection after connecting; false until then.
   */
  private boolean m_isSecure = false;

  /**
   * From the persistentDelivery string property; true only when it reads "true" ignoring case and
   * surrounding whitespace.
   */
  private boolean m_defaultToPersistentDelivery = false;

  boolean m_hasCC = false;

  protected progress.message.zclient.Session  m_ackSession = null;

  /**
   * Registry of the JMS sessions on this connection; setClientID refuses once it is non-empty, and
   * start, stop and close iterate over clones of it.
   */
  Vector m_jmsSessions = new Vector();

  /**
   * Durable connection consumers keyed by durable key; registering under a key already present
   * unsubscribes the consumer it replaces.
   */
  Hashtable m_DurableConnConsumers = new Hashtable();
  /**
   * Non-durable connection consumers, kept without duplicates.
   */
  Vector m_NonDurConnConsumers = new Vector();

  /**
   * Operation codes understood by ccStartStopClose.
   */
  static final int START = 1, STOP = 2, CLOSE = 3;

  /**
   * From the selectorAtBroker property, which must then hold a Boolean.
   */
  private boolean m_isSelectorAtBroker = false;

  /**
   * Holds the requested faultTolerant setting while connecting, then the zclient connection's own
   * answer afterwards.
   */
  private boolean m_isFaultTolerant = false;

  // Default message order setting for durable subscriptions
  private boolean m_defaultDurableMessageOrder = false;

  /**
   * -1 unless a prefetchCount property is given; the parsed value is stored without a range check.
   */
  private int m_prefetchCount = -1;
  /**
   * Same pattern as the prefetch count, from the prefetchThreshold property.
   */
  private int m_prefetchThreshold = -1;

  /**
   * Only stored and returned, through setDefaultJSession and getDefaultJSession.
   */
  protected javax.jms.Session m_defaultJSession = null;

  /**
   * Created lazily by addTemporaryQueue and set back to null by close, so every reader must allow
   * null.
   */
  private Hashtable m_tempQueues;
  /**
   * Same lifecycle as the queue table, but topics are tracked only locally, with no broker
   * request.
   */
  private Hashtable m_tempTopics;

  /**
   * Default used unless the defaultTxnBatchSize property supplies an Integer.
   */
  private int m_defaultTxnBatchSize = 51200;

  private int m_flowToDisk = 0;

  private boolean m_splitMultiTopicDelivery = false;

  /**
   * Default also pushed to the zclient connection before connecting when properties are given.
   */
  private int m_qopCacheSize = 128;

  // max delivery count for the session
  private int m_maxDeliveryCount = 0;

  /**
   * These three are final and assigned once at the top of the constructor: from the property table
   * when the key is present, otherwise from the ConnectionFactory defaults.
   */
  private final int m_asyncDeliveryMode;
  private final int m_deliveryDoubtWindow;
  private final long m_deliveryCloseTimeout;

  /**
   * Created before any connection attempt because it is handed to the zclient connection factory;
   * told of the connection by onConnected and shut down at the end of every close call.
   */
  private final RejectionProcessor m_rejectionProc;

  /*=============================================
   * completion listener for application assisted xonce resolution
   *=============================================*
   */
  IDoubtResolverCompletionListener m_doubtlistener = null;

  /**
   * Set once by the static initializer below; a missing Session class fails initialization of
   * Connection through loadClass.
   */
  static Class sessionClass;

  static {
    // At first initialization the field is still null, so the Session class is loaded eagerly
    // whenever Connection itself is initialized.
    sessionClass = (sessionClass == null) ?
      sessionClass = loadClass("progress.message.jimpl.Session") :
      sessionClass;
  }

/*-----------------------------------------------------------*
 *
 * Methods
 *
 *-----------------------------------------------------------*/
  public boolean isSecure()
  {
    // Reflects the zclient connection's isSecure value as read once after connecting.
    return m_isSecure;
  }

  /**
   * Connects during construction, so a returned object is already connected and holds a connection
   * id. Failures from the zclient layer clean up the zclient connection where one exists and
   * surface as a JMSException or JMSSecurityException. Property values are cast to fixed types per
   * key (Integer, Long, Boolean or String), so a value of another type fails with
   * ClassCastException.
   */
  public Connection(
     String url,
     String applicationId,
     String userId,
     String password,
     Applet applet,
     String clientID,
     Hashtable properties) throws JMSException
  {
    // work on a copy of the caller's properties
    Hashtable props = null;
    if (properties != null)
    {
      // Hashtable.clone copies only the table, so later changes to the caller's table do not
      // affect the lookups here, while the stored values are shared.
      props = (Hashtable)properties.clone();
    }

    Object mgroup = null;
    long callTimeOut = -1;

    // setup the delivery mode parameters
    Integer asyncDeliveryMode = null;
    if (props != null) {
      asyncDeliveryMode = (Integer)props.get("ASYNCHRONOUS_DELIVERY_MODE");
    }
    // Each delivery setting falls back to its ConnectionFactory default when absent; the values
    // must be Integer, Long and Integer respectively.
    if (asyncDeliveryMode != null) {
      m_asyncDeliveryMode = asyncDeliveryMode.intValue();
    } else {
      m_asyncDeliveryMode = ConnectionFactory.ASYNCHRONOUS_DELIVERY_MODE_DEFAULT;
    }

    Long closeTimeout = null;
    if (props != null) {
      closeTimeout = (Long)props.get("DELIVERY_CLOSE_TIMEOUT");
    }
    if (closeTimeout != null) {
      m_deliveryCloseTimeout = closeTimeout.longValue();
    } else {
      // The Integer default is converted with intValue and widened to long.
      m_deliveryCloseTimeout = ConnectionFactory.DELIVERY_CLOSE_TIMEOUT_DEFAULT.intValue();
    }

    Integer doubtWindow = null;
    if (props != null) {
      doubtWindow = (Integer)props.get("DELIVERY_DOUBT_WINDOW");
    }
    if (doubtWindow != null) {
      m_deliveryDoubtWindow = doubtWindow.intValue();
    } else {
      m_deliveryDoubtWindow = ConnectionFactory.DELIVERY_DOUBT_WINDOW_DEFAULT;
    }

    m_rejectionProc = new RejectionProcessor(this);
    try {
      // The characters *, # and $ are refused before anything is created, so this
      // JMSSecurityException is rethrown by the JMSException catch below with nothing to clean up.
      if (userId != null &&
         (userId.indexOf("*") != -1 || userId.indexOf("#") != -1 || userId.indexOf("$") != -1)) {
        throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("CONN_INVALID_USER"), null);
      }

      // replace . with $ in username
      if (userId != null) {
        // Dots become $, so "ops.admin" is sent as "ops$admin"; because $ was refused just above,
        // every $ in the sent id came from a dot.
        userId = userId.replace('.', '$');
      }

      // pass the login SPI object if specified
      ILogin loginSPIProvider = null;
      // An ILogin object passed under login_spi_object takes precedence; the class name configured
      // in SessionConfig is used only when none was passed and the name is not blank.
      if(props != null && props.containsKey("login_spi_object"))
      {
    	  loginSPIProvider = (ILogin)props.get("login_spi_object");
      }

      // otherwise initialize the configured login SPI
      if(loginSPIProvider == null && SessionConfig.LOGIN_SPI_CLASS_NAME != null && SessionConfig.LOGIN_SPI_CLASS_NAME.trim().length() != 0)
      {
    	  loginSPIProvider = SessionConfig.createILoginInstance(SessionConfig.LOGIN_SPI_CLASS_NAME);
      }

      // Credentials carry the login SPI only when a provider was found; the zclient connection is
      // told of that choice right after it is created.
      Credentials creds = new Credentials(userId, password, loginSPIProvider!=null ? loginSPIProvider.getLoginSPI() : null);

      // set and register the exception/forced-disconnect handler
      m_zmessageHandler = new DefaultMessageHandler(this);

      String origAppid = applicationId;
      // A null application id is treated as empty, so after the suffix below it reads
      // "$CONNECTION$", while "app" becomes "app$CONNECTION$"; the untouched value, possibly null,
      // goes to ZConnectionFactory instead.
      if (applicationId == null) {
      	applicationId = "";
      }

      // mark the application id as a connection id
      applicationId = applicationId + "$" +"CONNECTION" + "$";

      // A client id given here skips the character checks setClientID applies, and it counts as
      // set, so a later setClientID call fails.
      if (clientID != null) {
        m_clientID = clientID;
      }

      m_zConnectionFactory = new ZConnectionFactory(this, props, origAppid);
      // The first zclient connection; it is tracked in m_zconnections so closeAllZConnections can
      // reach it, and it is replaced if the broker redirects.
      m_zconnection = m_zConnectionFactory.createZConnection(applicationId, creds, m_zmessageHandler, true, m_rejectionProc);

      if(loginSPIProvider != null)
    	  m_zconnection.setAuthenticationSPIEnabled(true);
      else
    	  m_zconnection.setAuthenticationSPIEnabled(false);

      addZConnection(m_zconnection);

      // The handler's session doubles as the acknowledgement session returned by getAckSession.
      m_ackSession = m_zmessageHandler.getSession();

      if (applet != null) {
        m_zconnection.setApplet(applet);
      }

      // connect to the broker
      if(props == null)
      {
     	  // null properties
         m_zconnection.connect(url, false);
      }
      else
      {
         // Without properties the connection goes straight to url with every default; with them,
         // the steps below configure the zclient connection fully before connecting.
         m_storeDir = (String)props.get("LocalStoreDirectory");

         // The brokerURL property overrides the url argument and becomes the single entry used
         // when brokerList is absent or has no entries.
         String brokerURL = (String)props.get("brokerURL");
         if(brokerURL == null) {
             brokerURL = url;
        }

        // Fault tolerance is set before connecting; with it on, this object is registered as the
        // resolver the zclient connection calls back.
        Boolean boolFaultTolerant = (Boolean)props.get("faultTolerant");
        m_isFaultTolerant = (boolFaultTolerant != null) ?
                           boolFaultTolerant.booleanValue() : false;

        m_zconnection.setEnableFaultTolerance(m_isFaultTolerant);
        if(m_isFaultTolerant)
        	m_zconnection.setApplicationLevelResolver(this);

        // Given in seconds and passed on in milliseconds, so 60 becomes 60000.
        Integer ftRecT = (Integer)props.get("faultTolerantReconnectTimeout");
        if(ftRecT != null)
        {
	        m_zconnection.setFailoverReconnectTimeout(ftRecT.intValue() * 1000);
        }

        // Also seconds converted to milliseconds, except that any negative value is normalised to
        // -1 and passed unscaled: -5 becomes -1, 10 becomes 10000.
        Integer floorTimeout = (Integer)props.get("initialConnectTimeout");
        if(floorTimeout != null)
        {
			    int rtimeout = floorTimeout.intValue();

				if(rtimeout < 0)
				{
					rtimeout = -1;
					m_zconnection.setInitialConnectTimeout(rtimeout);
				}
				else
				{
					m_zconnection.setInitialConnectTimeout(rtimeout * 1000);
				}
        }


        // socket connect timeout value
        // used while creating each socket connection
        Integer sockTimeout = (Integer)props.get("SOCKET_CONNECT_TIMEOUT");

        // Unlike the two timeouts above, this value is passed without scaling.
        if(sockTimeout != null )
        	m_zconnection.setSocketConnectTimeout(sockTimeout.intValue());

        // An empty string counts as absent; a non-numeric value aborts construction after cleaning
        // up the zclient connection.
        String pingIntervalStr = (String)props.get("pingInterval");
        if ((pingIntervalStr != null) && (!pingIntervalStr.equals(""))) {
          try {
            long pingInterval = Long.parseLong(pingIntervalStr);
            setPingInterval(pingInterval);
          } catch (NumberFormatException e) {
        	  if (m_zconnection!= null)
        		  m_zconnection.cleanUp();
              throw JMSExceptionUtil.createJMSException(e);
          }
        } else if (m_isFaultTolerant) {
            // set default ping intervals for FT configs
        	 long defaultPingIntervalsec = 30;
        	 // Inside this branch fault tolerance is already on, so SessionConfig.FT_SYNC_PING
        	 // alone chooses a synchronous or asynchronous ping of 30.
        	 if(isFaultTolerant() && SessionConfig.FT_SYNC_PING)
        	     setPingInterval(defaultPingIntervalsec);
        	 else
        		 setAsyncPingInterval(defaultPingIntervalsec);
        }

        //set the size of the transaction buffer for the connection
        Long txBuffer = (Long)props.get("clientTransactionBufferSize");
        // The value must be a Long.
        if (txBuffer != null) {
            m_zconnection.setTxBufferSize(txBuffer);
        }

        // load balancing
        String lbProp = (String)props.get("loadBalancing");
        // Only "true", in any case and after trimming, turns balancing on; null or anything else
        // leaves it off.
        boolean loadBalancing =  (lbProp != null) ? Boolean.valueOf(lbProp.trim()).booleanValue() : false;

        // Default delivery mode for sender topics and durable subscriptions
        String persistentMode =(String)props.get("persistentDelivery");
		m_defaultToPersistentDelivery = (persistentMode != null) ? Boolean.valueOf(persistentMode.trim()).booleanValue() : false;

        // Default message order setting for durable subscriptions
        if (props.containsKey("durableSubscriberMessageOrder")) {
			// The key being present means its value must be a Boolean; Hashtable cannot hold null
			// values, so the cast is the only requirement.
			m_defaultDurableMessageOrder = ((Boolean)
				props.get("durableSubscriberMessageOrder")).booleanValue();
		}

        // monitor interval
        String monInt = (String)props.get("monitorInterval");
        // A string of seconds, stored on the zclient connection in milliseconds; it is kept in
        // monitorInt so the redirect path can apply it again.
        Integer monitorInt = (monInt != null) ? new Integer(monInt) : null;
        if (monitorInt != null) {
            m_zconnection.setMonitorInterval(monitorInt.intValue() * 1000);
        }

        // Client Data
        String cdataStr = (String)props.get("clientData");

        // ClientData is built with port 0 and the local host name, falling back to "localhost"
        // when the lookup fails for any reason.
        String lclAddr = null;
        int lclPort = 0;
        try {
        	lclAddr = InetAddress.getLocalHost().getHostName();
        } catch (Exception exc) {
        	lclAddr = "localhost";
        }
        ClientData cdata = new ClientData(lclAddr, lclPort, m_clientID, cdataStr);

        // broker list
        String brokerList = (String)props.get("brokerList");
        // The result always has at least one entry; see parseBrokerList.
        String[] brokers = parseBrokerList(brokerList, brokerURL);

        // random broker balancing
        String brprop = (String)props.get("randomizeBrokers");
        boolean brokerRandomize =  (brprop != null) ?
                                    Boolean.valueOf(brprop.trim()).booleanValue() : false;

        // broker random factors
        String brfprop = (String)props.get("brokerRandomFactors");
        int[] brokerRandFactors = null;
        // A factor list forces randomized broker choice on, even when randomizeBrokers is absent
        // or false.
        if (brfprop != null) {
            brokerRandFactors = parseFactorList(brfprop);
            brokerRandomize = true;
        }

        // default transaction batch size
        Integer txnBatchSize = (Integer)props.get("defaultTxnBatchSize");
        if (txnBatchSize != null) {
            m_defaultTxnBatchSize = txnBatchSize.intValue();
        }

        // flow to disk
        Integer flow = (Integer)props.get("FLOW_TO_DISK");
        if (flow != null) {
            m_flowToDisk = flow.intValue();
        }

        // split deliveries for multi-topic subscriptions
        Boolean split = (Boolean)props.get("MULTI_TOPIC_SPLIT_DELIVERY");
        if (split != null) {
            m_splitMultiTopicDelivery = split.booleanValue();
        }

        // QOP cache size
        Integer qopCache = (Integer)props.get("QOP_CACHE_SIZE");
        if(qopCache != null){
	        	m_qopCacheSize = qopCache.intValue() ;
        }

        // connect to the broker
        m_zconnection.setProtocolDefaults(brokers);

        m_zconnection.setQOPCacheSize(m_qopCacheSize);

        // Set the user selectable IO buffer sizes on the connection object.
        setIOBufferSizes(props);

        // LG_ENABLED alone decides whether the setting is pushed; the node type falls back to
        // SessionConfig's default when its key is absent.
        Boolean enableactinst = (Boolean)props.get("LG_ENABLED");
        Integer actinstnodetype = (Integer)props.get("LG_DOWN_STREAM_NODE_TYPE");
        if (enableactinst != null)
        {
        	int nodeType = SessionConfig.LG_NODE_TYPE_DEFAULT;
        	if (actinstnodetype != null)
        	{
        		nodeType = actinstnodetype.intValue();
        	}
        	m_zconnection.setLGSetting(enableactinst.booleanValue(), nodeType);
        }

        try {
          // Connects using the broker list, balancing, randomization and client data prepared
          // above; a redirect answer is handled once in the catch below.
          m_zconnection.connect(brokers, loadBalancing, brokerRandomize, brokerRandFactors, cdata, null);
        } catch (EBrokerRedirected redir) {
          // The redirected connection is dropped from tracking and cleaned up, and a new zclient
          // connection is built with the same application id, credentials and handler.
          removeZConnection(m_zconnection);
          m_zconnection.cleanUp();

          // recreate connection and connect to new host
          m_zconnection = m_zConnectionFactory.createZConnection(applicationId, creds, m_zmessageHandler, true, m_rejectionProc);
          m_zconnection.setAuthenticationSPIEnabled(loginSPIProvider != null);
          addZConnection(m_zconnection);
          if (monitorInt != null) {
            m_zconnection.setMonitorInterval(monitorInt.intValue() * 1000);
          }
          if (sockTimeout != null) {
        	m_zconnection.setSocketConnectTimeout(sockTimeout.intValue());
          }

          if (applet != null) {
            m_zconnection.setApplet(applet);
          }

          m_zconnection.setEnableFaultTolerance(m_isFaultTolerant);
          if (m_isFaultTolerant)
            m_zconnection.setApplicationLevelResolver(this);
          if ((pingIntervalStr != null) && (!pingIntervalStr.equals(""))) {
            // This parse cannot fail here, because the same string already parsed before the first
            // connect attempt.
            setPingInterval(Long.parseLong(pingIntervalStr));
          } else if (m_isFaultTolerant) {
            if (SessionConfig.FT_SYNC_PING)
              setPingInterval(30);
            else
              setAsyncPingInterval(30);
          }
          m_zconnection.setProtocolDefaults(brokers);
          m_zconnection.setQOPCacheSize(m_qopCacheSize);
          setIOBufferSizes(props);
          m_zconnection.connect(redir.getNewBrokerURL(), false);
        }
      }

      // Make sure broker-side session version is set to a supported client session
      // version.
      boolean gotSupVer = false;
      // Searches the supported client session versions from the last entry back; any match is
      // accepted.
      for (int i = SessionConfig.SUPPORTED_JMSCLIENT_SESSION_VERS.length - 1; i > -1; i--) {
        if (m_zconnection.getBrokerSessionVer() == SessionConfig.SUPPORTED_JMSCLIENT_SESSION_VERS[i]) {
          gotSupVer = true;
          break;
        }
      }

      // unsupported session version is permitted for "SonicMQ/mf/" application ids
      if (!gotSupVer && (m_zconnection.getSecurityContext().getAppid().indexOf("SonicMQ/mf/")==-1)) {
        // A mismatch is tolerated only when the security context's application id contains the
        // prefix tested above; otherwise this throw is caught by its own catch below, which cleans
        // up and wraps it.
        throw new EBrokerVersionMismatchNoSSL(prAccessor.getString("VERSION_MISMATCH"),
          m_zconnection.getBrokerSessionVer(), SessionConfig.SESSION_VER);
      }

      // The zclient connection's own answer replaces the requested setting, so isFaultTolerant and
      // the reconnect URL getters follow what the connection enabled.
      m_isFaultTolerant = m_zconnection.isFaultToleranceEnabled();

      // The default session subscribes to the client prefix followed by "#".
      String clientsub = SessionConfig.getClientPrefix()+"#";
      m_zconnection.getDefaultSession().subscribe(clientsub);

      // at this point, we are connected
      m_connectionState = 0;
      // State 0 was assigned directly just above because changeConnectionState ignores every
      // change while the state is the initial 3; the state listener is therefore not told of this
      // first transition.
      m_isSecure = m_zconnection.isSecure();

      // set connection id
      setNewConnectionID();

     // Runs after setNewConnectionID has fetched the broker and connection ids, so
     // getNextMessageID works once the constructor returns.
     if (props != null && props.containsKey("selectorAtBroker"))
        m_isSelectorAtBroker = ((Boolean)props.get("selectorAtBroker")).booleanValue();

     if (props != null && props.containsKey("MAX_DELIVERY_COUNT")) {
        m_maxDeliveryCount = ((Integer)props.get("MAX_DELIVERY_COUNT")).intValue();
        // Brokers with a session version below 29 get no maximum delivery count: the property is
        // read but forced back to 0.
        if (m_zconnection.getBrokerSessionVer() < 29) {
          m_maxDeliveryCount = 0;
        }
     }

     if(props != null)
     {
       try {
       // Prefetch settings arrive as strings; a non-numeric one cleans up the zclient connection
       // and aborts construction as a JMSException.
       String prefetchCountStr = (String)props.get("prefetchCount");
       Integer prefetchCountInt = (prefetchCountStr != null) ? new Integer(prefetchCountStr) : null;
       if(prefetchCountInt != null)
       {
     	   setPrefetchCount(prefetchCountInt.intValue());
       }

       String prefetchThrStr = (String)props.get("prefetchThreshold");
       Integer prefetchThrInt = (prefetchThrStr != null) ? new Integer(prefetchThrStr) : null;
       if(prefetchThrInt != null)
       {
     	   setPrefetchThreshold(prefetchThrInt.intValue());
       }
       } catch (NumberFormatException e) {
         if (m_zconnection != null)
           m_zconnection.cleanUp();
         throw JMSExceptionUtil.createJMSException(e);
       }
     }
     // Runs last, only after every step above has succeeded.
     m_rejectionProc.onConnected(this);

    } catch (JMSException ex) {
      // Already a JMSException, so it passes through unchanged, with no cleanup step here.
      throw ex;
    } catch (EDefaultHandlerNotSet e) {
      // Each zclient error below gets the same treatment: clean up the zclient connection if one
      // exists, then rethrow as a JMSException, or as a JMSSecurityException for credential,
      // broker authenticity, user id, password and security failures.
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (EInvalidSubjectSyntax e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (ESocketConnectTimeout e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      // A socket connect timeout carries error code "-5001" and uses the exception's toString text
      // as the message.
      throw JMSExceptionUtil.createJMSException(e.toString(), "-5001", e);
    } catch (ENetworkFailure e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (EBrokerVersionMismatch e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (EBrokerVersionMismatchNoSSL e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (EParameterIsNull e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (EConnectionLimitExceeded e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      // A connection-limit failure carries error code "-26".
      throw JMSExceptionUtil.createJMSException(e.getMessage(), "-26", e);
    } catch (ECredentialInUse e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSSecurityException(e);
    } catch (EUnknownBrokerHost e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (EAlreadyConnected e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (EInauthenticBroker e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSSecurityException(e);
    } catch (EUserAlreadyConnected e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      // The message names the decorated application id and the user id after the dot replacement.
      throw JMSExceptionUtil.createJMSException(prMessageFormat.format(
          prAccessor.getString("CONN_ALREADY_EXISTS"), new Object[] {applicationId, userId }), e);
    } catch (EAnonymousConnectionDisallowed e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (EInvalidApplicationId e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (EInvalidUserId e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      // Uses the same resource text as the character check at the top of the constructor.
      throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("CONN_INVALID_USER"), e);
    } catch (EPasswordExpired e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSSecurityException(e);
    } catch (EUnusableConnection e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (ESecurityPolicyViolation e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSSecurityException(e);
    } catch (ESecurityGeneralException e) {
        if (m_zconnection != null)
          m_zconnection.cleanUp();
        throw JMSExceptionUtil.createJMSSecurityException(e);
    } catch (EGeneralException e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    } catch (IOException e) {
      if (m_zconnection != null)
        m_zconnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);
    }
}

  /**
   * Applies send and then receive sizes in max, min, initial order, because each later value is
   * clamped against the one now on the zclient connection: min is capped at max and initial raised
   * to at least min. With max 8192, min 16384 and initial 1024, min becomes 8192 and initial 8192.
   * Absent keys leave the current values in place.
   */
  private void setIOBufferSizes(Hashtable props)
  {
        Integer bufSize = (Integer)props.get("MAX_IO_SEND_BUFFER_SIZE");
        if( bufSize != null) {
           	m_zconnection.setMaxSendBufferSize(bufSize.intValue());
        }
        bufSize = (Integer)props.get("MIN_IO_SEND_BUFFER_SIZE");
        if( bufSize != null) {
 	      	m_zconnection.setMinSendBufferSize(Math.min(bufSize.intValue(),m_zconnection.getMaxSendBufferSize()));
        }
        bufSize = (Integer)props.get("INITIAL_IO_SEND_BUFFER_SIZE");
        if( bufSize != null) {
 	      	m_zconnection.setInitialSendBufferSize(Math.max(bufSize.intValue(), m_zconnection.getMinSendBufferSize()));
        }
        bufSize = (Integer)props.get("MAX_IO_RCV_BUFFER_SIZE");
        if( bufSize != null) {
	      	m_zconnection.setMaxRcvBufferSize(bufSize.intValue());
        }
        bufSize = (Integer)props.get("MIN_IO_RCV_BUFFER_SIZE");
        if( bufSize != null) {
 	     	m_zconnection.setMinRcvBufferSize(Math.min(bufSize.intValue(),m_zconnection.getMaxRcvBufferSize()));
        }
        bufSize = (Integer)props.get("INITIAL_IO_RCV_BUFFER_SIZE");
        if( bufSize != null) {
 	      	m_zconnection.setInitialRcvBufferSize(Math.max( bufSize.intValue(),m_zconnection.getMinRcvBufferSize()));
        }
  }

  public boolean isPersistenceEnabled()
  {
  	// With no factory there is no persistence to report.
  	if(m_zConnectionFactory != null)
  	{
  		return m_zConnectionFactory.isPersistenceEnabled();
  	}

  	return false;
  }

  public progress.message.zclient.Connection getZConnection() {
    return m_zconnection;
  }

  /** Throws if persistence is enabled on this connection.
    */
  public void checkPersistence(String methodNm)
  	throws JMSException
  {
  	// Refuses the named method when persistence is on; the message is the SF_NOT_ALLOWED text
  	// formatted with methodNm.
  	if(isPersistenceEnabled()){
      throw new javax.jms.IllegalStateException(
        prMessageFormat.format(
          prAccessor.getString("SF_NOT_ALLOWED"),
          new Object[] { methodNm }));
  	}
  }


  /**
   * Splits brokerList on commas without trimming, so "a, b" yields "a" and " b". A null list, or
   * one with no tokens such as "" or ",,", yields a one-entry array holding brokerURL, which may
   * itself be null.
   */
  protected String[] parseBrokerList(String brokerList, String brokerURL) {
    String brokers[] = null;

    // broker list
    if (brokerList != null) {
        // Comma-separated. A list with no tokens (empty or only commas) falls back to brokerURL.
        StringTokenizer st = new StringTokenizer(brokerList, ",");
        int count = st.countTokens();
        if (count > 0) {
            brokers = new String[count];
            for (int n = 0; n < count; n++) {
                brokers[n] = st.nextToken();
            }
        }
    }
    if (brokers == null) {
        brokers = new String[1];
        brokers[0] = brokerURL;
    }
    return brokers;
  }

  /**
   * Splits on whitespace, StringTokenizer's default delimiters, into one int per token; a token
   * that is not an integer or is below 1 becomes 1, so "3 0 x 2" gives [3, 1, 1, 2]. A null string
   * gives an empty array.
   */
  int[] parseFactorList(String brfprop) {
      if (brfprop != null) {
          StringTokenizer st = new StringTokenizer(brfprop);
          int count = st.countTokens();
          int[] factors = new int[count];
          for (int n=0; n<count; n++) {
              try {
                  factors[n] = Integer.parseInt(st.nextToken());
                  if (factors[n] < 1) factors[n] = 1;
              }
              catch (NumberFormatException ex) {
                  factors[n] = 1;
              }
          }
          return factors;
      }
      else {
          return new int[0];
      }
  }

  /**
   * Returns the id set in the constructor or by setClientID, or null when neither set one.
   */
  public String getClientID() throws JMSException {
    checkClosed();
    return m_clientID;
  }

  public void setClientID(String clientID) throws JMSException {
    checkClosed();

    // A client id can be set only once and only before any session exists; an id given to the
    // constructor counts as already set.
    if (m_clientID != null || !m_jmsSessions.isEmpty()) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_ID_ALREADY_SET"));
    }
    else if (clientID != null &&
             (clientID.indexOf("#") != -1 ||
              clientID.indexOf("*") != -1 ||
              clientID.indexOf("$") != -1 ||
              clientID.indexOf(".") != -1)) {
      // The characters #, *, $ and . are refused, and the offending id is appended to the message;
      // a null id passes these checks and leaves the field null.
      throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID") + clientID);
    } else {
      m_clientID = clientID;
    }
  }

  public javax.jms.ConnectionMetaData getMetaData() throws JMSException {
    checkClosed();
    // A new metadata object is built on each call.
    return new ConnectionMetaData();
  }

  public void setExceptionListener(ExceptionListener listener) throws JMSException {
    checkClosed();
    exceptionListener = listener;
  }

  public ExceptionListener getExceptionListener() throws JMSException {
    checkClosed();
    return exceptionListener;
  }

  public void setRejectionListener(RejectionListener rejectionListener)
    throws JMSException
  {
    checkClosed();
    // The listener goes both to this connection's rejection processor and to the factory that
    // creates zclient connections.
    m_rejectionProc.setRejectionListener(rejectionListener);
    m_zConnectionFactory.setRejectionListener(rejectionListener);
  }

  final RejectionProcessor getRejectionProcessor() {
    return m_rejectionProc;
  }

  public synchronized void start() throws JMSException {
    checkClosed();
    // Starting an already started connection returns at once without touching sessions or
    // consumers.
    if(m_deliveryStarted[0] == true)
    	return ;

    JMSException ex = null;
    // Iterates over a clone so sessions added or removed during the loop cannot disturb the
    // enumeration; every session is tried, and only the first error is kept for the end.
    for (Enumeration e = ((Vector)m_jmsSessions.clone()).elements(); e.hasMoreElements(); ) {

      Session ses = (Session)e.nextElement();
      try {
        ses.start();
      } catch (JMSException e2) {
        // for connection start no need to throw all exceptions
        if (ex == null)
          ex = e2;
      }
    }

    if (hasConnectionConsumer()) {
      try {
        // Connection consumers start after the sessions and before broker delivery is turned on.
        ccStartStopClose(START);
      } catch (JMSException e2) {
        // for connection start no need to throw all exceptions
        if (ex == null)
          ex = e2;
      }
    }

    // The flag turns true only if startDelivery returns normally, so after a failure a later start
    // call tries again.
    try {
    	// pairs with stopDelivery in stop()
        synchronized (m_deliveryStarted) {
            m_zconnection.startDelivery();
            m_deliveryStarted[0] = true;
        }
    } catch (EUnusableConnection ex1) {
      if (ex == null)
          ex = JMSExceptionUtil.createJMSException(ex1);
    } catch (ENetworkFailure ex1) {
      if (ex == null)
          ex = JMSExceptionUtil.createJMSException(ex1);
    } catch (ESecurityPolicyViolation ex1) {
      if (ex == null)
          ex = JMSExceptionUtil.createJMSException(ex1);
    } catch (EGeneralException ex1) {
      if (ex == null)
          ex = JMSExceptionUtil.createJMSException(ex1);
    }

    // The first failure from sessions, consumers or delivery is thrown only after all three steps
    // have run.
    if (ex != null) {
        throw ex;
    }
  }

  public synchronized void stop() throws JMSException {
    checkClosed();

    // Is delivery started?
    if (m_deliveryStarted == null)
    	return;

    // A connection that is not started returns at once, so close on a never-started connection
    // skips this stop work.
    if(m_deliveryStarted[0] == false)
    	return ;

    JMSException ex = null;
    if (m_jmsSessions != null) {
      for (Enumeration e = ((Vector)m_jmsSessions.clone()).elements(); e.hasMoreElements(); ) {
        Session ses = (Session)e.nextElement();
        try {
          //this must block on callbacks
          synchronized(ses.getCloseLock()) {
            // Holding the session's close lock makes this wait for a close in progress on that
            // session; sessions already closing are skipped.
            if (!ses.isClosing()) {
              ses.stop();
            }
          }
        } catch (JMSException j) {
          // for connection stop no need to throw all exceptions
           if (ex == null)
           ex = j;
        }
      }
    }
    if (hasConnectionConsumer()) {
      try {
        // Consumers stop after the sessions, mirroring the order in start.
        ccStartStopClose(STOP);
      } catch (JMSException e2) {
        // for connection stop no need to throw all exceptions
        if (ex == null)
          ex = e2;
      }
    }

    try {
      // Is delivery started?
      if (m_deliveryStarted != null) {
          // Delivery stops under the same lock start uses, and the flag is cleared only if
          // stopDelivery returns normally.
          synchronized(m_deliveryStarted) {
              m_zconnection.stopDelivery();
              m_deliveryStarted[0] = false;
          }
      }

    } catch (EUnusableConnection ex1) {
      if (ex == null)
          ex = JMSExceptionUtil.createJMSException(ex1);
    } catch (ENetworkFailure ex1) {
      if (ex == null)
          ex = JMSExceptionUtil.createJMSException(ex1);
    } catch (ESecurityPolicyViolation ex1) {
      if (ex == null)
          ex = JMSExceptionUtil.createJMSException(ex1);
    } catch (EGeneralException ex1) {
      if (ex == null)
          ex = JMSExceptionUtil.createJMSException(ex1);
    }

    if (ex != null) {
      throw ex;
    }
  }

  /*
   * Closes all the sessions and sets a flag denoting that the
   * connection is not further usable.
   * Once closed, the connection cannot be started again.
   */
  public void close() throws JMSException {
    // The first error from stop, session close, consumer close or disconnect is kept and thrown at
    // the end, except that nothing is thrown when its linked exception is an EGeneralException.
    JMSException ex = null;
    try{
        // Holding the connection monitor for the whole sequence keeps the synchronized start and
        // stop from running in between; stop re-enters the same monitor.
        synchronized (this) {
          // A repeated close returns at once, so closing more than once is harmless.
          if (m_closed) {
            return;
          }

          // Marked before any work, so DefaultMessageHandler does not call close again and
          // checkClosing refuses new connection consumers from here on.
          m_closing = true;
          getZConnection().preemptFTReconnect();

          try {
            stop();
          } catch (JMSException e) {
            ex = e;
          }

          if(m_jmsSessions != null){
            for (Enumeration e = ((Vector)m_jmsSessions.clone()).elements(); e.hasMoreElements(); ) {
              Session ses = (Session)e.nextElement();
              try {
                // Sessions are closed with true, each one tried even if an earlier one failed.
                ses.close(true);
              } catch (JMSException ex1) {
                // for connection close no need to throw all exceptions
                if (ex == null)
                    ex = ex1;
              }
            }
          }
          if (hasConnectionConsumer()) {
            try {
              ccStartStopClose(CLOSE);
            } catch (JMSException e2) {
              // for connection close no need to throw all exceptions
              if (ex == null)
                ex = e2;
            }
          }
          // Temporary queues and topics are deleted after sessions and consumers are closed;
          // failures while deleting them are ignored.
          closeAndRemoveTemporaryQueues();
          closeAndRemoveTemporaryTopics();

          try {
            // The zclient connection leaves m_zconnections before disconnecting; a connection the
            // broker already dropped raises ENotConnected, which is ignored.
            removeZConnection(m_zconnection);
            try {
              m_zconnection.disconnect(true);
            } catch (ENotConnected ex2) {
              // connection has already been disconnected from broker
              // (i.e. due to force disconnect)
            } catch (ENetworkFailure ex2) {
              throw JMSExceptionUtil.createJMSException(ex2);
            } catch (ESecurityPolicyViolation ex2) {
              throw JMSExceptionUtil.createJMSException(ex2);
            } catch (EGeneralException ex2) {
              throw JMSExceptionUtil.createJMSException(ex2);
            }
            // Set here on success and again after the catch, so the connection counts as closed
            // even when disconnect failed; the state change that follows tells the listener of
            // state 3 only once.
            m_closed = true;

            //sets the connection state to closed
            changeConnectionState(3);

          } catch (JMSException ex1) {
            // for connection close no need to throw all exceptions
            if (ex == null)
              ex = ex1;
          }

          m_closed = true;
        }
    }
    finally {
    	// Runs on every call, including a repeated close that returned early above.
    	m_rejectionProc.shutdown();
    }

    if (ex != null) {
      // An error whose linked cause is an EGeneralException is dropped silently; any other is
      // rethrown.
      Exception le = ex.getLinkedException();
      if ((le != null) && (le instanceof EGeneralException))
        return;

      throw ex;
    }
  }

  /*
   * Get user name
   *
   */
  public String getUsername() {
    return m_zconnection.getEffectiveUid();

  }

  /*
   * Get connection ID
   *
   */
  public String getConnectID() {
    // The zclient connection's application id, not the JMS client id.
    return m_zconnection.getApplicationId();

  }

  public void setPingInterval(long pingInterval) {
    // Synchronous ping interval, passed through unchanged; the constructor routes the pingInterval
    // property here.
    m_zconnection.setSyncPingInterval(pingInterval);
  }

  /**
   * Set the ping interval for asynchronous pings.
   *
   * @param pingInterval  ping interval
   */
  void setAsyncPingInterval(long pingInterval) {
    m_zconnection.setAsyncPingInterval(pingInterval);
  }

  public String getBrokerURL() {
    return m_zconnection.getBrokerURL();
  }


  public String[] getStandbyBrokerReconnectURLs(){
	  // Null unless fault tolerance is on and the zclient connection reports at least one standby
	  // URL.
	  if(isFaultTolerant())
	  {
		  String standbyBrokers[] = m_zconnection.getStandbyBrokerURLs();
		  if(standbyBrokers != null && standbyBrokers.length >0)
			  return standbyBrokers;
	  }
	  return null;
  }

  public String[] getBrokerReconnectURLs(){
	  if(isFaultTolerant()){
          // Null when fault tolerance is off; otherwise whatever the zclient connection reports.
          return m_zconnection.getLocalBrokerURLs();
	  }
	  return null;
  }

  public String getRoutingNodeName() {
    if (m_zconnection != null){
      return m_zconnection.getRoutingNodeName();
    }
    return null;
  }

  public int getConnectionState(){
  	// 0 connected, 1 reconnecting, 2 dropped, 3 closed or not yet connected.
  	return m_connectionState;
  }

  /** setter method for ConnectionStateChangeListener */
  public void setConnectionStateChangeListener(ConnectionStateChangeListener connectionStateChangeListener)
  {
  	// No closed check; the listener is called by changeConnectionState on whatever thread changes
  	// the state.
  	this.connectionStateChangeListener = connectionStateChangeListener;
  }

  public ConnectionStateChangeListener getConnectionStateChangeListener(){
  	return this.connectionStateChangeListener;
  }


  void addZConnection(progress.message.zclient.Connection conn){
   // Duplicates are ignored, so each zclient connection is listed at most once.
   if(!m_zconnections.contains(conn))
        m_zconnections.addElement(conn);

  }

  /** removes the zconnection from the tracked zconnections.
   */
  void removeZConnection(progress.message.zclient.Connection conn)
  {
   if(m_zconnections.contains(conn))
   	m_zconnections.removeElement(conn);
  }

  /** closes all tracked zconnections.
   *  Invoked when the connection is dropped by the broker.
   */
  void closeAllZConnections(){

   progress.message.zclient.Connection conn = null;
   // Iterates over a clone because each entry is removed from the live vector inside the loop;
   // disconnect(false) is used and every failure is ignored so one bad connection does not stop
   // the rest.
   for (Enumeration e = ((Vector)m_zconnections.clone()).elements(); e.hasMoreElements(); ) {

      	try{
      		conn = (progress.message.zclient.Connection)e.nextElement();
        	if(conn != null)
        	{
				removeZConnection(conn);
				conn.disconnect(false);
        	}
      	} catch (Exception ex) {
      	   //ignore
      	}
    }
  }




  public final boolean contains(Session session) {
    return m_jmsSessions.contains(session);
  }

  final void addJMSSession(Session session) {
    // The check and the add run under the vector's lock so two concurrent calls cannot add the
    // same session twice.
    synchronized (m_jmsSessions) {
      if (!m_jmsSessions.contains(session)) {
        m_jmsSessions.addElement(session);
      }
    }
  }

  final void removeJMSSession(Session session) {
    // Vector methods are synchronized themselves, so removal needs no extra lock.
    m_jmsSessions.removeElement(session);
  }

  boolean isStarted() {
    // Reads under the same lock that start and stop hold while changing the flag.
    synchronized (m_deliveryStarted)
    {
      return m_deliveryStarted[0];
    }
  }

  void onException(JMSException e) {
    // Runtime failures thrown by the listener are printed and not passed to the caller.
    if (exceptionListener != null) {
      try {
      exceptionListener.onException(e);
      } catch (RuntimeException ie) {
        ie.printStackTrace();
      }
    }
  }


  public long getBrokerID()
  {
    return m_brokerID;
  }

  /**
   * The id last fetched from the broker; every message id embeds its low 32 bits.
   */
  long getConnectionID()
  {
    return m_connID;
  }


  ZConnectionFactory getZConnectionFactory()
  {
    return m_zConnectionFactory;
  }

  public String getLocalStoreDirectory(){

    return m_storeDir;
  }

  final boolean getNPReplUpgrade(){
    return m_zconnection.getNPReplUpgrade();
  }

  public boolean isFaultTolerant()
  {
    return m_isFaultTolerant;
  }


  protected String getBrokerMIDPrefix()
  {
    // Empty here; subclasses may supply a prefix.
    return "";
  }

  /**
   * Builds a message id from the connection id and a local counter under m_lastLocalIdObject. The
   * counter is incremented first; when it passes MAX_LOCALID a new connection id is fetched, which
   * resets the counter to 0. The connection id's low 32 bits are shifted left 16 and OR-ed with
   * the counter, so connection id 5 and counter 3 give 0x50003, or 327683.
   */
  long getNextMessageID() throws EGeneralException, IOException {
    long aMessageID;

    synchronized (m_lastLocalIdObject) {
      m_lastLocalID++;
      if (m_lastLocalID > MAX_LOCALID) {
        // If fetching fails, the broker error escapes and the counter stays past the limit, so the
        // next call asks again.
        setNewConnectionID();
      }
      aMessageID = (m_lastLocalID & 0xFFFFFFFF) |
      ((m_connID & 0xFFFFFFFFL) << 16);
    }

    return aMessageID;
  }


  public long getNewConnectionID() throws EGeneralException
  {
      // Asks the broker for ids without changing this connection's fields: the broker id is read
      // and dropped and the connection id is returned; a read failure is printed and 0 returned.
      long connid = 0;
      progress.message.zclient.Message request = new progress.message.zclient.Message (SessionConfig.getAdminPrefix(m_zconnection.getEffectiveUid(),m_zconnection.getApplicationId()) + ".getConnectionID");
      progress.message.zclient.Connection conn = m_zconnection;
      progress.message.zclient.Message response = m_zconnection.getDefaultSession().request(request, -1, conn);


    try
    {

      response.readLong(); // ignore broker ID
      connid = response.readLong();

    }
    catch (IOException ex)
    {
        ex.printStackTrace();
    }

    return connid;

  }

  // set connection id
  private void setNewConnectionID() throws EGeneralException, IOException
  {

      // The reply carries the broker id and then the connection id, read below in that order.
      progress.message.zclient.Message request = new progress.message.zclient.Message (SessionConfig.getAdminPrefix(m_zconnection.getEffectiveUid(),m_zconnection.getApplicationId()) + ".getConnectionID");
      progress.message.zclient.Connection conn = m_zconnection;
      progress.message.zclient.Message response = m_zconnection.getDefaultSession().request(request, -1, conn);


      m_brokerID = response.readLong();
      // A previous non-zero id is handed to saveOldConnectionID before being replaced; the first
      // call, from the constructor, sees 0 and skips it.
      if (m_connID != 0)
        saveOldConnectionID(m_connID);
      m_connID = response.readLong();
      // Resets the counter so message ids restart under the new connection id.
      m_lastLocalID = 0;

  }

  public boolean isClosing() {
  	return m_closing;
  }

  public boolean isClosed() {
  	return m_closed;
  }

  protected void checkClosing() throws JMSException {
    // Closing stays true after close finishes, so this also rejects calls on a closed connection.
    if (isClosing())
      throw getJMSObjectClosedException();
  }

  protected void checkClosed() throws JMSException {
    if (isClosed())
      throw getJMSObjectClosedException();
  }


  protected JMSException getJMSObjectClosedException() {
    // Error code "-22" is used for a closed connection.
    return new javax.jms.IllegalStateException(prAccessor.getString("CONNECTION_CLOSED"),Integer.valueOf(-22).toString());
  }


  progress.message.zclient.Session getAckSession() {
    return m_ackSession;
  }

  public byte getBrokerSessionVer() {
    // Reports 30 when no zclient connection exists.
    return (m_zconnection == null) ? (byte) 30 : m_zconnection.getBrokerSessionVer();
  }


  boolean isSelectorAtBroker() {
    return m_isSelectorAtBroker;
  }


  boolean isDurableMessageOrderEnabled() {
    return m_defaultDurableMessageOrder;
  }

  /**
   * Returns the default to persistent delivery.
   * @return <b>true</b> if the connection is set to default to persistent delivery for sender topics and durable subscriptions
   */
  public boolean isDefaultToPersistentDelivery() {
	  return m_defaultToPersistentDelivery;
  }
  
  // Flow to disk
  public int getFlowToDisk() {
    return m_flowToDisk;
  }

  // Split multi-topic deliveries
  public boolean getSplitMultiTopicDelivery() {
    return m_splitMultiTopicDelivery;
  }

  // get QOP cache size
  public int getQopCacheSize() {
    return m_qopCacheSize;
  }

  // get maximum delivery count
  public int getMaxDeliveryCount() {
    return m_maxDeliveryCount;
  }

  final int getAsyncDeliveryMode() {
    return m_asyncDeliveryMode;
  }
  final int getDeliveryDoubtWindow() {
    return m_deliveryDoubtWindow;
  }
  final long getDeliveryCloseTimeout() {
    return m_deliveryCloseTimeout;
  }

  /*
  * ==================================
  * SF Connection Support
  * ==================================
  */

  public final Enumeration  getSessions()
  {
    // A snapshot of the session registry, so callers can iterate while sessions come and go.
    return ((Vector)m_jmsSessions.clone()).elements();
  }



 public  javax.jms.Session getDefaultJSession()
 {
 	return m_defaultJSession;
 }

 public void setDefaultJSession( javax.jms.Session session)
 {
 	m_defaultJSession = session;
 }

 // the state is not changed anymore once it is closed (3)
 void  changeConnectionState( int connectionState){
 	// Once the state is 3 it never changes again, and the listener hears only real changes: two
 	// reconnecting notices in a row call it once.
 	if(m_connectionState != 3){
	 if(m_connectionState != connectionState){
	 	 m_connectionState = connectionState;

  		 if(connectionStateChangeListener != null)
  		    {
  		    	connectionStateChangeListener.connectionStateChanged(connectionState);
  		    }
	  	}
	}
  }

  /*=============================================
   * Methods for application
   * assisted xonce implementation
   *=============================================*
   */
  public void setCompletionListener(IDoubtResolverCompletionListener listener)
  {
	  // Only stored; initiateResolution reports to it.
	  m_doubtlistener = listener;
  }

  public void initiateResolution() throws EGeneralException
  {
	   // Closing, closed or open, resolution completes at once: the listener, when set, is told
	   // completed with 0 and nothing else is done.
	   if(isClosing() || isClosed())
	   {
	   	if(m_doubtlistener != null)
		m_doubtlistener.completed(this,0);
	   }
	   else {

	   		if(m_doubtlistener != null)
			m_doubtlistener.completed(this,0);

	   }

  }

  public void onDisconnectDuringResolution() {
  }

  int getDefaultTxnBatchSize() {
    return m_defaultTxnBatchSize;
  }

  final void setPrefetchCount(int prefetchCount)
  {
  	// No range check; any int is stored as given.
  	m_prefetchCount = prefetchCount;
  }

  final int getPrefetchCount()
  {
  	return m_prefetchCount;
  }

  final void setPrefetchThreshold(int threshold)
  {
  	m_prefetchThreshold = threshold;
  }

  final int getPrefetchThreshold()
  {
  	return m_prefetchThreshold;
  }
  
  final void addNondurableCC(MessageConsumer msgConsumer) {
    // Duplicates are ignored.
    if(!m_NonDurConnConsumers.contains(msgConsumer))
      m_NonDurConnConsumers.addElement(msgConsumer);
  }
  
  final void removeNondurableCC(MessageConsumer msgConsumer) {
    m_NonDurConnConsumers.removeElement(msgConsumer);
  }
  
  final void addDurableCC(String durableKey, DurableSubscriber durableSub) throws JMSException {
    // Hashtable.put returns the consumer previously under the key; that one is unsubscribed, so at
    // most one durable consumer stays registered per key, and an unsubscribe failure is thrown
    // after the new one is already stored.
    DurableSubscriber key = (DurableSubscriber) m_DurableConnConsumers.put(durableKey, durableSub);
    if (key != null)
      unsubscribe(key);
  }
  
  final void removeDurableCC(String durableKey) {
    m_DurableConnConsumers.remove(durableKey);
  }

  private final boolean hasConnectionConsumer() {
    // True when either registry holds a consumer; start, stop and close skip ccStartStopClose
    // otherwise.
    if ((m_NonDurConnConsumers != null && !m_NonDurConnConsumers.isEmpty()) ||
        (m_DurableConnConsumers != null && !m_DurableConnConsumers.isEmpty()))
      return true;
    return false;
  }

  public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination,
                                                     String messageSelector,
                                                     ServerSessionPool sessionPool,
                                                     int maxMessages)
  throws JMSException
  {
    // Uses checkClosing rather than checkClosed, so creation is refused as soon as close begins.
    checkClosing();

    ICCFactory factoryObject = null;

    try {
      // The factory class is loaded and instantiated by reflection on each call; any failure,
      // including a class that is not an ICCFactory, becomes a JMSException naming the class.
      Class factoryClass = Class.forName(CONNECTION_CONSUMER_FACTORY_CLASS);
      factoryObject = (ICCFactory)factoryClass.newInstance();
    } catch (Exception ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + CONNECTION_CONSUMER_FACTORY_CLASS, ex);
    }

    if (factoryObject == null) {
      return null;
    }

    return factoryObject.createConnectionConsumer(this, destination, messageSelector,
                                           sessionPool, maxMessages);
  }

  public final  ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic,
                                                             String subscriptionName,
                                                             String messageSelector,
                                                             ServerSessionPool sessionPool,
                                                             int maxMessages)
  throws JMSException
  {
    // Same checks and reflective factory loading as createConnectionConsumer.
    checkClosing();

    ICCFactory factoryObject = null;

    try {
      Class factoryClass = Class.forName(CONNECTION_CONSUMER_FACTORY_CLASS);
      factoryObject = (ICCFactory)factoryClass.newInstance();
    } catch (Exception ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + CONNECTION_CONSUMER_FACTORY_CLASS, ex);
    }

    if (factoryObject == null) {
      return null;
    }

    return factoryObject.createDurableConnectionConsumer(this, topic, subscriptionName, messageSelector,
                                              sessionPool, maxMessages);
  }

  /**
   * Applies START, STOP or CLOSE to non-durable consumers and then durable ones, iterating over
   * clones so the registries may change during the calls; any other value does nothing. The first
   * exception ends the walk, leaving later consumers untouched.
   */
  private final void ccStartStopClose(int val) throws JMSException {
    if (m_NonDurConnConsumers != null) {
      for (Enumeration e = ((Vector)m_NonDurConnConsumers.clone()).elements(); e.hasMoreElements(); ) {
        MessageConsumer msgConsumer = (MessageConsumer)e.nextElement();

        switch (val) {
          case START:
            msgConsumer.start();
          break;
          case STOP:
            msgConsumer.stop();
          break;
          case CLOSE:
            msgConsumer.close();
          break;
        }
      }
    }
    if (m_DurableConnConsumers != null) {
      for (Enumeration e = ((Hashtable)m_DurableConnConsumers.clone()).elements(); e.hasMoreElements(); ) {
        DurableSubscriber durableSub = (DurableSubscriber)e.nextElement();

        switch (val) {
          case START:
            durableSub.start();
          break;
          case STOP:
            durableSub.stop();
          break;
          case CLOSE:
            durableSub.close();
          break;
        }
      }
    }
  }

  private void unsubscribe(DurableSubscriber durableSub) throws JMSException
  {
    try {
      // Each of the four zclient errors becomes a JMSException.
      durableSub.unsubscribe();
    } catch (ENotConnected ex) {
      throw JMSExceptionUtil.createJMSException(ex);
    } catch (ENetworkFailure ex) {
      throw JMSExceptionUtil.createJMSException(ex);
    } catch (ESecurityPolicyViolation ex) {
      throw JMSExceptionUtil.createJMSException(ex);
    } catch (EGeneralException ex) {
      throw JMSExceptionUtil.createJMSException(ex);
    }
  }


  /**
   * Retrieves the channels that aren't finished yet. It is not a high
   * performance method, and should be used infrequently, e.g. during
   * startup of client environments.
   *
   * @return Enumeration of the unfinished channels.
   */
  public final Enumeration getUnfinishedChannels() throws JMSException, IOException
  {
    ChannelAdmin admin;
    try {
      // A ChannelAdmin is created through the factory on each call; class-not-found, access and
      // instantiation failures map to error codes "-2000", "-2003" and "-2002".
      admin = ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();
    } catch(ClassNotFoundException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", ex);
    } catch(IllegalAccessException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", ex);
    } catch(InstantiationException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", ex);
    }

    return admin.getUnfinishedChannels(this);
  }


  /**
   * Retrieves the IDs of the channels that aren't finished yet. It is not a high
   * performance method, and should be used infrequently, e.g. during
   * startup of client environments.
   *
   * @return Enumeration list of ChannelID keys which uniquely identify
   *                     the Channel.
   */
  public final Enumeration getUnfinishedChannelIDs() throws JMSException, IOException
  {
    ChannelAdmin admin;
    try {
      admin = ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();
    } catch(ClassNotFoundException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", ex);
    } catch(IllegalAccessException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", ex);
    } catch(InstantiationException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", ex);
    }

    return admin.getUnfinishedChannelIDs(this);
  }


  /**
   * restores a channel.
   *
   * @param channelID unique identifier for a channel not yet finished.
   * @return Channel found for the supplied channelID, null if not found.
   */
  public final Channel getChannel(String channelID) throws JMSException, IOException
  {
    try {
      ChannelAdmin admin = ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();

      // A channel is restored only if the admin reports it unfinished; otherwise null is returned.
      if (admin.hasUnfinishedChannel(channelID, this)) {
        return admin.restoreChannel(channelID, this);
      }
    } catch(ClassNotFoundException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", ex);
    } catch(IllegalAccessException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", ex);
    } catch(InstantiationException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", ex);
    }

    return null;
  }

  /**
   * determine if a channel exists.
   *
   * @param channelID unique identifier for that may or may not exist.
   * @return true if the channelID is the one for a live channel
   */
  public final boolean hasUnfinishedChannel(String channelID) throws JMSException
  {
    boolean result = false;

    try {
      ChannelAdmin admin = ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();

      result = admin.hasUnfinishedChannel(channelID, this);
    } catch(ClassNotFoundException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", ex);
    } catch(IllegalAccessException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", ex);
    } catch(InstantiationException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", ex);
    }

    return (result);
  }

  /**
   * determine if a channel exists.
   *
   * @return true if any channel exists
   */
  public final boolean hasUnfinishedChannels() throws JMSException
  {
    boolean result = false;

    try {
      ChannelAdmin admin = ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();

      result = admin.hasUnfinishedChannels(this);
    } catch(ClassNotFoundException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", ex);
    } catch(IllegalAccessException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", ex);
    } catch(InstantiationException ex) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", ex);
    }

    return (result);
  }

  //---------------------------------------
  // temporary resources
  //---------------------------------------

  // ---- temporary ----
  final synchronized void addTemporaryQueue(String name, TemporaryQueue tempQ) throws JMSException {
    // -1 means no maximum queue size is sent.
    addTemporaryQueue(name, tempQ, -1);
  }

  /**
   * Registers a temporary queue with the broker by a setTempQueue request on the internal session,
   * and records it locally only if the broker agrees. The request holds the name, a count of
   * option pairs, then each pair: a global queue limited to 100 sends count 2, "global" and true,
   * then "maxQueueSize" and 100; a non-global queue without limit sends count 0.
   */
  final synchronized void addTemporaryQueue(String name, TemporaryQueue tempQ, int maxQueueSize) throws JMSException {
    // The table is created even if the broker request below fails.
    if (m_tempQueues == null) {
      m_tempQueues = new Hashtable();
    }

    progress.message.zclient.Message req = null;

    progress.message.zclient.Message resp = null;
    try {
      String adminGroup = SessionConfig.getAdminPrefix(m_zconnection.getEffectiveUid(),
                                                       m_zconnection.getApplicationId());
      req = new progress.message.zclient.Message(adminGroup + ".setTempQueue");
      try {
        req.writeUTF(name);
        req.writeInt((tempQ.isGlobal() ? 1 : 0) + (maxQueueSize != -1 ? 1 : 0));
        if (tempQ.isGlobal()) {
          req.writeUTF("global");
          req.writeBoolean(true);
        }
		String maxSize;
	    if (maxQueueSize != -1){
	    	maxSize = "maxQueueSize";
	    	req.writeUTF(maxSize);
			req.writeInt(maxQueueSize);
	    }
      } catch (Exception ex1) {
        throw JMSExceptionUtil.createJMSException(ex1);
      }

      progress.message.zclient.Connection conn = m_zconnection;
      resp = m_zconnection.getInternalSession().request(req, -1, conn);
    }
    catch (Exception ex) {
      throw JMSExceptionUtil.createJMSException(ex);
    }

    boolean tempQueueResult;
    try {
      // The reply starts with a success flag; on failure a message string and an integer code
      // follow.
      tempQueueResult = resp.readBoolean();
    } catch (Exception ex2) {
      throw JMSExceptionUtil.createJMSException(ex2);
    }

    if (tempQueueResult) {
      m_tempQueues.put(name, tempQ);
    } else {
      try {
        String errMsg = resp.readUTF();
        int errCode = resp.readInt();
        // Code -42 gets its own temporary-queue-limit exception. Both throws in this try are
        // caught by the catch below and passed once more to createJMSException, so the caller
        // always receives a JMSException.
        if (errCode == -42) {
          throw new ETemporaryQueueLimitExceeded(errMsg);
        }
        throw JMSExceptionUtil.createJMSException(errMsg, null);
      } catch (Exception ex2) {
        throw JMSExceptionUtil.createJMSException(ex2);
      }
    }
  }

  final synchronized void removeTemporaryQueue(String name) throws JMSException {
    // With no queues recorded, nothing is sent to the broker, whatever the name.
    if ((m_tempQueues == null) || m_tempQueues.isEmpty()) {
      return;
    }

    javax.jms.Destination temp = (javax.jms.Destination)m_tempQueues.get(name);
    if (temp != null) {
      // Every session must accept the deletion; the first refusal throws before the broker is
      // asked.
      for (Enumeration e = getSessions(); e.hasMoreElements();) {
        Session session = (Session)e.nextElement();
        session.assertTempDestIsDeletable(temp);
      }
    }

    progress.message.zclient.Message req = null;
    progress.message.zclient.Message resp = null;
    try {
      String adminGroup = SessionConfig.getAdminPrefix(m_zconnection.getEffectiveUid(),
                                                       m_zconnection.getApplicationId());
      // The delTempQueue request carries only the name; a name missing from a non-empty local
      // table is still sent.
      req = new progress.message.zclient.Message(adminGroup + ".delTempQueue");
      try {
        req.writeUTF(name);
      } catch (Exception ex1) {
        throw JMSExceptionUtil.createJMSException(ex1);
      }
      progress.message.zclient.Connection conn = m_zconnection;
      resp = m_zconnection.getInternalSession().request(req, -1, conn);
    }
    catch (Exception ex) {
      throw JMSExceptionUtil.createJMSException(ex);
    }

    boolean tempQueueResult;
    try {
      tempQueueResult = resp.readBoolean();
    } catch (Exception ex2) {
      throw JMSExceptionUtil.createJMSException(ex2);
    }

    if (tempQueueResult) {
      // The local entry is removed only after the broker confirms.
      m_tempQueues.remove(name);
    } else {
      try {
        String errMsg = resp.readUTF();
        int errCode = resp.readInt();
        throw JMSExceptionUtil.createJMSException(errMsg, null);
      } catch (Exception ex2) {
        throw JMSExceptionUtil.createJMSException(ex2);
      }
    }
  }

  final synchronized TemporaryQueue getTemporaryQueue(String name) {
    if ((m_tempQueues == null) || m_tempQueues.isEmpty()) {
      return null;
    }

    return (TemporaryQueue)m_tempQueues.get(name);
  }

  private final void closeAndRemoveTemporaryQueues()
  {
    // Each queue's delete is tried and any failure ignored; the table is then cleared and dropped,
    // so the next addTemporaryQueue creates a fresh one.
    if (m_tempQueues != null && !m_tempQueues.isEmpty()) {
      synchronized (m_tempQueues) {
        Enumeration tempQEnum = m_tempQueues.elements();
        TemporaryQueue tempQ = null;
        while (tempQEnum.hasMoreElements()) {
          tempQ = (TemporaryQueue)tempQEnum.nextElement();
          try {
            tempQ.delete();
          } catch (Exception ex) {}
        }
        m_tempQueues.clear();
        tempQ = null;
      }
    }
    m_tempQueues = null;
  }

  // ---- temporary ----
  final synchronized void addTemporaryTopic(String name, TemporaryTopic TempT) throws JMSException {
    // Topics are only recorded locally; unlike queues, no broker request is made, and a repeated
    // name replaces the earlier entry.
    if (m_tempTopics == null) {
      m_tempTopics = new Hashtable();
    }
    m_tempTopics.put(name, TempT);
  }

  final synchronized void removeTemporaryTopic(String name) throws JMSException {
    if ((m_tempTopics == null) || m_tempTopics.isEmpty())
      return;

    javax.jms.Destination temp = (javax.jms.Destination)m_tempTopics.get(name);
    // Sessions are checked as for queues, then the entry is dropped locally only.
    if (temp != null) {
      for (Enumeration e = getSessions(); e.hasMoreElements();) {
        Session session = (Session)e.nextElement();
        session.assertTempDestIsDeletable(temp);
      }
    }

    m_tempTopics.remove(name);
  }

  final synchronized TemporaryTopic getTemporaryTopic(String name) {
    if ((m_tempTopics == null) || m_tempTopics.isEmpty())
      return null;

    return (TemporaryTopic)m_tempTopics.get(name);
  }

  private final void closeAndRemoveTemporaryTopics()
  {
    // Same pattern as closeAndRemoveTemporaryQueues.
    if (m_tempTopics != null && !m_tempTopics.isEmpty()) {
      synchronized (m_tempTopics) {
        Enumeration tempTEnum = m_tempTopics.elements();
        TemporaryTopic tempT = null;
        while (tempTEnum.hasMoreElements()) {
          tempT = (TemporaryTopic)tempTEnum.nextElement();
          try {
            tempT.delete();
          } catch (Exception ex) {}
        }
        m_tempTopics.clear();
        tempT = null;
      }
    }
    m_tempTopics = null;
  }

  public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
    // Each call builds a new Session bound to this connection.
    checkClosed();
	return new Session(this, transacted, acknowledgeMode);
  }
  /*
* ==================================
* SF Connection Support Ends
* ==================================
*/

  /**
   * Does nothing by default; subclasses may override.
   */
 protected void saveOldConnectionID(long connID) {

  }

  /**
  * Returns false by default; subclasses may override.
  */
  protected boolean wasOldConnID(long connID) {
 	return false;
  }

  public void setEnableActionalInstrumentation(boolean enable, boolean defaultsetting) throws JMSException {
    // The default flag maps to 1 and otherwise -1, passed with enable to the zclient connection;
    // any failure becomes a JMSException.
    int ui = -1;
    if (defaultsetting)
      ui = 1;
  	try {
  		m_zconnection.notifyNewLGSetting(enable, ui);
  	} catch (Exception e) {
      throw JMSExceptionUtil.createJMSException(e);
  	}
  }

  static Class loadClass(String className) {
    Class loadedClass = null;
    try {
      // A missing class becomes NoClassDefFoundError, so when called from the static initializer
      // it fails the initialization of Connection itself.
      loadedClass = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return loadedClass;
  }

  /*
   *   Default handler for connections
   *   Handles broker connection notifications and forced disconnects
   */
  static class DefaultMessageHandler extends MessageHandler implements IMessageHandler {

    /**
     * The owning connection, whose state and exception listener this handler drives.
     */
    private final Connection connection;

    /**
     * Registers itself through replaceHandler while being constructed, so broker notices reach
     * handleMessage from the moment the Connection constructor creates it; registration failures
     * become JMSExceptions.
     */
    public DefaultMessageHandler(Connection connection) throws JMSException {
      super(null, true, true);
      this.connection = connection;
      try {
        replaceHandler( this );
      } catch (EInvalidSubjectSyntax e) {
        throw JMSExceptionUtil.createJMSException(e);
      } catch (EGeneralException e) {
        throw JMSExceptionUtil.createJMSException(e);
      }
    }

    /**
     * Dispatches on the subject: reconnected sets state 0, reconnecting 1, and dropped 2, followed
     * by error reporting and close; any other message only reaches handlerDone.
     */
    public void handleMessage(progress.message.zclient.Session session, Envelope envelope) {

      if(envelope.getMessage().getSubject().getSubjectString().equals(
          "$SYS.client.brokerConnectionReconnected")){
          connection.changeConnectionState(0);
      }

      if(envelope.getMessage().getSubject().getSubjectString().equals(
          "$SYS.client.brokerConnectionReconnecting")){
      connection.changeConnectionState(1);
      }

      if(envelope.getMessage().getSubject().getSubjectString().equals("$SYS.client.brokerConnectionDropped"))
      {
        connection.changeConnectionState(2);
        JMSException cause = null;
        // Captured before closing; the error is built only when a listener is set at this moment,
        // and this same listener is called after the close attempt.
        ExceptionListener listener = connection.exceptionListener;
        if (listener != null) {
          // Defaults stand for fields the drop notice lacks; a read failure keeps whatever was
          // read before it.
          byte eCode = -5;
          int reason = 0;
          String str = "Connection dropped";
          try {
            eCode = envelope.getMessage().readByte();
            reason = envelope.getMessage().readInt();
            str = envelope.getMessage().readUTF();
          } catch (Exception exc) {
          }
          Exception exc = null;
          // Maps the drop code to an exception: -20 and -3 to their own types, -39 to a type
          // chosen by reason, and any other code to an IOException whose message is the code.
          switch (eCode) {
            case -20:
              exc = new EUnexpectedMgram(null);
            break;
            case -3:
              exc = new EIntegrityCompromised();
            break;
            case -39:
              // Every -39 drop is reported with code -5; reason 129 gives EUserAlreadyConnected,
              // 126 EBrokerStateDiscarded, 124 EExclusiveQueueOpen and any other
              // EConnectionNotResumable with the reason in its text. For example, code -39 with
              // reason 126 yields EBrokerStateDiscarded under error code "-5".
              eCode = -5;
              if (reason == 129) {

                String pattern = prMessageFormat.format(prAccessor.getString("CONN_ALREADY_EXISTS"),
                                                        new Object[] {connection.getConnectID(),
                                                        									    connection.getUsername()});
                exc = new EUserAlreadyConnected(pattern);

              } else if (reason == 126) {
             		exc = new EBrokerStateDiscarded(prAccessor.getString("CONNECTION_STATE_DISCARDED"));
             	} else if (reason == 124)
             	{
             		exc = new EExclusiveQueueOpen(prAccessor.getString("EXCLUSIVE_Q_ALREADY_OPEN"));
             	} else {
             		exc = new EConnectionNotResumable("Unresumable because of error:" + Integer.toString(reason),null);
             	}
            break;
            default :
              exc = new java.io.IOException(eCode+"");
            break;
          }
          progress.message.zclient.Connection zconn = connection.m_zconnection;
          if (zconn != null) {
            // The socket's drop cause, when known, is attached as the exception's cause.
            Throwable cause2 = zconn.getSocketDropCause();
            if (cause2 != null) {
                exc.initCause(cause2);
            }
          }
          // The JMSException takes the notice text as its message and the possibly rewritten code
          // as its error code.
          cause = JMSExceptionUtil.createJMSException(str, Integer.valueOf(eCode).toString(), exc);
        }

        // Closing connection changes the connection state from disconnected to closed
        try {
           // Skipped when close is running or done; errors from close are ignored.
           if((!connection.m_closing) && (!connection.m_closed)) {
            connection.close();
          }
        } catch (JMSException e){
        } finally {
          // Runs whether or not close succeeded, disconnecting any zclient connections still
          // tracked.
          connection.closeAllZConnections();
        }

        if (cause != null) {
          // Called directly rather than through onException, so runtime errors from the listener
          // are not caught here.
          listener.onException(cause);
        }
      }

      // Every message, whatever its subject, is marked done using the handler's guaranteed
      // setting.
      envelope.handlerDone(connection.m_zmessageHandler.isGuaranteed(),false);

    }
  }
}
