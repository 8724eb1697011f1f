package progress.message.zclient;

import java.applet.Applet;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.client.Anonymous;
import progress.message.client.Credentials;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerFailoverRedirected;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerStateDiscarded;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EConnectionNotResumable;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EInterrupted;
import progress.message.client.EInterruptedByFailover;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidPort;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESessionLimitExceeded;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EUserAlreadyConnectedPendingReconnect;
import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.MgramFactory;
import progress.message.net.ESocketConnectTimeout;
import progress.message.net.ISocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.xonce.ConnectionSyncData;
import progress.message.zclient.xonce.IConnectionSyncHandler;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IIDRTransport;
import progress.message.zclient.xonce.IRecoveryMutex;

/**
 * Main client-side connection object. A connection manages session and
 * message handler objects and provides a variety of common network operations
 * to them.
 */
/*
 * 'synchronized (this)' is used while the connection is being modified, e.g.
 * while it is connecting, reconnecting or disconnecting.
 */
public class Connection extends BaseConnection implements IErrorCodes, IJobResolver {

    // -- debug options set to false for production runs
    static final boolean DEBUG_SECURITY = false;

    // protocol prefix of the broker URL ("" for tcp)
    private String m_hostPrefix = null;

    // recovery mechanism
    private volatile Thread m_recoveryThread = null;
    private IRecoveryMutex m_recoveryMutex = null;

    // used to lock state changes and to wait for them
    private Integer m_stateMutex = new Integer(0);

    // used to generate publication tracking numbers
    private long m_pubTrackHiBits;
    /**
     * This gives the low 32 bits of publication tracking numbers. It may wrap negative;
     * genPubTrackingNum masks it.
     */
    private int m_nextPubTracking;

    // reference to the authenticated security context object
    protected ClientSecurityContext m_csc;

    // user's message handlers are registered here
    private Vector m_handlers;

    // the handler that prioritizes messages
    protected MessageSorter m_msgSorter;

    // default message handler as specified in the constructor
    protected MessageHandler m_defMsgHandler;

    // directed message handler for point to point routing
    protected MessageHandler m_dirMsgHandler;

    // the default session of this connection
    protected Session m_defaultSession;

    private Vector m_sessions;

    /**
     * Maps transaction id to session for acks and window acks.
     */
    private LongHashTable m_sessionByTid;

    protected SubjectSpace m_subjects;

    protected String m_clientPrefix;

    protected Session m_internalSession;

    private String m_appid;

    protected Principal m_principal;

    // Connection state, one of the state constants below
    protected volatile int m_state;

    // error reported by the last failed connect attempt
    int m_errcode;
    int m_errinfo;
    Throwable m_error;

    // cause of the first socket drop
    Throwable m_socketDropCause;

    /**
     * Keyed by Long tracking number. Request keys stay below 2^32, while publication and
     * synchronous-ack keys carry the random high bits.
     */
    private Hashtable m_jobs;

    /**
     * Maps subject to Subscription. Each entry carries a reference count.
     */
    private Hashtable m_subscriptions;

    protected byte[] m_clientAddr;

    protected String m_clientAddrSubject;

    /**
     * True if we've seen and processed a DisconnectReply that belongs to us.
     */
    private boolean m_disconnectReplyReceived = false;

    /**
     * True if message delivery should be started
     */
    protected boolean m_deliveryStarted = true;

    /**
     * The amount of time in seconds that a connect request will block
     * waiting for a response. 0 = block indefinitely.
     */
    private int m_connectTimeout = 0;

    /**
     * True if authentication SPI is enabled
     */
    private boolean m_isAuthenticationSPIEnabled;

    /**
     * Configuration for an HTTP proxy server
     */
    private IHttpProxyConfig m_httpProxyConfig;

    /**
     * True if we want pinging enabled
     */
    private boolean m_ping = false;

    /**
     * Whether to use async/sync pings
     */
    private boolean m_asyncPing = false;

    /**
     * if ping is enabled, desired interval in milliseconds between pings
     */
    private long m_pingInterval = -1;

    /**
     * Whether load balancing should be done or not
     */
    boolean m_enableLoadBalancing = false;

    /**
     * Cache for qops
     */
    protected ClientQopCache m_qopcache;

    /**
     * failover state of this connection
     */
    private ConnectionFailoverStateManager m_connectionFailoverStateManager;
    /**
     * performs redirect-following and reconnection attempts.
     */
    private ReconnectHelper m_reconnector = null;
    /**
     * used for synchronizing subscribe/unsubscribe/disconnect operations
     */
    private Object m_subscriptionMutex;

    /**
     * IP address / DNS name of broker to use.
     */
    private String m_host = null;

    // as provided by user to the connect call. May be null.
    protected String m_hostArg = null;

    /** Broker port number to use */
    private int m_portNum = -1;

    /**
     * Maximum number of channels allowed in a Connection. This number includes
     * the main channel of the Connection.
     */
    public static final int MAX_CHANNELS = 1073741824;

    /**
     * Maintains all of the Connections used by this logical connection.
     */
    protected AutoVec m_brethren = null;

    /** Counter used for generating unique sub-connection appids */
    private static long s_counter = 0l;

    /**
     * Channel number used by this connection. Channel numbers get reused.
     */
    private int m_channel;

    /**
     * Optional flag for application developers who want to take manual control
     * of flow control.
     */
    private boolean m_disableFlowControl = false;

    /**
     * Socket drop handler for this connection
     */
    protected SocketDropHandler m_dropHandler = null;

    /**
     * Object that contains all of the connection context information.
     */
    private ConnectionContext m_context = null;

    /**
     * This is the last known socket id used for this connection.
     */
    private long m_lastSocketId = 0L;

    /**
     * The channel zero connection of a sub-channel.
     */
    private Connection m_conZero = null;

    /**
     * Parent id sent to the broker when a sub-channel is created.
     */
    long m_parentID = -1;

    /**
     * Indicates whether a broker redirect received during connect should be
     * followed.
     */
    boolean m_followRedirect = false;

    /**
     * Indicates if the Connection should attempt to enable the Connection for
     * Fault tolerance operation
     */
    boolean m_enableFaultTolerance = false;

    /**
     * Indicates whether the broker supports the NP replication upgrade
     */
    boolean m_NPReplUpgrade = false;

    /**
     * The timeout in milliseconds for reconnecting after a failover.
     */
    long m_failoverReconnectTimeout = 60000L;

    /**
     * Timeout in milliseconds to use during initial connect.
     */
    long m_initialConnectTimeout = 30000L;

    /**
     * Specifies the maximum amount of space the Transactional Buffer can take
     * up.
     */
    long m_txBufferSize = 0l;

    /**
     * Specifies whether connecting to a standby broker is allowed.
     */
    boolean m_standbyBrokerConnectAllowed = false;

    /**
     * Indicates whether connect failures are reported by returning false
     * instead of throwing
     */
    boolean m_disableConnectException = false;

    /**
     * Client data passed on during connect.
     */
    ClientData m_clientData;

    /**
     * This is used to keep track of the connect parms used by a ClientListener.
     */
    ClientConnectParms m_clientConnectParms;

    /**
     * This is used to hold the host to be redirected to.
     */
    String m_redirectedHost;

    /**
     * Node name of the routing node where this connection is connected. Null
     * if the connection does not know its routing node name.
     */
    private String m_routingNodeName = null;

    /** Factory creating the socket drop handler chain */
    private ISocketDropHandlerChainFactory m_socketDropHandlerChainFactory;

    /**
     * Handler for application level ack/nak. If this field is not null, it is
     * informed of every ack received.
     */
    private AcknowledgementListener m_ackListener;

    /**
     * The transport mechanism used to send and receive IDR messages
     */
    private IIDRTransport m_idrTransport;

    /**
     * The handler for connection synchronization messages
     */
    private IConnectionSyncHandler m_connectionSyncHandler;

    /**
     * This is used for performing clientSender pings on an inactive connection.
     */
    private long m_monitorInterval = 0;

    /**
     * User-specified ack mode used to set default ack mode for all child
     * sessions.
     */
    private short m_ackMode = -1;

    /**
     * Amount of time to wait before socket connect attempt gives up.
     */
    private long m_socketConnectTimeout = 0;

    /**
     * Size of QOP Cache for client-to-destination QOP settings.
     */
    private int m_qopCacheSize = 128;

    /**
     * Entity that handles message rejections
     */
    private IRejectionListener m_rejectionListener = null;

    /** Maximum send buffer size */
    private int m_maxSendBufferSize = SessionConfig.MAX_SEND_IO_BUFFER_SIZE;

    /** Maximum receive buffer size */
    private int m_maxRcvBufferSize = SessionConfig.MAX_RCV_IO_BUFFER_SIZE;

    /** Minimum send buffer size */
    private int m_minSendBufferSize = SessionConfig.MIN_SEND_IO_BUFFER_SIZE;

    /** Minimum receive buffer size */
    private int m_minRcvBufferSize = SessionConfig.MIN_RCV_IO_BUFFER_SIZE;

    /** Initial send buffer size */
    private int m_initialSendBufferSize = SessionConfig.INITIAL_SEND_IO_BUFFER_SIZE;

    /** Initial receive buffer size */
    private int m_initialRcvBufferSize = SessionConfig.INITIAL_RCV_IO_BUFFER_SIZE;

    /**
     * Time to wait for message delivery on disconnect (0 = don't wait, -1 =
     * wait indefinitely)
     */
    private long m_deliveryCloseTimeout = 0L;

    /**
     * connection drop handling
     */
    private boolean m_connDropped = false;

    /**
     * Cached Broker Connect Information.
     */
    private BrokerConnectParms m_brokerConnectParms = null;

    /**
     * Is LG instrumentation enabled
     */
    private boolean m_isLGInstrumented = false;

    /**
     * Type of the downstream LG node
     */
    private int m_downStreamLGNodeType = -1;

    /*
     * Connection states. Changes are notified on m_stateMutex.
     */
    /** Can send and receive; the normal "connected" state */
    public static final int CONNECTED = 0;
    /** Normal state when connection needs to be established. */
    public static final int UNCONNECTED = 1;
    /** Used when it is determined connection will never be usable */
    public static final int UNUSABLE = 2;
    /** connection is being established */
    public static final int CONNECTING = 3;
    /** connection is shutting down */
    public static final int DISCONNECTING = 4;

    /**
     * Applet or Hashtable holding the connection properties
     */
    private Object m_props;

    /**
     * This object holds information on the connection state, such as pending
     * messages.
     */
    private ConnectionInfo m_connectionInfo = null;

    /**
     * This is only consulted on channel 0; sub-channels defer to it.
     */
    private boolean m_allowRecoveryJobs = false;

    private static Connection s_adminConnection;

    /**
     * This is set only while a sub-channel tunnel connect is waiting for its outcome.
     */
    private TunnelRequest m_pendingTunnelRequest = null;

/**
 * Returns the local subscription table.
 */
public Hashtable getLocalSubscriptionTable() {
	return m_subscriptions;
}

/*
 * Set the connect timeout in seconds. A non-zero, positive number limits the
 * time the connect call waits for the broker.
 */
public void setConnectTimeout(int timeout) {
	m_connectTimeout = timeout;
}

void setBrokerConnectParms(BrokerConnectParms bcp) {
	m_brokerConnectParms = bcp;
}

/* Set flag indicating that authentication SPI is enabled */
public final void setAuthenticationSPIEnabled(boolean flag) {
	m_isAuthenticationSPIEnabled = flag;
}

/* Check if we have authentication SPI enabled */

final boolean isAuthenticationSPIEnabled() {
	return m_isAuthenticationSPIEnabled;
}

public byte[] getClientAddr() {
	return m_clientAddr;
}

public String getClientAddrSubject() {
	return m_clientAddrSubject;
}

/**
 * If this connection is using Channel Zero, then return Channel zero's
 * connection context, otherwise, return the channel zero connection's
 * context.
 */
protected ConnectionContext getContext() {
	// Sub-channels reach channel 0's context through m_conZero. Before the sub-channel connect it
	// is null.
	if (m_channel == 0) {
		return m_context;
	}
	if (m_conZero == null) {
		return null;
	}
	return m_conZero.getContext();
}

/**
 * Used to retrieve the associated client sender for this connection
 * @return progress.message.zclient.Sender
 */
public Sender getSender() {
	return getClientSender();
}

/**
 * Used to retrieved the associated client listener for this connection
 * @return progress.message.zclient.Listener
 */
public Listener getListener() {
	return getClientListener();
}

/**
 * This method allows the retrieval of the maintained client sender object
 * that is in the connection context.
 */
public ClientSender getClientSender() {
	ConnectionContext context = getContext();
	if (context == null) {
		return null;
	}
	return context.getClientSender();
}

/**
 * This method allows the retrieval of the maintained client listener object
 * that is in the connection context.
 */
public ClientListener getClientListener() {
	ConnectionContext context = getContext();
	if (context == null) {
		return null;
	}
	return context.getClientListener();
}

/**
 * Sets the applet whose parameters are used as connection properties.
 */
public void setApplet(Applet props) {
	m_props = props;
}

/** Sets the connection properties */
public void setProperties(Hashtable props) {
	m_props = props;
}

/*
 * Whether the connection properties come from an applet.
 */
public boolean isAppletConnection() {
	return m_props != null && m_props instanceof Applet;
}

/**
 * Activate synchronous pinging of the broker every interval milliseconds.
 * @param interval
 * number of milliseconds between pings
 */
public synchronized void setSyncPingInterval(long interval) {
	m_ping = true;
	m_asyncPing = false;
	m_pingInterval = interval;
	// Async pinging is switched off on the sender before the sync interval is set. Without a
	// sender, the setting is applied at the end of connect.
	if (getClientSender() != null) {
		getClientSender().setAsyncPingInterval(0);
		getClientSender().setSyncPingInterval(interval);
	}
}

/**
 * Activate asynchronous pinging of the broker every interval milliseconds.
 * @param interval
 * number of milliseconds between pings
 */
public synchronized void setAsyncPingInterval(long interval) {
	m_ping = true;
	m_asyncPing = true;
	m_pingInterval = interval;
	if (getClientSender() != null) {
		getClientSender().setAsyncPingInterval(interval);
	}
}

/* Indicates whether Load Balancing is turned on */
public void setEnableLoadBalancing(boolean flag) {
	m_enableLoadBalancing = flag;
}

boolean isLoadBalancingEnabled() {
	return m_enableLoadBalancing;
}

/*
 * Indicates whether this connection wants to connect to standby capable
 * brokers for failover support
 */
public void setEnableFaultTolerance(boolean flag) {
	m_enableFaultTolerance = flag;
}

public boolean isFaultToleranceEnabled() {
	return m_enableFaultTolerance;
}

/**
 * Indicates whether the broker supports the NP replication upgrade
 */
public boolean getNPReplUpgrade() {
	return m_NPReplUpgrade;
}

public void setFailoverReconnectTimeout(long timeout) {
	m_failoverReconnectTimeout = timeout;
}

long getFailoverReconnectTimeout() {
	return m_failoverReconnectTimeout;
}

public void setInitialConnectTimeout(long timeout) {
	m_initialConnectTimeout = timeout;
}

long getInitialConnectTimeout() {
	return m_initialConnectTimeout;
}

public void setTxBufferSize(long size) {
	m_txBufferSize = size;
}

long getTxBufferSize() {
	return m_txBufferSize;
}

protected void setStandbyBrokerConnectAllowed(boolean flag) {
	m_standbyBrokerConnectAllowed = flag;
}

boolean standbyBrokerConnectAllowed() {
	return m_standbyBrokerConnectAllowed;
}

public void setDisableConnectException(boolean flag) {
	m_disableConnectException = flag;
}

public void setClientData(ClientData data) {
	m_clientData = data;
}

public String getRoutingNodeName() {
	return m_routingNodeName;
}

ClientData getClientData() {
	return m_clientData;
}

ClientConnectParms getClientConnectParms() {
	return m_clientConnectParms;
}

void setRedirectedHost(String host) {
	m_redirectedHost = host;
}

/*
 * Returns the parent id used when creating a sub-channel.
 */
public long getParentId() {
	return m_parentID;
}

public ConnectionInfo getConnectionInfo() {
	return m_connectionInfo;
}

public void setFollowRedirect(boolean flag) {
	m_followRedirect = flag;
}

public boolean getFollowRedirect() {
	return m_followRedirect;
}

public boolean getDeliveryStarted() {
	return m_deliveryStarted;
}

public short getAckMode() {
	return m_ackMode;
}

public void setAckMode(short ackMode) {
	m_ackMode = ackMode;
}

public void setLastSocketId(long id) {
	m_lastSocketId = id;
}

public long getLastSocketId() {
	return m_lastSocketId;
}

/**
 * Set socket connect timeout value.
 */
public void setSocketConnectTimeout(long value) {
	m_socketConnectTimeout = value;
}

/**
 * Get the current socket connect timeout value being used.
 */
public long getSocketConnectTimeout() {
	return m_socketConnectTimeout;
}

public void setQOPCacheSize(int size) {
	m_qopCacheSize = size;
}

public int getQOPCacheSize() {
	return m_qopCacheSize;
}

/**
 * Set the entity to be notified when a message is rejected by the broker
 * @param listener
 */
public final void setRejectionListener(IRejectionListener listener) {
	m_rejectionListener = listener;
}

/**
 * Do defaults setting based on protocol. For e.g. If http protocol
 * @param urls
 */
public void setProtocolDefaults(String urls[]) {
	String protocol = urls[0];
	if (protocol == null) {
		return;
	}
	if (protocol.length() >= 7 && protocol.substring(0, 7).equalsIgnoreCase("http://")) {
		m_maxSendBufferSize = SessionConfig.HTTP_MAX_SEND_IO_BUFFER_SIZE;
		m_minSendBufferSize = SessionConfig.HTTP_MIN_SEND_IO_BUFFER_SIZE;
		m_initialSendBufferSize = SessionConfig.HTTP_INITIAL_SEND_IO_BUFFER_SIZE;
		m_maxRcvBufferSize = SessionConfig.HTTP_MAX_RCV_IO_BUFFER_SIZE;
		m_minRcvBufferSize = SessionConfig.HTTP_MIN_RCV_IO_BUFFER_SIZE;
		m_initialRcvBufferSize = SessionConfig.HTTP_INITIAL_RCV_IO_BUFFER_SIZE;
	}
}

public void setMaxSendBufferSize(int size) {
	m_maxSendBufferSize = size;
}

public void setMaxRcvBufferSize(int size) {
	m_maxRcvBufferSize = size;
}

public void setMinSendBufferSize(int size) {
	m_minSendBufferSize = size;
}

public void setMinRcvBufferSize(int size) {
	m_minRcvBufferSize = size;
}

public void setInitialSendBufferSize(int size) {
	m_initialSendBufferSize = size;
}

public void setInitialRcvBufferSize(int size) {
	m_initialRcvBufferSize = size;
}

public int getMaxSendBufferSize() {
	return m_maxSendBufferSize;
}

public int getMinSendBufferSize() {
	return m_minSendBufferSize;
}

public int getMaxRcvBufferSize() {
	return m_maxRcvBufferSize;
}

public int getMinRcvBufferSize() {
	return m_minRcvBufferSize;
}

public int getInitialSendBufferSize() {
	return m_initialSendBufferSize;
}

public int getInitialRcvBufferSize() {
	return m_initialRcvBufferSize;
}

public long getKeepAliveTimeout() {
	if (m_socket != null) {
		return m_socket.getKeepAliveTimeout();
	}
	return 0L;
}

public long getNegotiatedTxBufferSize() {
	// A transaction buffer size of 0 means none was set, so the broker's value is used.
	if (m_txBufferSize == 0L && m_brokerConnectParms != null) {
		return m_brokerConnectParms.getBrokerTransactionBufferSize();
	}
	return m_txBufferSize;
}

/**
 * Create a connection object. Message handler objects may be added and
 * deleted after construction.
 * @param appid
 * String - the application id; must not contain '.', '*' or '#'. A null
 * or empty id selects a temporary application id.
 * @param idcard
 * Principal - the principal used to connect; its name must not contain
 * '.', '*' or '#'
 * @param msgHandler
 * MessageHandler - the client's required MessageHandler
 */
public Connection(String appid, Principal idcard, MessageHandler msgHandler) throws EGeneralException,
        EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId {

    if (DebugState.GLOBAL_DEBUG_ON) {
        debugName("Connection");
    }
    if (msgHandler == null) {
        throw new EDefaultHandlerNotSet();
    }

    if (DEBUG) {
        debug("Connection: principal = " + idcard);
        if (idcard != null) {
            debug("Connection: principal name = " + idcard.getName());
        }
        debug("Connection: appId = " + appid);
    }

    if (DEBUG) {
        debug("Connection: appId = " + appid);
    }

    // A null or empty appid is replaced before the character check, so the temporary appid must
    // pass it too.
    if ((appid == null) || (appid.equals(""))) {
        appid = SessionConfig.REQUEST_TMP_APPID;
    }

    // The appid and user name are built into subject strings, where '.', '*' and '#' have their
    // own meaning, as the directed-subject binds below show.
    if ((appid.indexOf(".") != -1) || (appid.indexOf("*") != -1) || (appid.indexOf("#") != -1)) {
        throw new EInvalidApplicationId();
    } else if (idcard != null && idcard.getName() != null
            && (idcard.getName().indexOf(".") != -1 || idcard.getName().indexOf("*") != -1 || idcard.getName()
                    .indexOf("#") != -1)) {
        throw new EInvalidUserId();
    }
    // The configuration must be loaded before anything below reads SessionConfig.
    if (!SessionConfig.CONFIGURED) {
        SessionConfig.sessionLoadConfig();
    }

    m_subjects = new SessionSubjectTable();
    m_subscriptionMutex = new Object();
    m_msgSorter = new MessageSorter(this, m_subjects);

    m_state = UNCONNECTED;
    m_handlers = new Vector();
    m_sessions = new Vector();
    m_sessionByTid = new LongHashTable();
    m_jobs = new Hashtable();
    m_subscriptions = new Hashtable();

    m_principal = idcard;
    m_appid = appid;
    m_defMsgHandler = msgHandler;
    m_defaultSession = new Session(this);
    m_internalSession = new Session(this);
    m_brethren = new AutoVec();

    // ensure hi bits not zero
    do {
        // The high bits take 16 random bits shifted to bit 32, so they lie in
        // 0x0000_0001_0000_0000..0xFFFF_0000_0000. For example, nextInt 0x1234ABCD gives
        // 0xABCD00000000. The loop retries the 1-in-65536 zero case, so publication tracking
        // numbers always sit above 0xFFFFFFFF, the range addRequest uses for keys in the same
        // m_jobs table.
        m_pubTrackHiBits = ((long) (ProgressSecureRandom.theSecureRandom().nextInt()) & 0xFFFFL) << 32;
    } while (m_pubTrackHiBits == 0);
    m_nextPubTracking = 0;

    m_msgSorter.defaultHandler(msgHandler);
    addMessageHandler(msgHandler);

    // Create a directed message handler
    boolean sortJms = msgHandler.isJMS();
    m_dirMsgHandler = new DirectedMsgHandler(sortJms);
    m_connectionFailoverStateManager = new ConnectionFailoverStateManager(this);
    m_reconnector = new ReconnectHelper(this);
    addMessageHandler(m_dirMsgHandler);

    m_socketDropHandlerChainFactory = new DefaultSocketDropHandlerChainFactory();
}

/**
 * Get the hostname (or IP address) of the broker.
 * @return String - as per spec above.
 */
public String getHost() {
    if (m_host != null) {
        return (m_host);
    } else {
        return ("localhost");
    }
}

/**
 * Get the port of the broker. Only valid after the broker URL has been
 * parsed.
 * @return int - port
 * @exception EAssertFailure
 * if no port is known yet.
 */
public int getPort() {
    // m_portNum stays -1 until parseHost runs.
    if (m_portNum != -1) {
        return m_portNum;
    } else {
        throw new EAssertFailure(prAccessor.getString("STR018"));
    }
}

public byte getBrokerSessionVer() {
    ConnectionContext context = getContext();
    if (context == null) {
        return 30;
    }
    ClientListener listener = context.getClientListener();
    if (listener == null) {
        return (30);
    }
    return listener.getBrokerSessionVer();
}

/**
 * Get the broker URL on which this connection is connected.
 * @return String of the form host:port preceded by the protocol prefix
 */
public String getBrokerURL() {
    return getPrefix() + getHost() + ":" + getPort();
}

/**
 * Returns the standby broker URLs known to the reconnect helper.
 * @return String [] of standby broker URLs, may be null
 */
public String[] getStandbyBrokerURLs() {
    return m_reconnector.getStandbyBrokerURLs();
}

/**
 * Returns the local broker URLs known to the reconnect helper.
 * @return String [] of local broker URLs, may be null
 */
public String[] getLocalBrokerURLs() {
    return m_reconnector.getLocalBrokerURLs();
}

/**
 * Obtain the credentials used to create this connection.
 * @return Credentials, or null if the principal is not a Credentials object
 */
public Credentials getCredentials() {
    if (m_principal instanceof Credentials) {
        return (Credentials) m_principal;
    }
    return null;
}

/**
 * Get the interval dictating the ping timeout (if active).
 * @return long - milliseconds between pings, -1 if never
 */
public long getPingInterval() {
    return (m_pingInterval);
}

/**
 * Whether pinging is enabled
 */
public boolean pingEnabled() {
    return (m_ping);
}

/**
 * Whether pinging is asynchronous. Meaningless if pinging is not enabled.
 */
public boolean isPingAsync() {
    return (m_asyncPing);
}

/**
 * A synchronous method of connecting to the named broker. This method will
 * not return until the connect succeeds or fails.
 * @param brokerHostName
 * - The format of brokerHostName is [protocol://]host:port
 * @return true if the connect indeed succeeded, else false
 * @exception EAlreadyConnected
 * raised if the connection is already connected.
 * @exception EUnusableConnection
 * raised if the connection has been rendered unusable.
 * @exception EParameterIsNull
 * raised if the hostname and/or user credentials are null.
 * @exception EUnknownBrokerHost
 * raised if the given broker host could not be resolved or its format
 * was incorrect.
 * @exception EUserAlreadyConnected
 * raised if the same client is already connected to the broker.
 * @exception EBrokerVersionMismatch
 * raised if the Broker is too old or new for the client code.
 * @exception EInauthenticClient
 * raised if the broker cannot verify the authenticity of the
 * Client
 */
public boolean connect(String brokerHostName) throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
        ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected, EBrokerVersionMismatch, EInauthenticClient,
        EInauthenticBroker, EAnonymousConnectionDisallowed, EConnectionLimitExceeded, ENetworkFailure,
        EPasswordExpired, ESecurityPolicyViolation, ESecurityGeneralException, EBrokerRedirected, EGeneralException,
        ESocketConnectTimeout {

    boolean rc = ReconnectHelper.connectAndChaseSingleFailoverRedirect(this, brokerHostName, false);
    if (rc) {
        performPostConnectOperations(false);
    }
    return (rc);
}

/**
 * A synchronous method of connecting to the named broker. When recovering,
 * waiting for another connect and creating the connection info are skipped.
 * @param brokerHostName
 * - The format of brokerHostName is [protocol://]host:port
 * @param recover
 * whether this connect is part of a recovery
 * @return true if the connect indeed succeeded, else false
 * @exception EAlreadyConnected
 * raised if the connection is already connected.
 * @exception EUnusableConnection
 * raised if the connection has been rendered unusable.
 * @exception EParameterIsNull
 * raised if the hostname and/or user credentials are null.
 * @exception EUnknownBrokerHost
 * raised if the given broker host could not be resolved or its format
 * was incorrect.
 * @exception EUserAlreadyConnected
 * raised if the same client is already connected to the broker.
 * @exception EBrokerVersionMismatch
 * raised if the Broker is too old or new for the client code.
 * @exception EInauthenticClient
 * raised if the broker cannot verify the authenticity of the
 * Client
 */
public boolean connectWithRecoveryOpt(String brokerHostName, boolean recover) throws EAlreadyConnected,
        EUnusableConnection, EParameterIsNull, ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
        EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker, EAnonymousConnectionDisallowed,
        EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation,
        ESecurityGeneralException, EBrokerRedirected, EGeneralException, ESocketConnectTimeout {

    m_hostArg = brokerHostName;
    debug("Connection" + (recover ? "(recovery)" : "") + "m: connect = " + brokerHostName);

    synchronized (this) {
        if (brokerHostName == null) {
            throw new EParameterIsNull("brokerHostName");
        }
        if (m_principal == null) {
            throw new EParameterIsNull("userCredentials");
        }

        m_hostArg = brokerHostName;

        // A recovering connect skips the wait and the EAlreadyConnected/EUnusableConnection checks
        // that come with it.
        if (!recover) {
            waitForAnotherConnectComplete();
        }

        if (m_principal instanceof Anonymous) {
            throw new EAnonymousConnectionDisallowed();
        }

        // Always the main channel here.
        m_channel = 0;
        // Slot 0 of the brethren always holds the main-channel connection. Sub-channels read it in
        // hierarchicallyConnected.
        m_brethren.setElementAt(this, m_channel);

        // m_disableConnectException is passed as doLookups. When it is true, an unresolvable host
        // makes parseHost return null and this connect returns false. Otherwise parseHost throws
        // EUnknownBrokerHost.
        String protocol = parseHost(brokerHostName, m_disableConnectException);
        if (protocol == null) {
            return (false);
        }

        ConnectionContext socketContext = null;

        try {
            // Initialize socket drop handler chain
            m_dropHandler = m_socketDropHandlerChainFactory.create(this);

            m_socket = openSocket(protocol, m_host, m_portNum);

            // Bind the directed subject on the main channel.
            m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(), m_appid, "*", "#", "*"));

            debug("Connection: got socket entering handshake");

            // This section starts the handshake activity. The outcome is
            // reported through connectSuccess and connectFailure.
            if (!recover) {
                // ConnectionInfo doubles as the recovery mutex. It is created only on a first
                // connect, so a recovery keeps the existing object and its pending-message state.
                m_connectionInfo = new ConnectionInfo(this);
                m_recoveryMutex = m_connectionInfo;
            }
            try {
                m_socket.startProgressHandshake();
            } catch (IOException e) {
                try {
                    m_socket.close();
                } catch (IOException ignore) {
                }
                throw e;
            }
            ClientSender thisSender = new ClientSender(this);
            ClientListener thisListener = new ClientListener(this);

            // Replacing m_context makes socketDropped ignore later drops reported for the previous
            // context.
            m_context = new ConnectionContext(m_socket, thisSender, thisListener);
            socketContext = m_context;
            socketContext.setConnectInProgress();

            // Set the connectionContext in the listener and sender.
            thisListener.setConnectionContext(socketContext);
            thisSender.setConnectionContext(socketContext);

            thisSender.start();
            thisListener.start();

            // Wait for connect attempt to be resolved.
            m_state = CONNECTING;
            // This re-enters the monitor already held since the outer synchronized block. wait()
            // releases it, so connectSuccess and connectFailure (both locking this) can change
            // m_state and call notifyAll to end this loop.
            synchronized (this) {
                long startTime;
                try {
                    if (m_connectTimeout == 0) {
                        while (m_state == CONNECTING) {
                            wait();
                        }
                    } else {
                        startTime = System.currentTimeMillis();
                        // The wait is re-armed with the time still left, because wait() can return
                        // early on any notifyAll. For example, m_connectTimeout 5 gives endtime =
                        // start + 5000 ms, and the loop ends once that passes or the state leaves
                        // CONNECTING.
                        long curtime = startTime, endtime = startTime + (m_connectTimeout * 1000);
                        while (m_state == CONNECTING && (curtime < endtime)) {
                            wait(endtime - curtime);
                            curtime = System.currentTimeMillis();
                        }

                        // The context is closed and the listener interrupted so that the threads
                        // started above stop working on this attempt.
                        if (m_state == CONNECTING) {
                            // timeout occured
                            socketContext.close();
                            thisListener.interrupt();
                            throw new ETimeout(prAccessor.getString("CONNECT_TIMEOUT"));
                        }
                    }
                } catch (InterruptedException e) {
                    socketContext.close();
                    thisListener.interrupt();
                    throw new EInterrupted();
                }

                // These redirects are thrown before cleanUp, so the connection keeps its state for
                // the redirect handling. Code -34 is thrown here only when following redirects;
                // otherwise it is cleaned up and thrown in the switch below.
                if (m_state != CONNECTED) {
                    if (m_errcode == -34 && m_followRedirect) {
                        // further redirect while following a redirect
                        throw new EBrokerRedirected(m_redirectedHost);
                    } else if (m_errcode == -37) {
                        throw new EBrokerFailoverRedirected(m_redirectedHost);
                    }
                    // connect failed, release the connection resources
                    cleanUp(UNCONNECTED);
                    switch (m_errcode) {
                    case -22:
                        ENetworkFailure e1 = new ENetworkFailure(154,
                                SessionConfig.CONNECT_EXCEPTION);
                        if (m_error != null) {
                            e1.initCause(m_error);
                        }
                        throw e1;
                    case -5:
                        ENetworkFailure e2 = new ENetworkFailure(153,
                                SessionConfig.CONNECT_REJECTED);
                        if (m_error != null) {
                            e2.initCause(m_error);
                        }
                        throw e2;
                    case -27:
                        ENetworkFailure e3 = new ENetworkFailure(104, prAccessor
                                .getString("STR021"));
                        throw e3;
                    case -18:
                        throw new EConnectionLimitExceeded(SessionConfig.CONNECT_MAX_EXCEEDED);
                    case -35:
                        throw new EConnectionLimitExceeded(SessionConfig.IP_ADDRESS_MAX_EXCEEDED);
                    case -16:
                        throw new EBrokerVersionMismatch(prAccessor.getString("STR020"), m_errinfo, 30);
                    case -15:
                        throw new EBrokerVersionMismatch(prAccessor.getString("STR019"), m_errinfo, 26);
                    case -17:
                        throw new EUserAlreadyConnected(m_principal.getName());
                    case -40:
                        throw new EUserAlreadyConnectedPendingReconnect(m_principal.getName());
                    case -25:
                        throw new EInauthenticClient();
                    case -26:
                        throw new EInauthenticBroker();
                    case -39:
                        EConnectionNotResumable not_resumable = new EConnectionNotResumable();
                        // With m_errinfo 126, the exception carries an EBrokerStateDiscarded
                        // cause; any other value gives the plain exception.
                        if (m_errinfo == 126) {
                               not_resumable = new EConnectionNotResumable(
                                       prAccessor.getString("STR156"), new EBrokerStateDiscarded());
                        }
                        throw not_resumable;
                    case -37:
                        throw new EBrokerFailoverRedirected(m_redirectedHost);
                    case -34:
                        // Redirect to another broker was requested.
                        throw new EBrokerRedirected(m_redirectedHost);
                    case -23:
                        throw new EConnectFailure(179,
                                SessionConfig.IB_CONNECT_REFUSED);
                    // for unknown error codes, fall through
                    default:
                        ENetworkFailure e4 = new ENetworkFailure(152,
                                SessionConfig.CONNECT_LOW_LEVEL_ERR + ": " + m_errcode + "/" + m_errinfo);
                        if (m_error != null) {
                            e4.initCause(m_error);
                        }
                        throw e4;
                    }
                }
            }
        } catch (UnknownHostException e) {
            if (SessionConfig.DEBUG) {
                SessionConfig.logMessage(e.toString(), SessionConfig.getLevelWarning());
            }
            if (m_disableConnectException) {
                return (false);
            }
            throw new EUnknownBrokerHost(e.toString() + ":" + m_hostArg);
        } catch (IOException e) {
            // With exceptions disabled, these two checks come before the EGeneralException rethrow
            // so these cases return false instead of reaching it. Exceptions raised inside the
            // try, including those built from m_errcode above, arrive here when they are
            // IOExceptions.
            if (e instanceof EConnectionLimitExceeded && m_disableConnectException) {
                return (false);
            }
            if (e instanceof ESocketConnectTimeout && m_disableConnectException) {
                return (false);
            }
            if (e instanceof EGeneralException) {
                throw (EGeneralException) e;
            }
            if (e instanceof SocketException && m_disableConnectException) {
                return (false);
            }
            if (SessionConfig.DEBUG) {
                SessionConfig.logMessage(e.toString() + ":" + m_hostArg, SessionConfig.getLevelInfo());
            }
            ENetworkFailure e5 = new ENetworkFailure(104, e + ": " + m_hostArg);
            e5.initCause(e);
            throw e5;
        } catch (NumberFormatException e) {
            if (SessionConfig.DEBUG) {
                SessionConfig.logMessage(e.toString() + ":" + m_hostArg, SessionConfig.getLevelWarning());
            }
            throw new EUnknownBrokerHost(SessionConfig.BAD_HOST_FORMAT + ": " + m_hostArg);
        } finally {
            // The flag is cleared on every exit, including timeouts and thrown failures.
            if (socketContext != null) {
                socketContext.clearConnectInProgress();
            }
        }

        // This groups as (http without EVS http) or https, so https always flushes on each write.
        if (protocol.equals("http") && !SessionConfig.USE_EVS_HTTP || protocol.equals("https")) {
            getClientSender().setFlushOnWrite(true);
        }

        // if the user has requested ping enabled, do it now.
        if (pingEnabled()) {
            if (isPingAsync()) {
                getClientSender().setAsyncPingInterval(getPingInterval());
            } else {
                getClientSender().setSyncPingInterval(getPingInterval());
            }
        }
        
    } // end sync block during connect()
    debug(this + " end of connect");

    return (true);
}

/**
 * Operations performed after a connect: republishes LG settings, starts
 * delivery if requested and requests the routing node name.
 * @throws EGeneralException
 */
public void performPostConnectOperations(boolean recover) throws EGeneralException {
	if (m_isLGInstrumented) {
		publishLGSetting(m_isLGInstrumented, m_downStreamLGNodeType, true);
	}
	if (m_deliveryStarted && !recover) {
		startDelivery();
	}

	// An empty host argument skips the routing node name request.
	if (!m_hostArg.equals("")) {
		requestRoutingNodeName();
	}
}

/**
 * Requests the name of the routing node from the broker.
 * @exception EGeneralException
 */
public void requestRoutingNodeName() throws EGeneralException {
	Message msg = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId())
	        + ".getRoutingNodeName");
	// The connect timeout is reused for the request when set. Otherwise -1 is passed.
	int timeout = -1;
	if (m_connectTimeout > 0) {
		timeout = m_connectTimeout;
	}

	Message reply = null;
	String errtext = null;
	try {
		reply = m_defaultSession.request(msg, timeout, this);
	} catch (ETimeout e) {
		// A timed-out request closes the connection and interrupts the listener, as a connect
		// timeout does.
		close();
		Listener list = getListener();
		list.interrupt();
		throw new ETimeout(prAccessor.getString("CONNECT_TIMEOUT"));
	}

	try {
		// The reply is a success flag followed by either the node name or an error text.
		if (reply.readBoolean()) {
			m_routingNodeName = reply.readUTF();
		} else {
			errtext = reply.readUTF();
		}
	} catch (IOException ioe) {
		throw new ENetworkFailure(2154, errtext);
	}
}

public synchronized void setMonitorInterval(long val) {
	m_monitorInterval = val;
}

public synchronized long getMonitorInterval() {
	return (m_monitorInterval);
}

/**
 * Parses the broker URL, sets host and port and returns the protocol. Returns
 * null if the host cannot be resolved and doLookups is true.
 */
private String parseHost(String urlPlus, boolean doLookups) throws EUnknownBrokerHost {
    // default protocol when the URL has no prefix
    String protocol = "tcp";
    String hostplus = urlPlus;
    // Default to current port if there is one...
    m_portNum = SessionConfig.PORT;

    // A null or empty URL returns "tcp" without setting m_host, so getHost keeps its earlier value
    // or "localhost".
    if ((hostplus != null) && !hostplus.equals("")) {
        if (hostplus.length() >= 6 && hostplus.substring(0, 6).equalsIgnoreCase("tcp://")) {
            hostplus = hostplus.substring(6);
        } else if (hostplus.length() >= 7 && hostplus.substring(0, 7).equalsIgnoreCase("http://")) {
            protocol = "http";
            hostplus = hostplus.substring(7);
            m_portNum = 80;
		} else if (hostplus.length() >= 8 && hostplus.substring(0, 8).equalsIgnoreCase("https://")) {
			protocol = "https";
			hostplus = hostplus.substring(8);
			m_portNum = 443;
        } else if (hostplus.length() >= 6 && hostplus.substring(0, 6).equalsIgnoreCase("ssl://")) {
            protocol = "ssl";
            hostplus = hostplus.substring(6);
        } else if (hostplus.length() >= 11 && hostplus.substring(0, 11).equalsIgnoreCase("ssl.iaik://")) {
            protocol = "ssl";
            hostplus = hostplus.substring(11);
        }

        // Everything after the first comma sets the static buffer size for all connections. For
        // example, "h:2506,8192" leaves "h:2506" and sets 8192. A comma at index 0 is not treated
        // as a separator.
        int buffpos = hostplus.indexOf(',');
        if (buffpos > 0) {
            String newhostplus = hostplus.substring(0, buffpos);
            SessionConfig.BUFFER_SIZE = Integer.parseInt(hostplus.substring(buffpos + 1));
            hostplus = newhostplus;
        }

        // The host is used with the default port when there is no colon. A leading colon (":2506")
        // is rejected. The port range is checked later in openSocket.
        int portpos = hostplus.indexOf(':');
        if (portpos > 0) {
            String newhost = hostplus.substring(0, portpos);
            String tmpport = hostplus.substring(portpos + 1);
            try {
                m_portNum = Integer.parseInt(tmpport);
            } catch (NumberFormatException e) {
                throw new EUnknownBrokerHost(SessionConfig.BAD_HOST_FORMAT + ": " + urlPlus);
            }
            hostplus = newhost;
        } else if (portpos == 0) {
            throw new EUnknownBrokerHost(SessionConfig.BAD_HOST_FORMAT + ": " + urlPlus);
        }

        m_host = hostplus;

        try {
            boolean toDo = true;

            if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {

                // for http(s), the host lookup can be switched off by
                // setting HTTP_MAP_HOST_TO_IP to "false"
                String temp = "HTTP_MAP_HOST_TO_IP";
                String val = null;
                if (m_props == null) {
                    try {
                        // If reading the system property is refused, the lookup stays enabled.
                        val = System.getProperty(temp);
                    } catch (SecurityException ignore) {
                        ;
                    }
                } else if (m_props instanceof Hashtable) {
                    val = (String) ((Hashtable) m_props).get(temp);
                } else if (m_props instanceof Applet) {
                    val = ((Applet) m_props).getParameter(temp);
                }

                // new Boolean(val) is true only for "true" in any case. Any other value, such as
                // "yes", turns the lookup off, while a missing value leaves it on.
                if (val != null && !new Boolean(val).booleanValue()) {
                    toDo = false;
                }
            }
            if (toDo) {
                checkHostName();
            }
            return (protocol);
        } catch (UnknownHostException e) {
            if (SessionConfig.DEBUG) {
                SessionConfig.logMessage(e.toString(), SessionConfig.getLevelWarning());
            }
            if (doLookups) {
                return (null);
            } else {
                throw new EUnknownBrokerHost(e.toString() + ":" + urlPlus);
            }
        }
    } else {
        return (protocol);
    }
}

/**
 * Connects to the named broker, see connect(String).
 * @param brokerHostName
 * String - The format of brokerHostName is [protocol://]host:port
 * @param justGo
 * boolean - whether delivery is started after connecting
 * @return true if the connect indeed succeeded, else false
 */
public boolean connect(String brokerHostName, boolean justGo) throws EAlreadyConnected, EUnusableConnection,
        EParameterIsNull, ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected, EBrokerVersionMismatch,
        EInauthenticClient, EInauthenticBroker, EAnonymousConnectionDisallowed, EConnectionLimitExceeded,
        ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation, ESecurityGeneralException, EBrokerRedirected,
        EGeneralException {

    // whether delivery starts after connect
    m_deliveryStarted = justGo;
    return connect(brokerHostName);
}

/**
 * Connects to one of the brokers in the list. Without fault tolerance, the
 * brokers are tried in turn starting at an optionally random offset; only the
 * last attempt may throw.
 * @param brokerHostList
 * List of hosts to connect to.
 * @param enableLoadBalancing
 * Whether load balancing is enabled.
 * @param randomizeInitialConnect
 * Whether the first broker is chosen at random.
 * @param wList
 * Optional weights for the random choice.
 * @param cd
 * ClientData needed to callback during the connection.
 * @param httpProxyConfig
 * Optional HTTP proxy configuration.
 * @exception ESocketConnectTimeout
 */
public void connect(String brokerHostList[], boolean enableLoadBalancing, boolean randomizeInitialConnect, int wList[],
        ClientData cd, IHttpProxyConfig httpProxyConfig) throws EAlreadyConnected, EUnusableConnection,
        EParameterIsNull, ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected, EBrokerVersionMismatch,
        EInauthenticClient, EInauthenticBroker, EAnonymousConnectionDisallowed, EConnectionLimitExceeded,
        ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation, ESecurityGeneralException, EBrokerRedirected,
        EGeneralException, ESocketConnectTimeout {

    if (DEBUG) {
        StringBuffer blist = new StringBuffer("");
        if (brokerHostList != null) {
            for (int i = 0; i < brokerHostList.length; i++) {
                blist.append(brokerHostList[i]).append(",");
            }
        } else {
            blist.append("null");
        }
        StringBuffer factbuf = new StringBuffer("");
        if (wList != null) {
            for (int i = 0; i < wList.length; i++) {
                factbuf.append(wList[i]).append(";");
            }
        }
        debug("connect: broker list = " + blist + ";" + "LB = " + enableLoadBalancing + ";" + "Rnd = "
                + randomizeInitialConnect + (wList != null ? (";Factors = " + factbuf) : "")
                + (cd != null ? (";CDdata = " + cd) : ""));
    }
    try {
        m_enableLoadBalancing = enableLoadBalancing;
        m_deliveryStarted = false;
        m_clientData = cd;
        m_clientConnectParms = new ClientConnectParms(m_txBufferSize, m_failoverReconnectTimeout, -1, -1);
		if (httpProxyConfig != null && httpProxyConfig.getHost() != null
		        && httpProxyConfig.getHost().trim().length() > 0) {
			m_httpProxyConfig = httpProxyConfig;
		}

        int numStdby = brokerHostList.length;
        boolean exceptionRequested = m_disableConnectException;
        int initialOffset = 0;

        if (numStdby > 1 && randomizeInitialConnect) {
            initialOffset = computeWeightedRandom(wList, numStdby);
        }

        if (m_enableFaultTolerance) {
            m_reconnector.notifyInitialChoices(brokerHostList, initialOffset);
            if (m_reconnector.connect(false)) {
                performPostConnectOperations(false);
            }
        } else {
            setDisableConnectException(true);
            for (int i = 0; i < numStdby; i++) {
                // Earlier attempts run with exceptions disabled so a failure returns false and the
                // next broker is tried. Only the last attempt uses the caller's setting, so it
                // alone may throw. If it returns false, this method returns normally without a
                // connection.
                if (i == numStdby - 1) {
                    setDisableConnectException(exceptionRequested);
                }
                // The list is tried in rotation from the offset. For example, offset 2 of 3 tries
                // 2, 0, 1.
                boolean b = ReconnectHelper.connectAndChaseSingleFailoverRedirect(this,
                        brokerHostList[(initialOffset + i) % numStdby], false);
                if (b) {
                    performPostConnectOperations(false);
                    // This restores the caller's setting, which the loop turned on for all but the
                    // last attempt.
                    setDisableConnectException(exceptionRequested);
                    return;
                }
            }
        }
    } catch (EBrokerRedirected e) {
	// A redirect is chased once with load balancing forced off. The finally block restores the
	// caller's setting even if that connect throws.
	if (!getFollowRedirect())
	    throw e;

	// follow the redirect without load balancing
	boolean bool = m_enableLoadBalancing;
	try {
	    setEnableLoadBalancing(false);
	    ReconnectHelper.connectAndChaseSingleFailoverRedirect(this, e.getNewBrokerURL(), false);
	    performPostConnectOperations(false);
	} finally {
	    setEnableLoadBalancing(bool);
	}
    }
}

/**
 * Choose random broker to connect to, by weighted random, if weights are
 * specified. Otherwise use non-weighted method.
 */
private int computeWeightedRandom(int[] wList, int numStdby) {
    // NON-WEIGHTED RANDOM COMPUTATION
    if (wList == null) {
        long cms = System.currentTimeMillis();
        // This is time based rather than random: the choice changes every 100 ms. For example, 3
        // brokers give 0, 1 or 2.
        int initialChoice = (int) ((cms / 100) % numStdby);
        if (DEBUG) {
            debug("connect: non-weighted random " + "t=" + cms + " [0" + (numStdby - 1) + "]" + " = " + initialChoice);
        }
        return (initialChoice);
    }

    // WEIGHTED RANDOM CALCULATION
    // Initialize the weights, missing weights default to 1
    int[] wListPlus = new int[numStdby];
    for (int i = 0; i < numStdby; i++) {
        wListPlus[i] = 1;
    }
    // Missing weights stay at 1 and weights beyond numStdby are ignored. For example, [5] with 3
    // brokers becomes [5,1,1].
    int min = numStdby < wList.length ? numStdby : wList.length;
    for (int i = 0; i < min; i++) {
        wListPlus[i] = wList[i];
    }
    // get sum of weights and make random number from 1 to cum
    int cum = 0;
    for (int i = 0; i < numStdby; i++) {
        cum += wListPlus[i];
    }
    long cms = System.currentTimeMillis();
    // The result lies in 1..cum and changes every 100 ms. For example, weights [2,1,3] give cum 6.
    // A value of 3 passes the running sums 2 and 3 and picks index 1; a value of 5 or 6 picks
    // index 2.
    int totRandom = (int) ((cms / 100) % cum) + 1;
    if (DEBUG) {
        debug("connect: weighted random: " + "totRandom " + "= " + totRandom + " [1 - " + cum + "]");
    }
    // pick the first broker whose accumulated weight reaches the random number
    int idx;
    cum = 0;
    for (idx = 0; idx < numStdby; idx++) {
        cum += wListPlus[idx];
        if (cum >= totRandom) {
            break;
        }
    }
    int initialChoice = idx;
    if (DEBUG) {
        debug("connect: weighted random = " + initialChoice);
    }
    return (initialChoice);
}

/**
 * Creates a subchannel that shares the physical connection of an already
 * connected Connection object and adds itself to its brethren.
 * @param peter
 * the connected main channel connection
 */
public void connect(Connection peter) throws EAlreadyConnected, EAnonymousConnectionDisallowed,
        EConnectionLimitExceeded, EGeneralException, ENetworkFailure, ENoSubscribersFound, ESecurityPolicyViolation,
        EUserAlreadyConnected {
    // The flag can be true only for $QR$ appids, which the startDelivery call at the end of
    // connectWithRecoveryOpt skips. Through this entry point, delivery is recorded but not started
    // there.
    m_deliveryStarted = (m_appid.indexOf("$QR$") >= 0) && peter.getDeliveryStarted();
    connectWithRecoveryOpt(peter, false);
}

/**
 * Creates a subchannel that shares the physical connection of an already
 * connected Connection object and adds itself to its brethren.
 * @param peter
 * the connected main channel connection
 * @param recover
 * Whether this connect is part of a recovery
 * @exception EAlreadyConnected
 * raised if the connection is already connected.
 * @exception EConnectionLimitExceeded
 * raised if the broker's connection limits are exceeded.
 * @exception EUserAlreadyConnected
 * raised if the same client is already connected to the broker.
 */
public void connectWithRecoveryOpt(Connection peter, boolean recover) throws EAlreadyConnected,
        EAnonymousConnectionDisallowed, EConnectionLimitExceeded, ESessionLimitExceeded, EGeneralException,
        ENetworkFailure, ENoSubscribersFound, ESecurityPolicyViolation, EUserAlreadyConnected {

    // The sub-channel takes the principal, fault tolerance and buffer settings of the main channel
    // before anything is sent.
    m_conZero = peter;
    m_principal = peter.m_principal;
    m_enableFaultTolerance = peter.m_enableFaultTolerance;
    m_NPReplUpgrade = peter.m_NPReplUpgrade;
    m_brokerConnectParms = peter.m_brokerConnectParms;
    m_txBufferSize = peter.m_txBufferSize;
	m_httpProxyConfig = peter.m_httpProxyConfig;

    if (!recover) {
        synchronized (peter.m_brethren) {
            // Make sure the channel limit isn't exceeded.
            if (peter.m_brethren.size() >= MAX_CHANNELS) {
                ENetworkFailure e = new ENetworkFailure(154, SessionConfig.CONNECT_EXCEPTION);
                throw e;
            }
        }

        synchronized (this) {
            waitForAnotherConnectComplete();
        }
    }

    if (m_principal instanceof Anonymous) {
        throw new EAnonymousConnectionDisallowed();
    }

    m_state = CONNECTING;
    if (!recover) {
        m_connectionInfo = new ConnectionInfo(this);
        m_recoveryMutex = m_connectionInfo;
    }

    // Share the main channel's brethren and drop handler.
    m_brethren = peter.m_brethren;
    m_dropHandler = peter.m_dropHandler;
    m_routingNodeName = peter.getRoutingNodeName();
    // The appid is saved before assignChannelAddresses may rewrite it. A -17 retry derives a fresh
    // appid from this original suffix.
    String oldAppid = m_appid;

    // Allocate the new channel and add it to the brethren.
    if (!recover) {
        // A recovery keeps the previously assigned channel number and appid.
        assignChannelAddresses(peter);
    }

    // security context returned by the broker on success
    ClientSecurityContext csc = null;

    // waits for the tunneling channel reply from the broker.
    synchronized (this) {
        long endtime = 0L;

        while (true) {
            try {
                Message reply = null;
                int errcode = 0;
                int errinfo = 0;
                String errtext = null;
                boolean success = false;

                try {
                    // The socket id is taken before sending so a -38 failure is retried only if
                    // the socket changed during the request.
                    long socketId = peter.getSocketId();
                    Message tunnellingMessage = new Message(SessionConfig.getAdminPrefix(peter.getEffectiveUid(), peter
                            .getApplicationId())
                            + ".tunnelingChannel");
                    tunnellingMessage.writeLong(socketId);
                    tunnellingMessage.writeUTF(peter.getEffectiveUid());
                    tunnellingMessage.writeUTF(getApplicationId());
                    tunnellingMessage.writeInt(getChannel());
                    tunnellingMessage.writeLong(m_parentID);
                    short flags = 0;
                    if (recover) {
                        // Flag bit 4 marks a recovery connect in the request to the broker.
                        flags |= 4;
                    }
                    tunnellingMessage.writeShort(flags);
                    tunnellingMessage.writeShort(m_ackMode);
                    Label l1 = new Label();
                    l1.setPriority((byte) 10);
                    l1.setRouteLimit(1);
                    Envelope tunnellingRequest = new Envelope(tunnellingMessage, l1);
                    TunnelRequest tr = new TunnelRequest(this, tunnellingRequest, peter);

                    // The request is registered in the main channel's job table because the reply
                    // arrives there. Its tracking number comes from peter.addRequest.
                    tunnellingRequest.setRequest(peter.addRequest(tr), peter.getClientAddrSubject());
                    // The pending request is published before sending so internallyConnectTunnel
                    // can complete it through completeInternally, and
                    // needsConnectionSynchronization can see it.
                    setPendingTunnelRequest(tr);

                    peter.m_defaultSession.publishInternal(tunnellingRequest, Session.SYNC, false, true, tr);

                    // setReply and completeInternally both lock tr. Holding tr while reading the
                    // outcome keeps it from changing under this code.
                    synchronized (tr) {
                        tr.join();
                        ConnectionSyncData csd = tr.getConnectionSyncData();
                        // A non-null sync data means the tunnel was completed internally with no
                        // broker reply, so the reply is read only otherwise.
                        if (csd == null) {
                            reply = tr.getReply().getMessage();
                        }

                        if (csd != null) {
                            success = csd.getState() == CONNECTED;
                            if (success) {
                                csc = csd.getClientSecurityContext();

                            } else {
                                errcode = -33;
                                errtext = "Unable to connect during failover sync";
                            }
                        } else {
                            success = reply.readBoolean();
                            if (success) {
                                csc = ClientSecurityContext.getClientSecurityContext(reply, (short) -1);

                            } else {
                                errcode = reply.readInt();

                                try {
                                    errtext = reply.readUTF();

                                    // appid already in use: retry with a newly
                                    // derived appid
                                    if (errcode == -17 && !recover && reply.readByte() == 1
                                            && reply.readBoolean() && makeConnectionAppid(peter, oldAppid)) {
                                        continue;
                                    }
                                } catch (IOException io) {
                                    if (errtext == null) {
                                        errtext = "Unable to create connection tunneling channel";
                                    }
                                }
                                // the socket changed meanwhile: retry
                                if (errcode == -38 && getSocketId() != socketId) {
                                    continue;
                                }
                            }
                        }
                        if (success) {
                            // QOP security is set up for this channel on the shared listener
                            // before connectSuccess marks it connected.
                            if (csc.isQopSecurityEnabled()) {
                                ClientListener thisListener = getContext().getClientListener();
                                thisListener.setupSecurity(csc, getChannel());
                            }
                            connectSuccess(csc);
                            break;
                        } else {
                            // This frees the reserved channel slot. The same happens in the
                            // exception handlers below.
                            cleanupConnectingBrethren();

                            // Back to unconnected state on failure.
                            m_state = UNCONNECTED;
                            notifyStateChange();

                            notifyAll();
                        }
                    } // synch on tr
                } catch (ENoSubscribersFound e) {
                    cleanupConnectingBrethren();

                    // Back to unconnected state on failure.
                    m_state = UNCONNECTED;
                    notifyStateChange();
                    notifyAll();

                    ENetworkFailure err;
                    err = new ENetworkFailure(176,
                            SessionConfig.ADMIN_CLIENT_DEAD);
                    throw err;
                } catch (IOException e) {
                    cleanupConnectingBrethren();

                    // Back to unconnected state on failure.
                    m_state = UNCONNECTED;
                    notifyStateChange();
                    notifyAll();
                    ENetworkFailure err;

                    err = new ENetworkFailure(154, SessionConfig.CONNECT_EXCEPTION);
                    throw err;
                }
                // throw the matching exception
                if (!success) {
                    // This is reached after the synchronized(tr) block has released tr and the
                    // state is already back to UNCONNECTED.
                    switch (errcode) {
                    case -18:
                        throw new EConnectionLimitExceeded(SessionConfig.CONNECT_MAX_EXCEEDED);
                    case -35:
                        throw new EConnectionLimitExceeded(SessionConfig.IP_ADDRESS_MAX_EXCEEDED);
                    case -23:
                        throw new EConnectFailure(179,
                                SessionConfig.IB_CONNECT_REFUSED);
                    case -17:
                        throw new EUserAlreadyConnected(errtext);
                    case -40:
                        throw new EUserAlreadyConnectedPendingReconnect(errtext);
                    case -41:
                        throw new ESessionLimitExceeded(errtext);
                    case -33:
                        throw new ENetworkFailure(154, SessionConfig.CONNECT_EXCEPTION + ": "
                                + errtext);
                    default:
                        throw new ENetworkFailure(154, SessionConfig.CONNECT_EXCEPTION + ": "
                                + errtext);
                    }
                }
            } finally {

                // This runs on every pass, including each continue, so a retry starts without a
                // stale pending request.
                setPendingTunnelRequest(null);
            }
        }
    }

    // Create directed message handler for this Channel.
    m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(), m_appid, "*", "#", "*"));

    // queue receiver sub-connections don't start delivery here
    if (m_deliveryStarted && (!recover) && m_appid.indexOf("$QR$") == -1) {
        startDelivery();
    }

    debug(this + "(child of " + peter + ") end of subchannel - connect");
}

/**
 * Creates a subchannel of peter using the given parent id.
 */
public void connect(Connection peter, long parentID) throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
        ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected, EBrokerVersionMismatch, EInauthenticClient,
        EInauthenticBroker, EAnonymousConnectionDisallowed, EConnectionLimitExceeded, ENetworkFailure,
        EPasswordExpired, ESecurityPolicyViolation, ESecurityGeneralException, EGeneralException {

    m_parentID = parentID;
    connect(peter);
}

public synchronized void setConnectionDropped() {
    m_connDropped = true;
}

public synchronized boolean getConnectionDropped() {
    return m_connDropped;
}

/**
 * Waits while another connect is in progress; throws if the connection is
 * already connected or unusable.
 */
private void waitForAnotherConnectComplete() throws EAlreadyConnected, EInterrupted, EUnusableConnection {
    // The caller must hold this object's monitor, because wait() requires it, and the connect
    // thread's notifyAll on this ends the wait.
    try {
        while (m_state == CONNECTING) {
            wait();
        }
    } catch (InterruptedException e) {
        throw new EInterrupted();
    }
    if (m_state == CONNECTED) {
        throw new EAlreadyConnected();
    }
    if (m_state == UNUSABLE) {
        throw new EUnusableConnection();
    }
}

/**
 * Assign channel and application id for Connection.
 */
protected void assignChannelAddresses(Connection peter) {
    m_brethren = peter.m_brethren;

    synchronized (m_brethren) {
        // An appid with text after "$SESSION$" keeps a positive channel it already has. Every
        // other appid takes the lowest empty slot.
        int ind = m_appid.indexOf("$SESSION$");
        if (ind != -1) {
            if (!m_appid.substring(ind).equals("$SESSION$")) {
                // If no channel was assigned get a new channel
                if (m_channel <= 0) {
                    // Get unused channel number.
                    m_channel = m_brethren.getFirstEmpty();
                }
            } else {
                // Get unused channel number.
                m_channel = m_brethren.getFirstEmpty();
            }
        } else {
            // Get unused channel number.
            m_channel = m_brethren.getFirstEmpty();
        }

        // Reserve this spot in the brethren vector;
        m_brethren.setElementAt(this, m_channel);
    }

    makeConnectionAppid(peter, m_appid);
}

/** 
 * Derives this connection's appid from the appid of the given connection
 * (without a trailing $CONNECTION$), the given suffix and a unique counter,
 * if the suffix denotes a sub-connection kind.
 *                                  
 * @param c The main channel connection to which this subconnection is being 
 * connected
 * @param id The appid of this subconnection.
 * @return true if the appid was changed
 */ 
private boolean makeConnectionAppid(Connection c, String id) {
    String cAppid = c.m_appid;

    // Example: main appid "app$CONNECTION$", suffix "$QR$" and counter 7 give "app$QR$7". Other
    // suffixes leave the appid unchanged and return false.
    if (cAppid.endsWith("$CONNECTION$")) {
        cAppid = cAppid.substring(0, cAppid.lastIndexOf("$CONNECTION$"));
    }

    if (id.equals("$SESSION$") || id.equals("$CC$$QR$")
            || id.equals("$QR$") || id.equals("$QB$") || id.startsWith("$CC$")
            || id.equals("$NONDURABLE$")) {
        m_appid = cAppid + id + getNextCounter();
        return true;
    }

    return false;
}

/**
 * cleans up a failed connect attempt on a sub channel, or the original channel
 */
private void cleanupConnectingBrethren() {

    synchronized (m_brethren) {
        // size() is read before the slot is cleared. Resources are released only when this was the
        // single entry and the vector is empty afterwards.
        boolean onlyOne = (m_brethren.size() == 1);

        m_brethren.setElementAt(null, m_channel);
        // release the resources if this was the only connection
        boolean listIsEmpty = onlyOne && (m_brethren.size() == 0);
        if (listIsEmpty) {
            removeConnectionResources();
        }
    }
}

public final ClientSecurityContext getSecurityContext() {
    return m_csc;
}

public final boolean isAuthenticated() {
    return (m_csc != null);
}

public void flowControlMgramReceived(IMgram msg) {
    if (SessionConfig.FLOW_DEBUG) {
        System.out.println("Client " + m_csc.getUid() + "/" + m_csc.getAppid() + " got flow control mgram, prio "
                + msg.getRawBody()[0]);
    }
    getSender().setMinSendPriority(msg.getFlowControlHandle().getMinPriority(), msg.getChannel());
}

/**
 * Disconnect from the broker and destroy local resources of the connection.
 * @exception ENotConnected
 * Thrown if the connection is not connected
 * @exception ENetworkFailure
 * Thrown on network errors
 * @exception ESecurityPolicyViolation
 * Thrown if unsubscribing to internal subjects is not allowed
 */
public void disconnect(boolean internalSubsOnly) throws ENotConnected, ENetworkFailure, ESecurityPolicyViolation,
        EGeneralException {
    try {
        disconnectInternal(internalSubsOnly, -1);
    } finally {
        cleanUp(); // connection unusable after disconnect
    }
}

/**
 * Set the default message handler to a new object.
 * @param msgHandler
 * MessageHandler - the customer's new default message handler
 * @return MessageHandler - the previous default handler
 * @exception EUnusableConnection
 */
public synchronized MessageHandler setDefaultMessageHandler(MessageHandler msgHandler) throws EUnusableConnection,
        EGeneralException {
    if (unusable()) {
        throw new EUnusableConnection();
    }
    MessageHandler oldhandler = m_defMsgHandler;
    // A null handler leaves the default unchanged. The previous default stays in the handler list;
    // only the sorter's default changes.
    if (msgHandler != null) {
        m_defMsgHandler = msgHandler;
        
        // Need to update the message sorter
        m_msgSorter.defaultHandler(msgHandler);
        addMessageHandler(msgHandler);
    }
    return (oldhandler);
}

/**
 * Used to disable flow control.
 */
public void setFlowControlDisabled(boolean cr) {
    m_disableFlowControl = cr;
}

/**
 * Used to get whether flow control is disabled.
 */
public boolean isFlowControlDisabled() {
    return (m_disableFlowControl);
}

/**
 * Returns the connection's associated application id.
 */
public String getApplicationId() {
    return (m_appid);
}

public Principal getPrincipal() {
    return (m_principal);
}

/**
 * returns the default session object for this connection
 */
public Session getDefaultSession() {
    return (m_defaultSession);
}

/**
 * returns the internal session object for this connection
 */
public Session getInternalSession() {
    if (m_internalSession.isInWorkScope()) {
        throw new EAssertFailure("getInternalSession called while " + "inWorkScope() is true");
    }
    return (m_internalSession);
}

/**
 * Adds another object to the list of handlers processing messages for this
 * connection.
 * @param msgHandler
 * the handler to be considered in sending incoming messages
 * @exception EParameterIsNull
 * raised if the argument is null
 * @exception EUnusableConnection
 * raised if the connection is unusable
 * @exception EGeneralException 
 */
public synchronized void addMessageHandler(MessageHandler msgHandler) throws EParameterIsNull, EUnusableConnection,
        EGeneralException {
    if (m_state == UNUSABLE) {
        throw new EUnusableConnection();
    }
    
    if (msgHandler == null) {
        throw new EParameterIsNull("MessageHandler");
    }
    synchronized (m_handlers) {
        if (!m_handlers.contains(msgHandler)) {
            m_handlers.addElement(msgHandler);
            msgHandler.assignConnection(this);
        }
    }
}

/**
 * Removes the given message handler from those handling messages for this
 * connection.
 * @param msgHandler
 * the handler to be deleted from the connection's processing chain
 * @exception EUnusableConnection
 * raised if the connection is unusable
 * @exception EDefaultHandlerNotSet
 * raised if the given handler is the default handler.
 * @exception EGeneralException 
 */
public synchronized void removeMessageHandler(MessageHandler msgHandler) throws EUnusableConnection,
        EDefaultHandlerNotSet, EGeneralException {
    if (m_state == UNUSABLE) {
        throw new EUnusableConnection();
    }
    // The default handler cannot be removed, only replaced through setDefaultMessageHandler.
    if (msgHandler == m_defMsgHandler) {
        throw new EDefaultHandlerNotSet();
    }
    synchronized (m_handlers) {
        if (m_handlers.removeElement(msgHandler)) {
    	    msgHandler.deassignConnection();
        }
    }
}

/**
 * Returns all visible MessageHandler objects listening for messages on this
 * connection.
 * @return an array of handlers which may be empty
 * @exception EUnusableConnection
 * throws if the connection has been rendered unusable for some reason
 * @exception EGeneralException 
 */
public synchronized MessageHandler[] getMessageHandlers() throws EUnusableConnection, EGeneralException {

    MessageHandler handler = null;
    MessageHandler[] names;

    if (m_state == UNUSABLE) {
        throw new EUnusableConnection();
    }

    synchronized (m_handlers) {
        // Counting and copying happen under one lock so the array size matches the visible
        // handlers.
        int i, size = m_handlers.size(), count = size;
        // Count the visible handlers.
        for (i = 0; i < size; i++) {
            handler = (MessageHandler) (m_handlers.elementAt(i));
            if (!handler.isVisible()) {
                count--;
            }
        }
        names = new MessageHandler[count];
       
        i = 0;
        // Add the elements.
        for (int j = 0; j < size; j++) {
           handler = (MessageHandler) (m_handlers.elementAt(j));
           if (handler.isVisible())
                names[i++] = handler;
               
        }
    }
    return (names);
}

/**
 * disconnect this connection and mark it unusable.
 */
public void cleanUp() {
    cleanUp(UNUSABLE);
}

public void cleanUp(int newState) {

    // UNUSABLE is final: once set, later cleanUp calls do nothing.
    if (m_state == UNUSABLE) {
        return;
    }

    // Disconnect errors are ignored so the state change below always happens.
    if (isConnected()) {
        try {
            disconnectInternal(false, 30);
        } catch (EGeneralException ex) {
        }
    }

    // Handlers stay assigned unless the connection becomes unusable, so an UNCONNECTED connection
    // can be reused.
    if (newState == UNUSABLE) {
        // We can remove the message handlers when we get marked
        // unusable. Otherwise we hang around for re-use later.
        synchronized (m_handlers) {
            int i, size = m_handlers.size();
            for (i = 0; i < size; i++) {
                ((MessageHandler) m_handlers.elementAt(i)).deassignConnection();
            }
        }
    }

    m_state = newState;
    // Wake up threads stuck on sync operations:
    notifyStateChange();
}

/**
 * Returns the subscriptions known to the broker for all subjects.
 * @return Subscription[] - may be zero length if there are no subscriptions
 * @exception ENetworkFailure
 * returned only if connection is lost.
 * @exception EInvalidSubjectSyntax
 * returned if the subject is malformed.
 */
public Subscription[] getBrokerSubscriptions() throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation,
        EGeneralException {
    return getSubscriptions(new Subject("#"), false);
}

/**
 * Returns the subscriptions known to the broker for the given subject.
 * 
 * @param subject
 * name of subject to check for subscriptions
 * @param fetchDescription
 * true to ensure all subscription details are filled out
 * @return the subscriptions
 * @throws EInvalidSubjectSyntax
 * @throws ENetworkFailure
 * @throws ESecurityPolicyViolation
 */
public Subscription[] getSubscriptions(ISubject subject, boolean fetchDescription) throws EInvalidSubjectSyntax,
        ENetworkFailure, ESecurityPolicyViolation, EGeneralException {

    synchronized (m_subscriptionMutex) {
        // Only UNCONNECTED is rejected. Other states go on to query the broker.
        if (m_state == UNCONNECTED) {
            throw new ENotConnected();
        }

        Subscription subs[];
        try {
            Message req = null;
            Message respmesg;
            if (fetchDescription) {
                req = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId())
                        + ".getSubscriptionsInfo");
            } else {
                req = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId())
                        + ".getSubscriptions");
            }

            try {
                req.writeUTF(subject.getSubjectString());
            } catch (IOException e) {
                throw new EInvalidSubjectSyntax(subject + ", " + e);
            }
            respmesg = m_defaultSession.requestAdmin(req, Session.SYNC, this);
            // A count of -1 signals a bad subject. Each entry is a subject, a label, the optional
            // description fields, then the strict-order flag and the flow-to-disk int.
            int allelements = respmesg.readInt();

            if (allelements == -1) {
                throw new EInvalidSubjectSyntax(subject.getSubjectString());
            }
            Subscription tempsub;
            String subjectString;
            Vector subscriptionsReceived = new Vector(allelements);
            for (; allelements > 0; --allelements) {
                subjectString = respmesg.readUTF();
                Label l = Label.unserialize(respmesg);
                String selector = null;
                boolean selAtBroker = false;
                String name = null;
                boolean durableStrictMessageOrder = false;
                int flowToDisk = 0;
                
                if (fetchDescription) {
                    boolean haveSelector = respmesg.readBoolean();
                    if (haveSelector) {
                        selector = respmesg.readUTF();
                    }
                    selAtBroker = respmesg.readBoolean();                
                    boolean haveSubname = respmesg.readBoolean();
                    if (haveSubname) {
                        name = respmesg.readUTF();
                    }
                }
                durableStrictMessageOrder = respmesg.readBoolean();
                flowToDisk = respmesg.readInt();
                // $ISYS entries are skipped only after all their fields are read, so later entries
                // stay aligned.
                if (subjectString.startsWith("$ISYS")) {
                    continue;
                }
                // addSubscription adds a reference for each returned subject that is already
                // known, on every call.
                tempsub = addSubscription(new Subject(subjectString, true));
                tempsub.setStatus(Subscription.ACTIVE);
                tempsub.setDeliveryLabelInternal(l);
                if (fetchDescription) {
                    tempsub.setMessageSelector(selector);
                    tempsub.setSelectorAtBroker(selAtBroker);
                    tempsub.setSubscriptionName(name);
                }
                tempsub.setDurableStrictMessageOrder(durableStrictMessageOrder);
                tempsub.setFlowToDisk(flowToDisk);
                subscriptionsReceived.addElement(tempsub);
            }
            subs = new Subscription[subscriptionsReceived.size()];
            subscriptionsReceived.copyInto(subs);

        } catch (ENoSubscribersFound e) {
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        } catch (EGeneralException e) {
            throw e;
        } catch (IOException e) {
            throw new ENetworkFailure(177, SessionConfig.SUB_REQ_ERROR + ": " + e);
        }
        return (subs);
    }
}

/**
 * Returns a (possibly zero length) array containing all solicitations
 * currently pending on this connection. This method does not contact the
 * broker.
 * @return Solicitation[]
 * @exception EUnusableConnection
 * raised for a connection that has been rendered unusable
 * @exception ENotConnected
 */
public synchronized Solicitation[] getSolicitations() throws ENetworkFailure, ESecurityPolicyViolation,
        EGeneralException {

    if (m_state == UNUSABLE) {
        throw new EUnusableConnection();
    }

    if (!connected()) {
        throw new ENotConnected();
    }

    Solicitation[] s;
    synchronized (m_jobs) {
        // Both passes run under the jobs lock so the count matches the copy.
        int k = 0;
        // count number of solicitations
        for (Enumeration enum1 = m_jobs.elements(); enum1.hasMoreElements();) {
            Object job = enum1.nextElement();
            if (job instanceof Solicitation) {
                k++;
            }
        }
        s = new Solicitation[k];
        k = 0;
        for (Enumeration enum1 = m_jobs.elements(); enum1.hasMoreElements();) {
            Object job = enum1.nextElement();
            if (job instanceof Solicitation) {
                s[k++] = (Solicitation) job;
            }
        }
    }
    return (s);
}

/**
 * Stops delivery of messages.
 */
public void stopDelivery() throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
    if (m_state == UNUSABLE) {
        throw new EUnusableConnection();
    }

    // The flag is recorded even when not connected, so the next connect's post-connect step
    // applies it.
    m_deliveryStarted = false;
    if (!isConnected()) {
        return;
    }

    try {
        Message req = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + ".stopDelivery");
        getInternalSession().requestAdmin(req, Session.SYNC, this);
    } catch (ENoSubscribersFound ex) {
        throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    }
}

/**
 * Starts delivery of messages.
 */
public void startDelivery() throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
    if (m_state == UNUSABLE) {
        throw new EUnusableConnection();
    }

    m_deliveryStarted = true;
    if (!isConnected()) {
        return;
    }

    try {
        Message req = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId())
                + ".startDelivery");
        getInternalSession().request(req, Session.SYNC, this);
    } catch (ENoSubscribersFound ex) {
        throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    }
}

/**
 * Returns true if the connection to the broker has been established, false
 * otherwise. Waits while a recovery is in progress.
 */
public boolean isConnected() {
    // Other threads block until recovery ends. The recovery thread and the client listener get the
    // current state at once. An interrupt restores the flag and returns the state as it is.
    if (m_recoveryMutex != null && !isRecoveryThread()) {
        synchronized (m_recoveryMutex) {
            if (m_recoveryMutex.isRecovering() && DEBUG) {
                debug("Spinning in isConnected");
            }
            while (m_recoveryMutex.isRecovering()) {
                try {
                    m_recoveryMutex.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return (m_state == CONNECTED);
        }
    }
    return (m_state == CONNECTED);
}

// Note: may not be thread safe
protected int getState() {
    return m_state;
}

Object getSubscriptionMutex() {
    return m_subscriptionMutex;
}

MessageSorter getMsgSorter() {
    return m_msgSorter;
}

public final void setDeliveryCloseTimeout(long timeout) {
    m_deliveryCloseTimeout = timeout;
}

/**
 * Sends the disconnect request and waits for the connection to become
 * unconnected (timeout in seconds, -1 = indefinitely).
 */
public void disconnectInternal(boolean internalSubsOnly, int timeout) throws ENotConnected, ENetworkFailure,
        ESecurityPolicyViolation, EGeneralException {

    synchronized (m_subscriptionMutex) {
        try {
            if (internalSubsOnly) {
                m_internalSession.unsubscribeAll();
            }

            // allow only one disconnect
            if (!hierarchicallyConnected()) {
                throw new ENotConnected();
            }
        } catch (EGeneralException e) {
            // Pending outgoing messages are rejected with -5 after a drop and with -17 otherwise,
            // the same codes used by connectionDropped and disconnectReply.
            if (m_connectionInfo != null) {
                if (m_connDropped) {
                    m_connectionInfo.rejectUndeliveredMessages(-5);
                } else {
                    m_connectionInfo.rejectUndeliveredMessages(-17);
                }
            }
            throw e;
        }

        synchronized (m_stateMutex) {
            // DISCONNECTING is set under the state mutex and never overwrites UNCONNECTED.
            if (this.m_state != UNCONNECTED) {
                this.m_state = DISCONNECTING;
            }
        }
    }
    m_connectionInfo.setClosing();

    // If requested: Wait for delivery mechanism to finish
    if ((m_deliveryCloseTimeout > 0) || (m_deliveryCloseTimeout == -1)) {
        if (m_connectionInfo.waitForMessageDelivery(m_deliveryCloseTimeout)) {
            m_connectionInfo.rejectUndeliveredMessages(-42);
        }
    }

    m_connectionInfo.cancelUnsentMessages();

    IMgram msg = MgramFactory.getMgramFactory().buildDisconnectRequest(getChannel(), true);
    msg.setPriority((byte) 11);
    send(msg);

    // The timeout is in seconds. cleanUp passes 30.
    if (timeout == -1)
        waitState(UNCONNECTED);
    else
        waitState(UNCONNECTED, timeout);

    // If no disconnect reply arrived in time, the teardown is completed locally.
    if (m_state != UNCONNECTED) {
        disconnectReply();
    }
}

// called when the broker acknowledges a disconnect message from the client
synchronized boolean disconnectReply() {

    // reject undelivered messages and wake up synchronous operations
    if (m_connectionInfo != null) {
        m_connectionInfo.rejectUndeliveredMessages(-17);
    }

    terminateSyncOps(-17);

    boolean mainConLinesSevered = false;
    // Lock order is this, then m_brethren, the same as in cleanupConnectingBrethren when called
    // from the synchronized connect.
    synchronized (m_brethren) {
        Connection reservation = (Connection) m_brethren.elementAt(m_channel);

        if (reservation != null) {
            // Whatever connection holds this channel's slot is marked closed before the slot is
            // cleared.
            reservation.getConnectionInfo().setClosed();
        }
        m_brethren.setElementAt(null, m_channel);
        // An empty brethren means the last channel on the socket is gone, so the shared socket,
        // sender and listener can be released.
        mainConLinesSevered = (m_brethren.numElements() == 0);

        // Ignore repeated disconnect replies
        if (m_disconnectReplyReceived) {
            return !mainConLinesSevered;
        }

        m_disconnectReplyReceived = true;

        // last channel gone: release the socket, sender and listener
        if (mainConLinesSevered) {
            removeConnectionResources();
        }

        if (isAuthenticated()) {
            getSecurityContext().reset();
        }

        // notifyStateChange wakes waitState in disconnectInternal, and notifyAll wakes threads
        // waiting on this.
        m_state = UNCONNECTED;
        notifyStateChange();

        notifyAll();
        return (!mainConLinesSevered);
    }
}

private void removeConnectionResources() {
    // Interrupt listening thread
    ClientListener list = getClientListener();

    ClientSender thisSender = getClientSender();
    if (list != null) {
        // No need to interrupt yourself
        if (Thread.currentThread() != list) {
            list.interrupt();
        }
    }

    // Interrupt sender thread
    if (thisSender != null) {
        thisSender.kill(false, getChannel(), false);
    }

    try {
        ISocket s = getSocket();
        if (s != null)
            s.close();
    } catch (InterruptedIOException e) {
        // try once more
        try {
            getSocket().close();
        } catch (IOException e3) {
        }
    } catch (java.io.IOException e) {
        SessionConfig.logMessage(e.toString(), SessionConfig.getLevelWarning());
    }

}

/**
 * Returns the pending solicitation the reply in the given envelope belongs
 * to.
 * @param E
 * the envelope the user received with the message
 * @return Solicitation, or null if none is found
 */
public Solicitation getSolicitation(Envelope E) {
    Solicitation s = null;
    try {
        long i = E.getReplyTracking();
        // Only the low 32 bits of the reply tracking number identify the request, matching the
        // unsigned key written by addRequest.
        Job current = getJob(((long) (i & 0xFFFFFFFFL)));
        if (current instanceof Solicitation) {
            s = (Solicitation) current;
        }
    } catch (ENoTrackingNum niltracking) {
        ;
    }
    return (s);
}

/**
 * Returns the pending request with the given tracking number, or null if
 * there is none.
 * @param trackingNumber
 * tracking number of the request
 */
public Request getRequest(long trackingNumber) {
    Request r = null;
    Object current = getJob(trackingNumber);
    if ((current != null) && (current instanceof Request)) {
        r = (Request) current;
    }
    return (r);
}

/**
 * Returns the pending publication with the given tracking number, or null if
 * there is none.
 * @param trackingNumber
 * tracking number of the publication
 */
public Publication getPublication(long trackingNumber) {
    Publication p = null;
    Object current = getJob(trackingNumber);
    if ((current != null) && (current instanceof Publication)) {
        p = (Publication) current;
    }
    return (p);
}

/**
 * Adds a session to the vectors of all valid sessions with this connection
 */
void addSession(Session s) {
    m_sessions.addElement(s);
}

/**
 * Removes a session from the vectors of all valid sessions with this
 * connection
 */
void removeSession(Session s) {
    m_sessions.removeElement(s);
}

/**
 * Adds a tid to session map
 */
void addSessionTid(Session s, int tid) {
    m_sessionByTid.put(tid, s);
}

/**
 * Removes a tid from session map
 */
void removeSessionTid(int tid) {
    m_sessionByTid.remove(tid);
}

/**
 * Lookup a session from the tid.
 */
Session getSessionByTid(int tid) {
    return (Session) (m_sessionByTid.get(tid));
}

protected boolean connected() {
    return isConnected();
}

/*
 * Whether this connection and, for a sub-channel, the main channel are
 * connected.
 */
public boolean hierarchicallyConnected() {
    if (getChannel() == 0) {
        return (connected());
    }

    Connection c = (Connection) m_brethren.elementAt(0);
    if (c != null) {
        return (c.connected() && connected());
    } else {
        return (connected());
    }
}

/**
 * Called when the connect succeeded; stores the security context and marks
 * the connection connected.
 */
public synchronized void connectSuccess(ClientSecurityContext csc) {
    m_csc = csc;

    // Fault tolerance stays on only when the broker parameters are present and report a fault
    // tolerant broker.
    if (m_brokerConnectParms == null) {
        m_enableFaultTolerance = false;
    } else {
        // Check if connecting to a non FT broker, if so turn off FT stuff
        if (!m_brokerConnectParms.getFaultTolerantBroker()) {
            m_enableFaultTolerance = false;
        }
        if (m_brokerConnectParms.getNPReplUpgrade()) {
            m_NPReplUpgrade = true;
        }
    }

    // extract the client addr.
    m_clientAddr = m_csc.getDirectedAddr();
    m_clientAddrSubject = m_csc.getDirectedAddrString();

    // Create the client qop cache
    if (m_csc.isSecurityEnabled() && m_csc.isQopSecurityEnabled()) {
    	createQopCache();
    }

    // re-bind for incoming directed requests if appid or uid changed
    try {
        // The directed handler is moved when the broker assigned a different appid or uid.
        if (!m_appid.equals(m_csc.getAppid()) || !m_principal.getName().equals(m_csc.getUid())) {
            m_dirMsgHandler
                    .unbind(SessionConfig.getDirectedSubject(getEffectiveUid(), m_appid, "*", "#", "*"));
            m_appid = m_csc.getAppid();
            m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(), m_appid, "*", "#", "*"));
        }

        // recreate the acceptor update handler
        if (isFaultToleranceEnabled()) {
            // The handler is unbound first so a reconnect never leaves two acceptor handlers
            // bound.
            m_dirMsgHandler.unbind("$ISYS.acceptor.*");
            m_dirMsgHandler.bind("$ISYS.acceptor.*", new AcceptorUpdateHandler(getReconnector()));
        }
    } catch (EGeneralException e) {
        SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
    }

    // Errors are cleared before CONNECTED is published, so the connect wait loop never sees
    // CONNECTED with a stale error.
    m_errcode = 0;
    m_errinfo = 0;
    m_error = null;
    m_socketDropCause = null;
    m_state = CONNECTED;
    m_connDropped = false;

    notifyAll();
}

/**
 * Returns the connection among the brethren with the given clientId
 * @param clientId
 * @return the connection, or null if not found
 */
Connection getConnection(long clientId) {
    Connection conn = null;

    synchronized (m_brethren) {
        for (Enumeration enum1 = m_brethren.elements(); enum1.hasMoreElements();) {
            conn = (Connection) enum1.nextElement();

            if (conn != null && conn.getClientId() == clientId) {
                return conn;
            }
        }
    }

    return null;
}

/**
 * Records the connect failure and marks the connection unconnected.
 */
void connectFailure(int errcode, int errinfo, ISocket socket, Throwable t) {
    // verify that this socket is mine
    if (socket != m_socket) {
        return;
    }
    m_connectionInfo.dumpOutQueue();

    synchronized (this) {
        m_errcode = errcode;
        m_errinfo = errinfo;
        m_state = UNCONNECTED;
        m_error = t;

        notifyStateChange();
        notifyAll();
    }
}

public void setUnconnected() {
    synchronized (m_stateMutex) {
        int s = m_state;
        if (s == CONNECTED || s == DISCONNECTING) {
            m_state = UNCONNECTED;
            // Wake up threads stuck on sync operations:
            notifyStateChange();
        }
    }
}

/**
 * Terminates the pending synchronous jobs of this connection with the given
 * reason
 */
void terminateSyncOps(int reason) {
    terminateSyncOps(reason, true);
}

public void terminateSyncOps(int reason, boolean killSyncPubJobs) {
    // The loop walks a clone so entries can be removed. Each job is read from the live table, so a
    // job removed meanwhile yields null and is skipped.
    Hashtable jobsCopy = (Hashtable) m_jobs.clone();

    for (Enumeration enum1 = jobsCopy.keys(); enum1.hasMoreElements();) {
        Long lo = (Long) enum1.nextElement();
        Job which = (Job) (m_jobs.get(lo));

        // Solicitations are never terminated here. With killSyncPubJobs false, only jobs marked
        // unrecoverable end.
        if (((which instanceof Publication) || (which instanceof Request) || (which instanceof SynchronousAck))
                && (killSyncPubJobs || (which.getUnrecoverable()))) {

            m_jobs.remove(lo);
            which.setStatus(reason);

        }
    }
}

// Returns the tracking numbers of the pending XONCE requests
List getPendingXONCERequests() {
    ArrayList list = new ArrayList();

    for (Enumeration enum1 = m_jobs.keys(); enum1.hasMoreElements();) {
        Long lo = (Long) enum1.nextElement();
        Job which = (Job) (m_jobs.get(lo));

        if (which instanceof Request) {
            if (((Request) which).getXonce()) {
                list.add(lo);
            }

        }
    }
    return list;
}

/**
 * resend the transacted acks of all sessions of this connection
 */
public void resendTransactedAcksInBatch() throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
        EGeneralException {

    // Loop on sessions
    for (Enumeration enum1 = m_sessions.elements(); enum1.hasMoreElements();) {
        ((Session) enum1.nextElement()).resendTransactedAcksInBatch();
    }
}

// drops the connection as if it had been connected
synchronized void dropConnection(int errcode, int errinfo) {
    connectionDropped(errcode, errinfo, CONNECTED);
}

/**
 * connectionDropped - Called with errcode in certain socket error cases.
 */
synchronized void connectionDropped(int errcode, int errinfo) {
    connectionDropped(errcode, errinfo, m_state);
}

public synchronized void connectionDropped(int errcode, int errinfo, int state) {

    // This runs first, so the state parameter must hold the state read before the call.
    // dropConnection passes CONNECTED to force the user notification.
    setUnconnected();

    // reject all outgoing messages
    if (m_connectionInfo != null) {
        m_connectionInfo.rejectUndeliveredMessages(-5);
    }

    terminateSyncOps(-5);

    if (getConnectionInfo() != null) {
        getConnectionInfo().notifyConnectionDropped();
    }

    // Only notify the user when we were "connected"
    if (((state == CONNECTED) || (state == DISCONNECTING))) {
        m_state = UNCONNECTED;
        // Send an out-of-band message telling the user the connection dropped
        Message myMessage = new Message(SessionConfig.getClientPrefix() + "brokerConnectionDropped");
        // The error code is written as a byte, keeping its low 8 bits. Codes from -128 to 127 pass
        // unchanged.
        myMessage.writeByte(errcode);
        myMessage.writeInt(errinfo);
        Envelope outOfBandEnv = new Envelope(myMessage);
        m_msgSorter.dispatchLocalEnv(outOfBandEnv);
    }

    connDroppedIBHook();

    notifyStateChange();
}

public final Throwable getSocketDropCause() {
    return m_socketDropCause;
}

/**
 * Passes a socket drop on the current context to the socket drop handler.
 * @param errcode
 * @param errinfo
 * @param ctx
 * @param t cause of the drop, may be null
 */
void socketDropped(int errcode, int errinfo, ConnectionContext ctx, Throwable t) {

    // ignore drops of other contexts
    if (ctx != m_context) {
        return;
    }

    if ((t != null) && (m_socketDropCause == null)) {
        m_socketDropCause = t;
    }

    SocketDropHandler dropHandler = m_dropHandler;
    if (dropHandler != null) {
        dropHandler.socketDropped(errcode, errinfo, ctx);
    }

}

/**
 * Called at the end of the recovery procedure.
 * @param socketDrop
 */
protected void notifyEndOfRecovery(boolean socketDrop) {
    debug("ABOUT TO END RECOVERY STATE ! ");

    synchronized (m_recoveryMutex) {
        // release the threads waiting for the recovery to end
        m_recoveryMutex.setRecovering(false);
        m_recoveryThread = null;
        // This wakes threads blocked in isConnected and send.
        m_recoveryMutex.notifyAll();
    }

    getConnectionInfo().notifyEndOfRecovery();

    // Only channel 0 reports a reconnect, and only after a socket drop.
    if (socketDrop && (m_channel == 0)) {
        // Push a message on the incoming queue to alert the client.
        Message myMessage = new Message(SessionConfig.getClientPrefix() + "brokerConnectionReconnected");
        Envelope newEnv = new Envelope(myMessage);
        m_msgSorter.dispatchLocalEnv(newEnv);
    }
}

/**
 * Called during the recovery procedure to notify of the start of recovery.
 */
protected void notifyStartOfRecovery() {
    debug("ENTERING RECOVERY STATE ! ");
    boolean iAmQueueConnection = (m_appid.indexOf("$QB$") >= 0);

    // The recovery thread is recorded before recovering is set, so this thread is never made to
    // wait on its own recovery.
    m_recoveryThread = Thread.currentThread();
    m_recoveryMutex.setRecovering(true);
    // recoveryThread must be set before this
    getConnectionInfo().notifyStartOfRecovery();

    // A connected $QB$ connection moves to DISCONNECTING and gets its own reconnecting message. On
    // channel 0 it also gets the one below.
    if (iAmQueueConnection) {
        if (m_state == CONNECTED) {
            Message spam = new Message(SessionConfig.getClientPrefix() + "brokerConnectionReconnecting");
            Envelope newEnv = new Envelope(spam);
            m_msgSorter.dispatchLocalEnv(newEnv);
            m_state = DISCONNECTING;
        }
    }

    if (m_channel == 0) {
        // Push a message on the incoming queue to alert the client.
        Message myMessage = new Message(SessionConfig.getClientPrefix() + "brokerConnectionReconnecting");
        Envelope newEnv = new Envelope(myMessage);
        m_msgSorter.dispatchLocalEnv(newEnv);
    }
}

public boolean inRecoveryState() {
    return m_recoveryMutex.isRecovering();
}

/**
 * utility
 */
protected boolean isRecoveryThread() {
    final Thread t = Thread.currentThread();
    return t == m_recoveryThread || t == getClientListener();
}

/**
 * utility
 */
boolean isRecoveryInitiatingThread(Thread t) {
    return t == m_recoveryThread;
}

/**
 * utility
 */
protected IRecoveryMutex getRecoveryMutex() {
    return m_recoveryMutex;
}

protected void notifyStateChange() {
    synchronized (m_stateMutex) {
        m_stateMutex.notifyAll();
    }
}

protected void waitState(int state) {
    synchronized (m_stateMutex) {
        while (m_state != state) {
            try {
                m_stateMutex.wait();
            } catch (java.lang.InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}

// timeout in seconds
protected void waitState(int state, long timeout) {
    synchronized (m_stateMutex) {
        // The timeout is in seconds. An interrupt restores the flag and returns early, so callers
        // must check m_state again.
        long startTime = System.currentTimeMillis(), curTime = startTime, endTime = startTime + (timeout * 1000);
        while (m_state != state && (curTime < endTime)) {
            try {
                m_stateMutex.wait(endTime - curTime);
                curTime = System.currentTimeMillis();
            } catch (java.lang.InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}

/**
 * Create a ProgressSocket object with a proxy config object if necessary.
 * @param protocol
 * String
 * @param host
 * String
 * @param portNum
 * int
 * @return ISocket
 * @throws IOException
 */
protected ISocket openSocket(String protocol, String host, int portNum) throws IOException {
    // The prefix is set before the port check. tcp gets an empty prefix, so getBrokerURL gives
    // "host:port".
    if (protocol.equalsIgnoreCase("tcp")) {
        m_hostPrefix = "";
    } else {
        m_hostPrefix = protocol + "://";
    }
    int type = ProgressSocketFactory.getType(protocol);

    // Valid ports are 0 to 65535 inclusive.
    if (portNum < 0 || portNum > 65535) {
        throw new EInvalidPort(prAccessor.getString("INVALID_PORT") + portNum);
    }

    return ProgressSocketFactory.getFactory(type).createProgressSocket(m_principal, host, portNum, m_props,
            m_httpProxyConfig, m_socketConnectTimeout);

}

/**
 * Returns the protocol prefix used to connect to the broker
 */
public String getPrefix() {
    return m_hostPrefix;
}

protected void addSubject(ISubject subject, HandlerIHandlerContainer t) throws EGeneralException,
        EInvalidSubjectSyntax {
    m_subjects.put(subject, t);
}

void removeSubject(ISubject subject, HandlerIHandlerContainer t) {
    m_subjects.removeSubjectObject(subject, t);
}

/*
 * Returns the client id from the security context, or 0 if there is none.
 */
public long getClientId() {
    ClientSecurityContext clientSC = getSecurityContext();
    if (clientSC != null) {
        return (clientSC.getClientId());
    } else {
        return (0l);
    }
}

boolean unusable() {
    return (m_state == UNUSABLE);
}

/**
 * Resolves all pending jobs
 */
public void resolveJobs() {
    Hashtable jobs = null;
    synchronized (m_jobs) {
        // Jobs are resolved from a snapshot outside the lock, so resolve() may change m_jobs.
        jobs = (Hashtable) m_jobs.clone();
    }
    for (Enumeration e = jobs.elements(); e.hasMoreElements();) {
        Job j = (Job) e.nextElement();
        j.resolve();
    }
}

public void allowRecoveryJobs() {
    m_allowRecoveryJobs = true;
}

public void disallowRecoveryJobs() {
    m_allowRecoveryJobs = false;
}

public boolean allowedRecoveryJobs() {
    // Sub-channels follow channel 0's setting.
    if (m_channel > 0)
        return m_conZero.allowedRecoveryJobs();
    return (m_allowRecoveryJobs);
}

public void addJobForRecoveryPurposes(long trackingNum, Job j) throws ENotConnected {
    j.setUnrecoverable(true);
    // The job is added first and removed again if recovery jobs are not allowed. Sub-channels
    // follow channel 0's setting.
    m_jobs.put(new Long(trackingNum), j);
    if (!allowedRecoveryJobs()) {
        m_jobs.remove(new Long(trackingNum));
        throw new ENotConnected();
    }
}

public void addJob(long trackingNum, Job j) {
    m_jobs.put(new Long(trackingNum), j);
}

protected Job getJob(long trackingNum) {
    Object o = m_jobs.get(new Long(trackingNum));
    return ((Job) o);
}

/**
 * Removes the job with the given tracking number
 * @param trackingNum
 * @return the job
 */
public Job removeJob(long trackingNum) {
    return (Job) m_jobs.remove(new Long(trackingNum));
}

/**
 * removes an object from the table of outstanding jobs, if it is of
 * class c.
 * @param trackingNum
 * long
 * @param c
 * Class
 * @return Object that was removed
 */
Object removeJobClass(long trackingNum, Class c) {
    Object o;

    synchronized (m_jobs) {
        Long lvalueTrackingNum = new Long(trackingNum);
        o = m_jobs.remove(lvalueTrackingNum);
        if (o == null) {
            return (null);
        } else if (o.getClass() == c) {
            return (o);
        } else {
            m_jobs.put(lvalueTrackingNum, o);
            return (null);
        }
    }
}

protected Solicitation addSolicitation(Envelope E, MessageHandler mHandler) {
    Solicitation s = new Solicitation(this, E, mHandler);
    synchronized (m_jobs) {
        s.setTracking(addRequest(s));
    }
    return (s);
}

/**
 * Add an object to the pending job queue.
 * @param r
 * Request
 * @return int tracking #
 */
int addRequest(Job r) {
    int intTrackingNum;
    synchronized (m_jobs) {
        do {
            intTrackingNum = ProgressSecureRandom.theSecureRandom().nextInt();
        } // use the full width of this int as a positive number
        // Zero is never issued and the number must be free in m_jobs. The key is stored as the
        // unsigned value, but the int is returned, so lookups (removeRequest, getSolicitation)
        // must mask the same way. For example, -2 is stored under 0xFFFFFFFE.
        while (intTrackingNum == 0
                || m_jobs.containsKey(new Long(intTrackingNum & 0xFFFFFFFFL)));
        // Jobs created on the recovery thread or the client listener are marked unrecoverable.
        // terminateSyncOps(reason, false) still ends these.
        if (isRecoveryThread()) {
            r.setUnrecoverable(true);
        }
        m_jobs.put(new Long(intTrackingNum & 0xFFFFFFFFL), r);
    }
    return intTrackingNum;
}

/**
 * Remove an object from the pending job queue.
 * @param number
 * int
 * @return Request
 */
Job removeRequest(int number) {
    Long trackingNum = new Long(number & 0xFFFFFFFFL);
    return (Job) m_jobs.remove(trackingNum);
}

/**
 * generates a tracking number for publications: the low 32 bits count up,
 * the high bits are random per connection.
 * @return long
 */
public long genPubTrackingNum() {
    synchronized (m_jobs) {
        long n = m_nextPubTracking;
        m_nextPubTracking++;
        // & binds tighter than |, so this is (n & 0xFFFFFFFF) | hiBits. The mask keeps a wrapped
        // negative counter unsigned. For example, hi 0xABCD00000000 with counter 5 gives
        // 0xABCD00000005, and with counter -1 gives 0xABCDFFFFFFFF.
        return (n & 0xFFFFFFFFL | m_pubTrackHiBits);
    }
}

void removeSubscription(ISubject subj) {
    Subscription sub = (Subscription) m_subscriptions.get(subj);
    // The subscription is dropped once its reference count falls below 1.
    if ((sub != null) && ((sub.decrementCount()) < 1)) {
        m_subscriptions.remove(subj);
    }
}

Subscription addSubscription(ISubject subj) {
    Subscription sub = (Subscription) m_subscriptions.get(subj);
    if (sub == null) {
        sub = new Subscription(this, subj);
        m_subscriptions.put(subj, sub);
    } else {
        sub.incrementCount();
    }
    return sub;
}

/**
 * @param msg
 */
void idrReceived(IMgram msg) {
    try {
        m_idrTransport.handleIDR(msg);
    } catch (IOException e) {
        SessionConfig.logMessage(e, SessionConfig.getLevelWarning());

    }
}

/**
 * @param msg
 */
void connectionSyncReceived(IMgram msg) {
    try {
        m_connectionSyncHandler.handleConnectionSync(msg);
    } catch (IOException e) {
        SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
    }

}

void txnReplyReceived(IMgram msg) {
    // The receipt tracking number is the int at byte offset 2 of the raw body, made unsigned to
    // match the job keys.
    long receiptTrackingNum = ArrayUtil.readInt(msg.getRawBody(), 2) & 0xFFFFFFFFL;
    Job job = getJob(receiptTrackingNum);
    if (job instanceof Request) {
        removeJob(receiptTrackingNum);
        ((Request) job).setReplyMgram(msg);
    }
    if (msg.isGuarenteed()) {
        sendAck(msg.getGuarenteedTrackingNum());
    }
}

public void setAckListener(AcknowledgementListener l) {
    m_ackListener = l;
}

public AcknowledgementListener getAckListener() {
    return m_ackListener;
}

public void setIDRTransport(IIDRTransport t) {
    m_idrTransport = t;
}

public IIDRTransport getIDRTransport() {
    return m_idrTransport;
}

public void setConnectionSyncHandler(IConnectionSyncHandler h) {
    m_connectionSyncHandler = h;
}

public IConnectionSyncHandler getConnectionSyncHandler() {
    return m_connectionSyncHandler;
}

protected void ackReceived(IMgram msg) {
    if (DEBUG)
        debug(m_appid + " Ack Received: tracking: " + msg.getAckHandle().getTrackingNumber() + " channel: "
                + msg.getChannel());
    ClientSender sender = getClientSender();
    // if application has setup AcknowledgementListener, inform application
    // about the ack/nak received for its request.
    if (m_ackListener != null)
        m_ackListener.ackReceived(msg);
    IAckHandle h = msg.getAckHandle();
    long trackingNum = h.getTrackingNumber();
    boolean nackReceived = false;
    boolean nackForQueueMessage = false;
    IMgram origMgram = null;
    boolean asyncDeliveryMode = false;
    PayloadWrapper wrapper = null;
    // Mgram types 14 and 3 are handled as acks and release the sender's pending record. Type 20 is
    // handled as a nack.
    if (msg != null && (msg.getType() == 14 || msg.getType() == 3)) {
        // remove pending tracking records from sender
        origMgram = sender.ack(trackingNum, msg);
    } else if (msg != null && msg.getType() == 20) {
        // With flow control on, nacks go to the PTP flow control handler and the job is not
        // terminated here.
        if (!isFlowControlDisabled()) {
            m_connectionInfo.getPTPFlowControlHandler().handleNack(msg);
            return;
        }
        nackReceived = true;
        asyncDeliveryMode = sender.isAsyncDelivery(trackingNum, msg);
        // In async delivery the nack is handed on and blocked senders are woken. The job is not
        // terminated here.
        if (asyncDeliveryMode) {
            wrapper = (PayloadWrapper) m_connectionInfo.getPTPFlowControlHandler().handleNack(msg);
            // the nack was consumed, let blocked senders resume
            sender.notifyBlockedSenders(msg.getChannel());
            return;
        }
        wrapper = sender.removeNackedMsg(trackingNum, msg);
        if (wrapper != null) {
            nackForQueueMessage = wrapper.isQueueMessage();
        }
    }

    int status = 0;
    if (nackReceived) {
        // A nack ends the job with -18 for queue messages and -23 otherwise. An ack carries its
        // own error code.
        status = nackForQueueMessage ? -18 : -23;
    } else {
        status = h.getErr();
    }

    terminateJob(trackingNum, status);

    // Remove the pending txn message from session cache
    if (status != 0) {
        // origMgram is set only on the ack path, so only acks with an error remove the pending
        // transactional message, and only with fault tolerance on.
        if (isFaultToleranceEnabled() && origMgram != null) {
            int txnTid = origMgram.getTxnId();
            Session session = getSessionByTid(txnTid);
            if (session != null) {
                session.removePendingTxnMsg(trackingNum, origMgram);
            }
        }
    }
}

protected void windowAckReceived(IMgram msg) {
	IWindowAckHandle wah = msg.getWindowAckHandle();
    long receiptTrackingNum = wah.getReceiptTrackingNumber();
    long storageTrackingNum = wah.getStorageTrackingNumber();
    int tid = wah.getTxnId();
	short err = wah.getErr();
    if (DEBUG)
        debug(m_appid + " Window ack Received: tid = " + tid + ", receipt tracking: " + receiptTrackingNum
                + ", storage tracking: " + storageTrackingNum);
    terminateJob(receiptTrackingNum, err);
    // A storage tracking number of -1 means there is no storage ack to pass to the session.
    if (storageTrackingNum != -1) {
        Session sess = getSessionByTid(tid);
        if (sess != null) {
            sess.receivedStorageAck(storageTrackingNum);
        }
    }
    // acknowledge the window ack
    send(MgramFactory.getMgramFactory().buildWindowAck(receiptTrackingNum, storageTrackingNum, (short) 0, false, -1,
            false, tid, m_channel));
}

/**
 * terminates a publication or synchronous ack job by 'tracking number'. This
 * is called on an ack message reply.
 * @param trackingNum
 * long
 * @param errcode
 * int
 */
public void terminateJob(long trackingNum, int errcode) {
	terminateJob(trackingNum, errcode, null);
}
public void terminateJob(long trackingNum, int errcode, String errLinkedException) {
    Job j;

    // Only Publication and SynchronousAck jobs end here. Other kinds are put back under the same
    // lock so no other thread sees them missing. The status is set after the lock is released.
    synchronized (m_jobs) {
        j = removeJob(trackingNum);
        if (j == null) {
            return;
        }
        if (!(j instanceof Publication) && !(j instanceof SynchronousAck)) {
            addJob(trackingNum, j);
            return;
        }
    }

    j.setStatus(errcode, errLinkedException);
}


/**
 * Send an envelope.
 * @param E
 * Envelope
 */
public void send(Envelope E) throws ENetworkFailure, EInterrupted, EFlowControlException {
    send(E, (IMgramEnqueuedToSendListener)null);
}
/**
 * Send an envelope. Waits while a recovery is in progress and retries if the
 * send was interrupted by a failover.
 * @param E
 * Envelope
 */
public void send(Envelope E, IMgramEnqueuedToSendListener l) throws ENetworkFailure, EInterrupted, EFlowControlException {
    // The recovery thread sends directly with the recovery flag. Other threads hold the recovery
    // mutex, and wait() releases it while recovery runs.
    if (isRecoveryThread()) {
        m_connectionInfo.send(E, l, true);
        return;
    }
    // This requires a prior connect or initCon0Data, which set m_recoveryMutex.
    synchronized (m_recoveryMutex) {
        if (m_recoveryMutex.isRecovering() && DEBUG) {
            debug("Spinning in send(env)");
        }
        // After an EInterruptedByFailover the loop waits for the new recovery to end and sends
        // again. ENotConnected is thrown if the connection did not come back.
        while (true) {
            while (m_recoveryMutex.isRecovering()) {
                try {
                    m_recoveryMutex.wait();
                } catch (InterruptedException e) {
                    throw new EInterrupted();
                }
            }
            try {
                if (!isConnected()) {
                    throw new ENotConnected();
                }
                m_connectionInfo.send(E, l, false);
                break;
            } catch (EInterruptedByFailover e) {
                // retry once the recovery is over
            }
        }
    }
}

/**
 * Send an mgram.
 * @param msg
 * IMgram
 */
public void send(IMgram msg) {
    try {
		send(msg, null);
	} catch (EFlowControlException e) {
		e.printStackTrace();
	}
}

/**
 * Send an mgram. Waits while a recovery is in progress.
 * @param msg
 * IMgram
 */
public void send(IMgram msg, IMgramEnqueuedToSendListener l) throws EFlowControlException {
    if (isRecoveryThread()) {
        m_connectionInfo.send(msg, l,  true);
        return;
    }

    synchronized (m_recoveryMutex) {
        if (m_recoveryMutex.isRecovering() && DEBUG) {
            debug("Spinning in send(m)");
        }

        // An interrupt restores the flag and drops this mgram unsent. Unlike envelope sends, no
        // connected check is made.
        while (m_recoveryMutex.isRecovering()) {
            try {
                m_recoveryMutex.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        m_connectionInfo.send(msg, l, false);
    }
}

public void preemptFTReconnect() {
	m_reconnector.preemptFTReconnect();
}

/**
 * Send an envelope with a blocking timeout.
 */
public void send(Envelope E, long blocktime, IMgramEnqueuedToSendListener l) throws ENetworkFailure, ETimeout,
        EInterrupted, EFlowControlException {
    if (isRecoveryThread()) {
        m_connectionInfo.send(E, blocktime, l, true);
        return;
    }
    synchronized (m_recoveryMutex) {
        if (m_recoveryMutex.isRecovering() && DEBUG) {
            debug("Spinning in send(env, timeoutMillis)");
        }
        while (true) {
            while (m_recoveryMutex.isRecovering()) {
                try {
                    m_recoveryMutex.wait();
                } catch (InterruptedException e) {
                    throw new EInterrupted();
                }
            }
            try {
                if (!isConnected()) {
                    throw new ENotConnected();
                }
                m_connectionInfo.send(E, blocktime, l, false);
                break;
            } catch (EInterruptedByFailover e) {
                // retry once the recovery is over
            }
        }
    }
}

IMgram sendAck(long trackingNum) {
    return sendAck(trackingNum, false, 0, -1);
}
IMgram sendSplitDeliveryAck(long trackingNum, short err) {
    return sendSplitDeliveryAck(trackingNum, false, 0, -1, err);
}

IMgram sendSplitDeliveryAck(long trackingNum, boolean isLastSlice, int sessionTID, long storageTrackingNum, short err) {
	IMgram ackMsg = MgramFactory.getMgramFactory().buildSplitDeliveryAck(trackingNum, storageTrackingNum, (short) 0, false,
	        0, isLastSlice, sessionTID, m_channel, err);
	send(ackMsg);
	return ackMsg;
}

IMgram sendAck(long trackingNum, boolean isLastSlice, int sessionTID, long storageTrackingNum) {
	IMgram ackMsg = MgramFactory.getMgramFactory().buildAck(trackingNum, storageTrackingNum, (short) 0, false,
	        0, isLastSlice, sessionTID, m_channel);
	send(ackMsg);
	return ackMsg;
}

void sendQAck(long trackingNum, boolean isLastSlice, int sessionTID, long storageTrackingNum) {
    send(MgramFactory.getMgramFactory().buildQAck(trackingNum, storageTrackingNum, (short) 0, false,
            0, isLastSlice, sessionTID, m_channel));
}

void sendSynchronousAck(long trackingNum, boolean isLastSlice, int sessionTID, Connection jmsConnection) throws ENetworkFailure,
        ESecurityPolicyViolation, EGeneralException {
    long synackNum = genPubTrackingNum();
    sendAnyAckSynchonous(synackNum, MgramFactory.getMgramFactory().buildAck(trackingNum, (short) 0, true, synackNum,
    		isLastSlice, sessionTID, m_channel), jmsConnection);
}


void sendSyncSplitDeliveryAck(long trackingNum, boolean isLastSlice, int sessionTID, Connection jmsConnection, short err) throws ENetworkFailure,
        ESecurityPolicyViolation, EGeneralException {
    long synackNum = genPubTrackingNum();
    sendAnyAckSynchonous(synackNum, MgramFactory.getMgramFactory().buildSplitDeliveryAck(trackingNum, -1, (short) 0, true, synackNum,
    		isLastSlice, sessionTID, m_channel, err), jmsConnection);
}

void sendSynchronousQAck(long trackingNum, boolean isLastSlice, int sessionTID, Connection jmsConnection) throws ENetworkFailure,
        ESecurityPolicyViolation, EGeneralException {
	sendSynchronousQAck(trackingNum, isLastSlice, sessionTID, -1, jmsConnection);
}

void sendSynchronousQAck(long trackingNum, boolean isLastSlice, int sessionTID, long storageTrackingNum, Connection jmsConnection) throws ENetworkFailure,
        ESecurityPolicyViolation, EGeneralException {
    long synackNum = genPubTrackingNum();
    sendAnyAckSynchonous(synackNum, MgramFactory.getMgramFactory().buildQAck(trackingNum, storageTrackingNum, (short) 0, true, synackNum,
    		isLastSlice, sessionTID, m_channel), jmsConnection);
}

void sendAnyAckSynchonous(long synackNum, IMgram ackMsg, Connection jmsConnection) throws ENetworkFailure,
        ESecurityPolicyViolation, EGeneralException {
    if (!isConnected()) {
        removeJob(synackNum);
        throw new ENotConnected();
    }
    SynchronousAck synAck = new SynchronousAck(ackMsg, this);
    addJob(synackNum, synAck);
    // Set the connection on which this ack was created
    ackMsg.getJMSClientHandle().setConnection(jmsConnection);
    send(ackMsg);
    if (CALLBACK) {
        callback("sabotageConnection", 0, new Object[] { this });
    }
    // This blocks until an ack for synackNum terminates the job, or terminateSyncOps ends it on a
    // drop or disconnect.
    synAck.join();
}

public void resolveJob(Job j) {
    if (j instanceof SynchronousAck) {
        // resend the ack
        send(((SynchronousAck) j).getAck());
    } else if (j instanceof Request) {

        Request req = (Request) j;

        // don't resend while the broker still has a response pending
        if (req.getPendingResponse()) {
            debug("Leaving request unresolved, response pending in broker: " + req);
            return;
        }

        Envelope e = ((Request) j).getRequest();
        IMgram m = ((Request) j).getRequestMgram();
        try {
            if (e != null) {
                // A resent request is protected again with the current sender's message protection
                // before it goes out.
                e.syncAll(this, getClientSender().getMessageProtection());
                send(e.getMgram());
            } else if (m != null) {
                if (m.isSecure()) {
                    m.setMgramSecure(getClientSender().getMessageProtection());
                    m.sync();
                }
                send(m);
            }
        } catch (IOException ex) {
            SessionConfig.logMessage(ex, SessionConfig.getLevelWarning());

        }
    }
}

/**
 * @param prio
 */
void sendFlowControlMgram(int prio) {
    send(MgramFactory.getMgramFactory().buildFlowControlMgram((byte) prio, m_channel));
}

/**
 * @param trackingId
 */
void sendIntegrityFailure(long trackingId) {
    send(MgramFactory.getMgramFactory().buildAck(trackingId, (short) -3, m_channel));
}

public final String getEffectiveUid() {
    if (m_csc != null) {
        return (m_csc.getUid());
    } else if (!(m_principal instanceof Anonymous)) {
        return (m_principal.getName());
    } else {
        String hostName;

        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            hostName = null;
        }

        // For an Anonymous principal without a security context, each call returns a new random
        // uid, so separate calls do not match.
        int tempID = ProgressSecureRandom.theSecureRandom().nextInt();
        return (String.valueOf(tempID) + "@" + hostName);
    }
}

public String getAdminPrefix() {
    return (SessionConfig.getAdminPrefix(getEffectiveUid(), m_appid));
}

/**
 * bare bones initialization of channel 0 without opening a socket
 * @param hostArg
 */
public void initCon0Data(String hostArg) {
    m_hostArg = hostArg;
    m_channel = 0;
    m_brethren.setElementAt(this, m_channel);

    try {
        String protocol = parseHost(hostArg, true);

        String hostPrefix = null;
        if (protocol.equalsIgnoreCase("tcp")) {
            hostPrefix = "";
        } else {
            hostPrefix = protocol + "://";
        }
        m_hostPrefix = hostPrefix;
    } catch (EUnknownBrokerHost e) {
        ; // ignored
    }

    // Channel 0 gets its ConnectionInfo and recovery mutex here without opening a socket, so send
    // and isConnected can be used.
    m_connectionInfo = new ConnectionInfo(this);
    m_recoveryMutex = m_connectionInfo;
}

public static Connection getAdminConnection() {
    return s_adminConnection;
}

public static void setAdminConnection(Connection aConnection) {
    s_adminConnection = aConnection;
}

protected void pauseIfMark() {
}

protected void connDroppedIBHook() {
}

public byte getInternalQop(ISubject subject) {
    byte retval = 0;
    // See if this subject's attributes are in the cache.
    IQop qop = m_qopcache.find(subject);
    // If attributes were found, return the protections found in the cache.
    if (qop != null) {
        try {
            byte prot = (byte) qop.getProtection();
            retval = SecurityLogic.AttribsFromPublic((byte) 1, prot);
        } catch (ESecurityInvalidLogistics e) {
            throw new EAssertFailure(prAccessor.getString("STR025"));
        }
    } else {
        retval = SecurityLogic.getQueryAttribs();
    }
    return retval;
}

public ClientQopCache getQopCache() {
    return m_qopcache;
}

public ConnectionFailoverStateManager getConnectionFailoverStateManager() {
    return m_connectionFailoverStateManager;
}

public ReconnectHelper getReconnector() {
    return m_reconnector;
}

protected void createQopCache() {
    // Sub-channels use the cache size of the channel 0 connection
    if (m_conZero != null) {
        m_qopCacheSize = m_conZero.getQOPCacheSize();
    }
    m_qopcache = new ClientQopCache(m_qopCacheSize);
}

private static final char[] map = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

private static char[] convert(char[] buff, int h) {
    for (int i = 8; i-- > 0;) {
        // high bytes first
        int k = h & 0xF;
        buff[i] = map[k];
        h >>>= 4;
    }
    return buff;
}

/**
 * Each int becomes 8 lowercase hex digits, separated by dots inside brackets. For example, {255,
 * -1} gives "[000000ff.ffffffff]". The capacity is 9 characters per int plus the 2 brackets.
 */
public static StringBuffer convert(int[] h) {
    StringBuffer s = new StringBuffer(h.length * 9 + 2);
    char[] buff = new char[8];
    s.append('[');
    for (int i = 0; i < h.length; i++) {
        if (i > 0) {
            s.append('.');
        }
        s.append(convert(buff, h[i]));
    }
    s.append(']');
    return s;
}

public int getChannel() {
    return m_channel;
}

/**
 * Return the socket for this connection
 */
public ISocket getSocket() {
    ConnectionContext thisContext = getContext();
    if (thisContext != null)
        return thisContext.getSocket();
    else
        return null;
}

public long getSocketId() {
    return getContext().getSocketId();
}

public void setSocketId(long l) {
    getContext().setSocketId(l);
}

public String toString() {
    return m_appid + " " + getEffectiveUid();
}

/*
 * Resolves m_host. If that fails, tries the first label of the host with each
 * suffix listed in DOMAIN_SUFFIX_SEARCH_ORDER and keeps the first that
 * resolves.
 */
private void checkHostName() throws UnknownHostException {
    try {
        InetAddress.getByName(m_host);
    } catch (UnknownHostException e) {
        UnknownHostException throwIt = e;

        // On failure, the part before the first dot is tried with each suffix from
        // DOMAIN_SUFFIX_SEARCH_ORDER. For example, "srv.old" with "p;q" tries "srv.p", then
        // "srv.q", and m_host becomes the first that resolves.
        int ind = m_host.indexOf(".");
        String firstPart;

        if (ind != -1) {
            firstPart = m_host.substring(0, ind);
        } else {
            firstPart = m_host;
        }

        String PROP_DOMAIN_SEARCH_SUFFIX = "DOMAIN_SUFFIX_SEARCH_ORDER";
        String searchSuffixOrder = null;

        // Without connection properties there is no suffix list, so the original lookup failure is
        // thrown.
        if (m_props != null) {
            if (m_props instanceof Hashtable) {
                searchSuffixOrder = (String) ((Hashtable) m_props).get(PROP_DOMAIN_SEARCH_SUFFIX);
            } else if (m_props instanceof Applet) {
                searchSuffixOrder = ((Applet) m_props).getParameter(PROP_DOMAIN_SEARCH_SUFFIX);
            }
        }

        if (searchSuffixOrder != null) {
            StringTokenizer tok = new StringTokenizer(searchSuffixOrder, ";");
            String[] domains = new String[tok.countTokens()];
            for (int i = 0; i < domains.length; i++) {
                domains[i] = tok.nextToken();
                try {
                    String tryFamilyName = firstPart + "." + domains[i];
                    InetAddress.getByName(tryFamilyName);
                    m_host = tryFamilyName;
                    return;
                } catch (UnknownHostException ex) {
                    throwIt = ex;
                }
            }
        }

        // When suffixes were tried, this is the failure from the last suffix, not the original
        // host.
        throw throwIt; // none of the suffixes resolved
    }
}

public AutoVec cloneBrethren() {
    return (AutoVec) m_brethren.clone();
}

public boolean isSecure() {
    return getSecurityContext().isSecurityEnabled();
}

/**
 * Method getSocketDropHandlerChainFactory.
 * @return ISocketDropHandlerChainFactory
 */
public ISocketDropHandlerChainFactory getSocketDropHandlerChainFactory() {
    return m_socketDropHandlerChainFactory;
}

/**
 * Method setSocketDropHandlerChainFactory.
 * @param socketDropHandlerChainFactory
 * ISocketDropHandlerChainFactory instance
 */
public void setSocketDropHandlerChainFactory(ISocketDropHandlerChainFactory socketDropHandlerChainFactory) {
    m_socketDropHandlerChainFactory = socketDropHandlerChainFactory;
}

IDoubtResolver m_applicationResolver = null;

public void setApplicationLevelResolver(IDoubtResolver res) {
	m_applicationResolver = res;
}

public IDoubtResolver getApplicationLevelResolver() {
	return m_applicationResolver;
}

public void setConnected() {
    m_state = CONNECTED;
}

public boolean needsConnectionSynchronization() {
    TunnelRequest tr = getPendingTunnelRequest();
    if (tr == null) {
        return (m_state == CONNECTED || m_state == DISCONNECTING);
    }

    // While CONNECTING, the connection needs synchronization only when the pending tunnel request
    // has status SENT.
    synchronized (tr) {
        if (m_state == CONNECTED || m_state == DISCONNECTING) {
            return true;
        } else if (m_state == CONNECTING && tr.getStatus() == Job.SENT) {
            return true;
        }
        return false;
    }
}

public ConnectionSyncData getSyncData() {
    String uid;
    if (m_channel > 0) {
        uid = m_conZero.getEffectiveUid();
    } else {
        uid = getEffectiveUid();
    }

    ConnectionSyncData syncData = new ConnectionSyncData(m_channel, SessionConfig
            .stringToClientId(uid, getApplicationId()), m_state, m_deliveryStarted, null, m_ackMode);
    return syncData;
}

public boolean removeTunnelIfDisconnecting() {
    if (m_state == DISCONNECTING) {
        disconnectReply();
        return true;
    }
    return false;
}

public boolean internallyConnectTunnel(ConnectionSyncData csd) throws EGeneralException {
    TunnelRequest tr = getPendingTunnelRequest();
    // A pending tunnel request is completed in place. Otherwise only an already connected channel
    // is re-created on the shared context.
    if (tr != null) {
        tr.completeInternally(csd);
        return true;
    }
    if (m_state != CONNECTED) {
        return false;
    }
    m_dropHandler = m_conZero.m_dropHandler;
    ClientSecurityContext csc = csd.getClientSecurityContext();
    getContext().newChannel(this, csd.getChannel());

    if (csc.isQopSecurityEnabled())
    {
        ClientListener thisListener = getContext().getClientListener();
        thisListener.setupSecurity(csc, getChannel());
    }

    connectSuccess(csc);

    // Create directed message handler for this Channel.
    m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(), m_appid, "*", "#", "*"));

    return true;
}

public TunnelRequest getPendingTunnelRequest() {
    return m_pendingTunnelRequest;
}

public void setPendingTunnelRequest(TunnelRequest tunnelRequest) {
    m_pendingTunnelRequest = tunnelRequest;
}

/**
 * Get the next counter value
 */
private static long getNextCounter() {
    long retval;

    synchronized (Connection.class) {
        retval = s_counter++;
    }

    return retval;
}

/**
 * Passes a rejected message with the matching exception to the rejection
 * listener
 * @param errcode
 * int
 */
final void handleRejection(Envelope e, int errcode, String errtext) {
    m_rejectionListener.onRejection(e, Publication.buildException(errcode, e.getSubject(), errtext));
}

public void setLGSetting(boolean isLIE, int nodeType) {
    m_isLGInstrumented = isLIE;
    m_downStreamLGNodeType = nodeType;

}

public void notifyNewLGSetting(boolean isLIE, int nodeType) throws EGeneralException {
    publishLGSetting(isLIE, nodeType, false);

}

public void publishLGSetting(boolean isLIE, int nodeType, boolean recover) throws EGeneralException {
    // recover forces a republish even when the values are unchanged, as
    // performPostConnectOperations needs after a reconnect.
    if (!recover && isLIE == m_isLGInstrumented && nodeType == m_downStreamLGNodeType) {
        return;
    }
    m_isLGInstrumented = isLIE;
    m_downStreamLGNodeType = nodeType;
    Message msg = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + ".LG");
    msg.writeBoolean(isLIE);
    msg.writeInt(nodeType);

    m_defaultSession.publish(msg);
}

// passes acceptor updates from the broker to the reconnect helper
class AcceptorUpdateHandler implements IMessageHandler {
    ReconnectHelper m_rh = null;

    AcceptorUpdateHandler(ReconnectHelper rh) {
        m_rh = rh;
    }

    public void handleMessage(Session session, Envelope E) {
        try {
            Message m = E.getMessage();
            String[] ips = null;
            String[] reserved = null;
            // The layout is an int count followed by that many UTF strings, twice. A count of 0 or
            // less leaves the array null.
            int alen = m.readInt();
            if (alen > 0) {
                ips = new String[alen];
                for (int i = 0; i < ips.length; i++) {
                    ips[i] = m.readUTF();
                }
            }
            alen = m.readInt();
            if (alen > 0) {
                reserved = new String[alen];
                for (int i = 0; i < reserved.length; i++) {
                    reserved[i] = m.readUTF();
                }
            }
            m_rh.notifyRedundancyAssociation(ips, reserved);
            m_rh.reloadConnectTable();
        } catch (Exception ex) {
            SessionConfig.logMessage(ex, SessionConfig.getLevelWarning());
        }
    }
}

static class TunnelRequest extends Request {

    ConnectionSyncData m_csd;
    private final Connection jc;

    TunnelRequest(Connection jc, Envelope payload, IJobResolver r) {
        super(payload, r);
        this.jc = jc;
        m_csd = null;

    }

    synchronized void setReply(Envelope reply) {
        try {
            // This checks the leading success flag so the channel is registered and CONNECTED is
            // set before the reply reaches the base class and the waiting connect thread.
            if (reply.getMessage().readBooleanAt(0)) {
                Connection conn = jc;
                conn.getContext().newChannel(jc, conn.m_channel);
                conn.m_state = CONNECTED;
            }
        } catch (IOException e) {
            ; // ignored
        }
        super.setReply(reply);
    }

    // Called if we are establishing tunnel internal to client.
    // Triggers join code in connect() without messaging.
    synchronized void completeInternally(ConnectionSyncData csd) {
        m_csd = csd;
        if (m_csd.getState() == CONNECTED) {
            Connection conn = jc;
            conn.getContext().newChannel(jc, conn.m_channel);
            conn.m_state = CONNECTED;

        }
        // The reply is null here. The connect thread takes the outcome from m_csd instead.
        super.setReply(null);
    }

    ConnectionSyncData getConnectionSyncData() {
        return m_csd;
    }

}

}
