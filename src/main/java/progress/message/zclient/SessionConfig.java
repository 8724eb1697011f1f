/*
 * Holds the client's process-wide settings: protocol and release version numbers, reserved subject
 * and appid naming strings, localized message texts, and tunables read once from system properties
 * while the class initializes. Static field initializers and static blocks run in textual order,
 * so the property-backed sizes, the connect-timeout block, the proxy block and the diagnostic
 * block are all filled in before any caller can use the class. Mutable static fields such as
 * IN_BROKER, PORT and the proxy settings are shared by everything in the process. Logging goes to
 * System.out unless IN_BROKER is set; then the broker's logger and level values are looked up by
 * reflection and cached. Helper methods build and parse appids and subjects from the prefixes and
 * suffixes defined here.
 */
package progress.message.zclient;

import com.bradetec.security.pass.client.ILogin;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.jms.JMSSecurityException;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.zclient.xonce.IOutboundContext;

/**
 * All members are static, so every value here is shared by all callers in the process, and the
 * non-final ones can be changed by any of them.
 */
final public class SessionConfig
{
	static public boolean CONFIGURED = false;
	static public boolean DEBUG = false;
	static public boolean FLOW_DEBUG = false;
	static public String DEBUG_NAME = null;
	static public String DEBUG_CALLBACK = null;	
	static public String DEBUG_FILTERS = null;
	final static public boolean DEBUG_PROXY = false;
	/**
	 * Chooses between console logging and reflective broker logging in logMessage and the getLevel
	 * methods. The diagnostic static block further down reads it while the class initializes, so a
	 * later assignment does not change which debug properties were parsed.
	 */
	static public boolean IN_BROKER = false;
	static public boolean BROKER_EXITING = false;
	/**
	 * Stays 0 until sessionLoadConfig assigns 2506.
	 */
	static public int PORT = 0;
	static public int BUFFER_SIZE = 0;

	static public String PKG = "progress.message.client";

	// Only the MAJOR and MINOR version numbers are cross-checked.

	static public final byte SESSION_VER_OLD_23 = (byte)23;
	/**
	 * Highest session version this code speaks; it is also the last entry of both
	 * supported-version arrays below.
	 */
	static public final byte SESSION_VER = (byte)30;
        static public final String RELEASE_NAME = Version.RELEASE_NAME;
	static public final short MAJOR_VERSION = (short)7;	// 7
        public static final byte MINOR_VERSION = 6;

	static public final int BUILD_NUMBER = 357;


	/**
	 * Covers 22 through 30 inclusive; the JMS list below covers only 28 through 30, so a peer at
	 * version 25 appears in this list but not in that one.
	 */
	static public final byte[] SUPPORTED_CLIENT_SESSION_VERS = 
	{
		(byte)22,
		(byte)23,
		(byte)24,
		(byte)25,
		(byte)26,
		(byte)27,
		(byte)28,
		(byte)29,
		(byte)30
	};

        static public final byte[] SUPPORTED_JMSCLIENT_SESSION_VERS =
        {
                (byte)28,
		(byte)29,
		(byte)30
        };

	/**
	 * Lowest session versions for individual features, all inside the 22 to 30 range listed above.
	 * createPTPFlowControlHandler splits peers at 28 using a literal rather than one of these
	 * names.
	 */
	static public final byte EARLIEST_REMOTE_PUBSUB_VERSION = 25;
	static public final byte EARLIEST_WILDCARD_ROUTES_VERSION = 25;
	static public final byte EARLIEST_TUNNELING_FLAGS_VERSION = 25;
	static public final byte EARLIEST_TUNNELING_ACK_MODE_VERSION = 26;

	static public final byte RELEASE_5_0_2_SESSION_VERSION = 26;
	static public final byte EARLIEST_MULTITOPIC_VERSION = 28;
	static public final byte EARLIEST_NPFT_NON_DURABLE_VERSION = 28;
	static public final byte EARLIEST_ASYNC_DELIVERY_VERSION = 29;
		
	static public final byte EARLIEST_FT_VERSION_SESSION_VERS = 27;
	static public final byte EARLIEST_FSN_VERSION_SESSION_VERS = 25;
        static public final byte REVISED_FSN_VERSION_SESSION_VERS = 27;
	static public final byte EARLIEST_CONNECT_PARMS_VERSION_SESSION_VERS = 27;

	static public final byte EARLIEST_CWADS_VERSION_SESSION_VERS = 25;

	static public final byte SELECTOR_AT_BROKER_SESSION_VERS = 24;
        static public final byte EARLIEST_OPEN_QUEUERECEIVER_OPTIMIZATION_VER = 24; 
        
        //P27 flow to disk changes
        static public final byte EARLIEST_FLOW_TO_DISK_VER = 27;
        
        //P29 delivery limit feature
        static public final byte EARLIEST_DELIVERY_LIMIT_VER = 29;

	/**
	 * Formatted once at class load from a localized pattern with three arguments, the decimal
	 * strings "7", "6" and "357" built from MAJOR_VERSION, MINOR_VERSION and BUILD_NUMBER.
	 */
	static public final String RELEASE = prMessageFormat.format(prAccessor.getString("STR142"),
                        new Object[] { Short.toString(SessionConfig.MAJOR_VERSION),
                                Byte.toString(SessionConfig.MINOR_VERSION),  Integer.toString(BUILD_NUMBER)});
	// release banner and the message ids used by the client
        public static final String RELEASE_BANNER = prMessageFormat.format(prAccessor.getString("STR999"),
                new Object[] { RELEASE_NAME, Integer.toString(BUILD_NUMBER)});
	// Broker DB version
	// format:MAJ_VER MIN_VER PATCH_1.PATCH_2.PATCH_3

	static public final int ABS_BROKER_DB_VERSION = 702000; // 7.0.2
	static public final int REL_BROKER_DB_VERSION = 0; 
	static public final int ABS_BROKER_DB_VERSION_SQL = 700000;
	static public final int[] UPGRADABLE_BROKER_DB_VERSIONS = { 600001, 700000 };
	static public final int UPGRADABLE_BROKER_DB_VERSION_SQL = 600001;

	static public final String APP_NAME = prAccessor.getString("STR143");
	static public final String COPYRIGHT = prAccessor.getString("STR144");
	static public final String ISYS = "$ISYS";
	static public final String SYS = "$SYS";
        static public final String QSYS = "$QSYS";
        static public final String USERS = "USERS";
	static public final String SONICMQ_SUBJ_PREFIX = "SonicMQ.";
	/**
	 * Evaluates to "$ISYS.USERS"; the reply prefix, the directed subjects and the temporary
	 * destination prefixes all begin with this text.
	 */
	static public final String USERS_PREFIX = ISYS+ "." + USERS;
	static public final String ADMIN_PREFIX = "$ISYS.admin";
        static public final String ACCEPTOR_PREFIX = "$ISYS.acceptor";
	/**
	 * Computed once at class load over the whole string, from offset 0 to its length, using the
	 * same routine stringToClientId applies to user names and addresses.
	 */
	static public final int ISYS_SCODE = SubjectUtil.computeSCode(ISYS, 0, ISYS.length());
	static public final int USERS_SCODE = SubjectUtil.computeSCode(USERS, 0, USERS.length());
                         
	/**
	 * The appid helpers below find these markers anywhere in an appid with indexOf, not only at
	 * its start or end.
	 */
	static public final String JMS_CONNECTION_APPID_SUFFIX = "$CONNECTION$";
	static public final String JMS_SESSION_APPID_SUFFIX = "$SESSION$";
    static public final String JMS_QUEUE_RECEIVER_APPID_SUFFIX = "$QR$";
    static public final String JMS_QUEUE_BROWSER_APPID_SUFFIX = "$QB$";
	/** Appid prefix for durable subscriptions created by JMS
	    the full form is  $DURABLE$connectID$durablename */
		
	static public final String JMS_DURABLE_APPID_PREFIX = "$DURABLE$";

    /** Appid prefix for group subscriptions created by JMS */
        
    static public final String JMS_GROUPSUBSCRIPTION_APPID_PREFIX = "$GROUPSUBSCRIPTION$";
    
	/**
	 * Appid marker for non durable subscriptions created by JMS that are not
	 * shared.
	 */
	static public final String JMS_NONDURABLE_APPID_PREFIX = "$NONDURABLE$";

	static public final String JMS_TEMPORARY_QUEUE_APPID_SUFFIX = "TemporaryQueues";
	static public final String JMS_TEMPORARY_TOPIC_APPID_SUFFIX = "TemporaryTopics";
	static public final String JMS_CONNECTION_CONSUMER_APPID_SUFFIX = "$CC$";
	/**
	 * Equals JMS_DURABLE_APPID_PREFIX followed by JMS_CONNECTION_CONSUMER_APPID_SUFFIX, which is
	 * the form createDurableAppid builds for topic-level consumers and the durable parsers strip
	 * again.
	 */
	static public final String JMS_DURABLE_CC_APPID_SUFFIX = "$DURABLE$$CC$";
	/**
	 * Contains the connection-consumer marker followed by "$TS$"; isNonDurableSubscriber and
	 * isFlowToDiskSupported both accept appids that contain it.
	 */
	static public final String JMS_TOPIC_CC_APPID_SUFFIX = "$CC$$TS$";
	static public final String JMS_QUEUE_CC_APPID_SUFFIX = "$CC$$QR$";

	static public final String MF_CONNECT_ID_PREFIX = "SonicMQ/mf/";

	/**
	 * The literal text equals USERS_PREFIX plus a dot, so the result is
	 * "$ISYS.USERS.TemporaryQueues"; the topic variant below ends in "TemporaryTopics".
	 */
	static public final String JMS_TEMPORARY_QUEUE_PREFIX = "$ISYS.USERS."+JMS_TEMPORARY_QUEUE_APPID_SUFFIX;
	static public final String JMS_TEMPORARY_TOPIC_PREFIX = "$ISYS.USERS."+JMS_TEMPORARY_TOPIC_APPID_SUFFIX;
	/**
	 * Adds the "$Q." root in front, giving "$Q.$ISYS.USERS.TemporaryQueues"; QUEUE_ROOT further
	 * down holds the same "$Q." text.
	 */
	static public final String JMS_TEMPORARY_QUEUE_FULL_PREFIX = "$Q."+JMS_TEMPORARY_QUEUE_PREFIX;

	static public final String REPLY_OP = "reply";
	/**
	 * These codes are literals kept beside their operation names rather than computed like
	 * ISYS_SCODE, so renaming an operation string leaves its code unchanged.
	 */
	static public final int REPLY_SCODE = -1836570336;
	static public final String QOPCACHE_OP = "QopCache";
	static public final int QOPCACHE_SCODE = -434361444;
	static public final String SWIZZLE_OP = "Swizzle";
	static public final int SWIZZLE_SCODE = -54234532;
	/**
	 * Evaluates to "$ISYS.USERS.reply", the same text getDirectedSubjectPrefix returns for the op
	 * "reply".
	 */
	static public final String REPLY_PREFIX = USERS_PREFIX + "." + REPLY_OP; 
	static public final String RNI_DLL_FILE = "ohmsbroker";
	static public final String JNI_DLL_FILE = "ohbroker";
	static public final String NETWARE_NLM_FILE = "broker";

	/** The default root subject */
	static public final String RootSubject = "$SonicMQ-Root-Subject";
	/**
	 * Each message text from here to ERRMSG_QUEUE_NOT_FOUND is looked up once while the class
	 * initializes and then held as a constant, so a later change in the resource lookup does not
	 * reach these fields.
	 */
	static public final String CONNECT_UNKNOWN_CODE = prAccessor.getString("STR145");
	static public final String NOT_AVAILABLE = prAccessor.getString("STR146");
	static public final String ARG_IS_NULL = prAccessor.getString("STR148");
	static public final String NO_REQUEST = prAccessor.getString("STR149");
	static public final String PARAM_IS_NULL = prAccessor.getString("STR150");
	static public final String CANT_CONNECT_UNITOFWORK = prAccessor.getString("STR151");
	static public final String CANT_DISCONNECT_UNITOFWORK = prAccessor.getString("STR152");
	static public final String BAD_HOST_FORMAT = prAccessor.getString("STR153");
	static public final String CONNECT_MAX_EXCEEDED = prAccessor.getString("STR154");
	static public final String CONNECT_LOW_LEVEL_ERR = prAccessor.getString("STR155");
	static public final String CONNECT_DROPPED = prAccessor.getString("STR156");
    static public final String CONNECT_REJECTED = prAccessor.getString("CONNECT_REJECTED");
	static public final String CONNECT_EXCEPTION = prAccessor.getString("STR157");
	static public final String UNKNOWN_CODE = prAccessor.getString("STR158");
	static public final String UNKNOWN_REQ_CODE = prAccessor.getString("STR159");
	static public final String ERRMSG_TXN_ACC_VIOL = prAccessor.getString("STR160");
	static public final String ERRMSG_TXN_SEQ_ERR  = prAccessor.getString("STR161");
	static public final String REQ_TIMEOUT         = prAccessor.getString("STR162");
	static public final String ADMIN_CLIENT_DEAD   = prAccessor.getString("STR163");
	static public final String INVALID_BEG_TXN_REPLY = prAccessor.getString("STR164");
	static public final String SUB_REQ_ERROR = prAccessor.getString("STR165");
	static public final String MALFORMED_EXCEPTION  = prAccessor.getString("STR166");
	static public final String IB_CONNECT_REFUSED = prAccessor.getString("STR167");
    static public final String MSG_TOO_LARGE = prAccessor.getString("MSG_TOO_LARGE");
    static public final String MSG_BLOCKED_DUE_TO_FLOW_CONTROL = prAccessor.getString("QUEUE_DEST_BLOCKED");
	static public final String IP_ADDRESS_MAX_EXCEEDED    = prAccessor.getString("IPAddressLimitExceeded");
	static public final String ERRMSG_QUEUE_NOT_FOUND = prAccessor.getString("STR178");

	/** The <i>JMS_Accs_Lang</i> client property */
	static public final String CLIENT_LANGUAGE = "us";

	/**
	 * Name of the optional timeout property for the CONNECT
	 * response
	 */
	static public final String CONNECT_RESPONSE_TIMEOUT_ATTR = SONICMQ_SUBJ_PREFIX + "CONNECT_RESPONSE_TIMEOUT";

	/** The client disconnect timeout */
	static public final int DISCONNECT_TIMEOUT = 30;

	/**
	 * Blank final assigned exactly once in the static block below; the compiler rejects the class
	 * if any path through that block leaves it unset.
	 */
	static public final int CONNECT_RESPONSE_TIMEOUT;

    static public final int HTTP_PING_TIMEOUT;

	static {
		// The default of 20000 is kept when the property is absent, negative, not a number or
		// unreadable. For example "-5" logs a message and keeps 20000, "abc" logs and keeps 20000,
		// while "0" is accepted.
		int timeout = 20000;
		String value = null;
		try {
			value = System.getProperty(CONNECT_RESPONSE_TIMEOUT_ATTR);
			if (value != null) {
				int v = Integer.parseInt(value);
				if (v >= 0) {
					timeout = v;
				}
				else {
					logln("Invalid value for "
						  +CONNECT_RESPONSE_TIMEOUT_ATTR
						  +",must be greater than or equal to 0: "
						  +value);
				}
			}
		}
		catch(NumberFormatException e) {
			logln(CONNECT_RESPONSE_TIMEOUT_ATTR+" - Invalid optional property \""+value+"\"");
		}
	    catch (SecurityException e) {
			logln(CONNECT_RESPONSE_TIMEOUT_ATTR+"- Invalid optional property; permission denied");
        }
		CONNECT_RESPONSE_TIMEOUT = timeout;
        // Read after the connect timeout; it falls back to 30 when the property is missing, not a
        // number or unreadable.
        HTTP_PING_TIMEOUT = getIntProperty("SonicMQ.HTTP_PING_TIMEOUT", 30);
	}

	static public final String HTTP_SERVER_IDLE_TIMEOUT_ATTR = "HTTP_CLIENT_IDLE_TIMEOUT";
	static public final String HTTP_SERVER_CLIENT_READ_TIMEOUT_ATTR = "HTTP_CLIENT_READ_TIMEOUT";

	static public final int HTTP_REQUEST_SIZE = 4096; 

	/**
	 * Transaction status codes 0 through 15, each a distinct value; only 0 means success.
	 */
	static public final short TXN_SUCCESS 	 = 0;
	static public final short TXN_PARAM_ERR 	 = 1;
	static public final short TXN_NOT_FOUND 	 = 2;
	static public final short TXN_SEQ_ERR 	 = 3;
	static public final short TXN_ABORT 		 = 4;
	static public final short TXN_REQDATA_ERR 	 = 5;
	static public final short TXN_ACC_VIOL 	 = 6;
    static public final short TXN_INDEX_ALREADY_EXISTS = 7;
    static public final short TXN_DATABASE_EXCEPTION = 8;
    static public final short TXN_INVALID_DATA = 9;
    static public final short TXN_INDICES_NOT_SUPPORTED = 10;
    static public final short TXN_XA_DUPLICATE_XID = 11;
    static public final short TXN_XA_NO_XID = 12;
    static public final short TXN_INDEX_ACTIVE = 13;
    static public final short TXN_INDEX_COMPLETE = 14;
    static public final short TXN_RECORD_NOT_FOUND = 15;

	static public final String IN_DOUBT_TXN_SUBJ = "$SYS.TRANSACTION.IN-DOUBT";
	static public final String TXN_IDLE_TIMEOUT_SUBJ = "$SYS.TRANSACTION.IDLE_TIMEOUT";

	static public final int IN_DOUBT_TXT_SUBJ_QOP = 0; // default

	// set by sessionLoadConfig()
	static public char defaultDOT;
	/**
	 * Like defaultDOT, these hold the char zero value until sessionLoadConfig assigns '*' and '#'.
	 */
	static public char defaultSINGLELEVEL;
	static public char defaultMULTILEVEL;

	/** generic exit code in case of an error */
	public static final int ERROR_EXIT_CODE = 1;
	public static final int OUTPUT_BUFFER_SIZE = 250000;
	public static final int MIN_BUFFER_SIZE_PER_USER_PRIORITY = 5000;
	public static final int PRIORITY_OUTPUT_BUFFER_SIZE = 50000;
	public static final int INPUT_QUEUE_SIZE = 1000000;
	public static final int PRIORITY_INPUT_QUEUE_SIZE = 100000;
	public static int FLOW_CONTROL_RESTART_THRESHOLD = 1000;


	/**
	 * Private with no setter, so it is only read through getKeyBits and stays 56 in the code
	 * shown.
	 */
	private static int keyBits = 56;

	public static final int DEFAULT_CLIENT_SUBJECT_CACHE = 8;
	public static final int MAX_CLIENT_SUBJECT_CACHE = 500;


	/**
	 * Class name for the resource that has the implementation
	 * of the <i>ILogin</i> SPI, a null value switches it off.
	 */
	static public String LOGIN_SPI_CLASS_NAME = getProperty("SonicMQ.LOGIN_SPI", null);

	/**
	 * Falls back to the built-in class name when the KEY_STORE_CLASS property is absent or reading
	 * it is denied.
	 */
	static public String KEY_STORE_CLASS = getProperty("KEY_STORE_CLASS", "progress.message.net.ssl.jsafe.jsafeKeyStore");

	/**
	 * The TemporaryTopic & TemporaryQueues appid will have
	 * a random string appended to it so a setName() call on the
	 * connection can be made before calling createTemporaryX()
	 */
	public static String REQUEST_TMP_APPID = "$RQSTTMPAPPID$";

	/**
	 * The appid assigned for TemporaryTopic & TemporaryQueues before
	 * a setName() call on the connection
	 */
	static public String TMP_APPID_PREFIX = "$TMPAPPID$";

	/**
	 * Name of the optional TCP NO_DELAY property that can be set to
	 * 'true' or 'false' to turn OFF/ON the sending of data as soon
	 * as possible.
	 */
	static public final String SOCKET_TCP_NO_DELAY_ATTR = "TCP_NODELAY";
	
	/**
	 * True unless the property is present and is not "true" in any letter case; getBooleanProperty
	 * treats every other text, such as "yes" or "1", as false.
	 */
	public static final boolean TCP_NODELAY = getBooleanProperty("SonicMQ.TCP_NODELAY", true);

    /**
     * Non-final and true by default, so the NIO path is off unless the property is set to "false";
     * other code may also reassign it after loading.
     */
    public static boolean DISABLE_NIO = getBooleanProperty("SonicMQ.DISABLE_NIO", true);

	static public final String TUNNELING_PROXY_PROTOCOL_ATTR = "TUNNELING_PROXY_PROTOCOL";
	static public final String TUNNELING_PROXY_HOST_ATTR = "TUNNELING_PROXY_HOST";
	static public final String TUNNELING_PROXY_PORT_ATTR = "TUNNELING_PROXY_PORT";
	static public final String PROXY_USER_NAME_ATTR = "PROXY_USER_NAME";
	static public final String PROXY_PASSWORD_ATTR = "PROXY_PASSWORD";
	/** The default Tunneling Proxy HOST */
	static public String TUNNELING_PROXY_HOST = null;
	/** The default Tunneling Proxy Port */
	static public int TUNNELING_PROXY_PORT = -1;
	/** The default Tunneling Proxy Username */
	static public String TUNNELING_PROXY_USERNAME = null;
	/** The default Tunneling Proxy Password */
	static public String TUNNELING_PROXY_PASSWORD = null;

    // Attributes for tcp Proxy

	static public String TCP_TUNNELING_PROXY_HOST = null;
	static public int TCP_TUNNELING_PROXY_PORT = -1;
	static public String TCP_TUNNELING_PROXY_USERNAME = null;
	static public String TCP_TUNNELING_PROXY_PASSWORD = null;


	static public String SSL_TUNNELING_PROXY_HOST = null;
	static public int SSL_TUNNELING_PROXY_PORT = -1;
	static public String SSL_TUNNELING_PROXY_USERNAME = null;
	static public String SSL_TUNNELING_PROXY_PASSWORD = null;



	static public String HTTP_PROXY_HOST = null;
	static public int HTTP_PROXY_PORT = -1;
	static public String HTTP_PROXY_USERNAME = null;
	static public String HTTP_PROXY_PASSWORD = null;


	static public String HTTPS_TUNNELING_PROXY_HOST = null;
	static public int HTTPS_TUNNELING_PROXY_PORT = -1;
	static public String HTTPS_TUNNELING_PROXY_USERNAME = null;
	static public String HTTPS_TUNNELING_PROXY_PASSWORD = null;


	// evs io switches
	public static final boolean USE_EVS_IO =getBooleanProperty("USE_EVS_IO", false);
	/**
	 * These switches read property names without the dotted prefix most other tunables use; a
	 * missing property yields the default shown in each call.
	 */
	public static final boolean USE_EVS_HTTP =getBooleanProperty("USE_EVS_HTTP", true) ;
	public static final boolean USE_EVS_BLOCKING = getBooleanProperty("USE_EVS_BLOCKING", true) ;
	public static final boolean USE_EVS_BLOCKING_HTTP_CLIENT = getBooleanProperty("USE_EVS_BLOCKING_HTTP_CLIENT", false) ; 

    // Name of property to allow use of old http broker server threads
    public static final String USE_LEGACY_HTTP_SERVER_ATTR = "USE_LEGACY_HTTP_SERVER";


	public static final int SENDER_CAPTURE_BUFFER_SIZE = getIntProperty("SonicMQ.SENDER_CAPTURE_BUFFER_SIZE", 256*1024); 
	public static final int LISTENER_CAPTURE_BUFFER_SIZE = getIntProperty("SonicMQ.LISTENER_CAPTURE_BUFFER_SIZE", 8*1024); 
	public static final boolean DIAG_MGRAM_HISTORY = getBooleanProperty("SonicMQ.DIAG_MGRAM_HISTORY", false); // controls whether to save all diags mgrams

	public static final int IO_SECURITY_BUFFER_SIZE = getIntProperty("SonicMQ.IO_SECURITY_BUFFER_SIZE", 50*1024); 



	/**
	 * These constants are only attribute names; the sizes below read differently named dotted
	 * system properties passed directly to getIntProperty.
	 */
	public static final String MAX_SEND_IO_BUFFER_SIZE_ATTR = "MAX_SEND_IO_BUFFER_SIZE";
	public static final String MIN_SEND_IO_BUFFER_SIZE_ATTR = "MIN_SEND_IO_BUFFER_SIZE";
	public static final String INITIAL_SEND_IO_BUFFER_SIZE_ATTR = "INITIAL_SEND_IO_BUFFER_SIZE";

	public static final String MAX_RCV_IO_BUFFER_SIZE_ATTR = "MAX_RCV_IO_BUFFER_SIZE";
	public static final String MIN_RCV_IO_BUFFER_SIZE_ATTR = "MIN_RCV_IO_BUFFER_SIZE";
	public static final String INITIAL_RCV_IO_BUFFER_SIZE_ATTR = "INITIAL_RCV_IO_BUFFER_SIZE";

	public static final String HTTP_MAX_SEND_IO_BUFFER_SIZE_ATTR = "HTTP_MAX_SEND_IO_BUFFER_SIZE";
	public static final String HTTP_MIN_SEND_IO_BUFFER_SIZE_ATTR = "HTTP_MIN_SEND_IO_BUFFER_SIZE";
	public static final String HTTP_INITIAL_SEND_IO_BUFFER_SIZE_ATTR = "HTTP_INITIAL_SEND_IO_BUFFER_SIZE";

	public static final String HTTP_MAX_RCV_IO_BUFFER_SIZE_ATTR = "HTTP_MAX_RCV_IO_BUFFER_SIZE";
	public static final String HTTP_MIN_RCV_IO_BUFFER_SIZE_ATTR = "HTTP_MIN_RCV_IO_BUFFER_SIZE";
	public static final String HTTP_INITIAL_RCV_IO_BUFFER_SIZE_ATTR = "HTTP_INITIAL_RCV_IO_BUFFER_SIZE";

	public static final String SOCKET_MAX_SEND_BUFFER_SIZE_ATTR = "SOCKET_MAX_SEND_BUFFER_SIZE";
	public static final String SOCKET_MIN_SEND_BUFFER_SIZE_ATTR = "SOCKET_MIN_SEND_BUFFER_SIZE";
	public static final String SOCKET_INITIAL_SEND_BUFFER_SIZE_ATTR = "SOCKET_INITIAL_SEND_BUFFER_SIZE";

	public static final String SOCKET_MAX_RCV_BUFFER_SIZE_ATTR = "SOCKET_MAX_RCV_BUFFER_SIZE";
	public static final String SOCKET_MIN_RCV_BUFFER_SIZE_ATTR = "SOCKET_MIN_RCV_BUFFER_SIZE";
	public static final String SOCKET_INITIAL_RCV_BUFFER_SIZE_ATTR = "SOCKET_INITIAL_RCV_BUFFER_SIZE";



	// CAUTION NOTE: 
	// Each one of these default sizes may get allocated many times
	// per stream or socket. Setting these default sizes too high will
	// quickly use up too much memory when many streams or connections are
	// open, so large buffers should be used with judgement and care.


	static public final int MAX_SEND_IO_BUFFER_SIZE  = getIntProperty("SonicMQ.MAX_SEND_IO_BUFFER_SIZE", 8*1024); 
	/**
	 * MIN is capped at MAX. With the default MAX of 8192, a MIN property of 16384 gives 8192, and
	 * without a MIN property MIN equals MAX.
	 */
	static public final int MIN_SEND_IO_BUFFER_SIZE  = Math.min(getIntProperty("SonicMQ.MIN_SEND_IO_BUFFER_SIZE",MAX_SEND_IO_BUFFER_SIZE),MAX_SEND_IO_BUFFER_SIZE) ;
	/**
	 * INITIAL is only raised to MIN, never lowered to MAX: an INITIAL property of 1024 with MIN
	 * 8192 gives 8192, while 65536 stays 65536.
	 */
	static public final int INITIAL_SEND_IO_BUFFER_SIZE  = Math.max(getIntProperty("SonicMQ.INITIAL_SEND_IO_BUFFER_SIZE",MIN_SEND_IO_BUFFER_SIZE),MIN_SEND_IO_BUFFER_SIZE) ; 


	/**
	 * Receive sizes follow the same MAX, then MIN capped at MAX, then INITIAL at least MIN order;
	 * each line depends on the one above it, so their order must not change.
	 */
	static public final int MAX_RCV_IO_BUFFER_SIZE = getIntProperty("SonicMQ.MAX_RCV_IO_BUFFER_SIZE", 8*1024) ; 
	static public final int MIN_RCV_IO_BUFFER_SIZE  = Math.min(getIntProperty("SonicMQ.MIN_RCV_IO_BUFFER_SIZE",MAX_RCV_IO_BUFFER_SIZE),MAX_RCV_IO_BUFFER_SIZE) ;
	static public final int INITIAL_RCV_IO_BUFFER_SIZE  = Math.max(getIntProperty("SonicMQ.INITIAL_RCV_IO_BUFFER_SIZE",MIN_RCV_IO_BUFFER_SIZE),MIN_RCV_IO_BUFFER_SIZE) ; 

	/**
	 * HTTP send buffers default to 128 * 1024 = 131072 bytes, sixteen times the plain send default
	 * of 8192.
	 */
	static public final int HTTP_MAX_SEND_IO_BUFFER_SIZE = getIntProperty("SonicMQ.HTTP_MAX_SEND_IO_BUFFER_SIZE", 128*1024) ; // 128K for big msgs
	static public final int HTTP_MIN_SEND_IO_BUFFER_SIZE = Math.min(getIntProperty("SonicMQ.HTTP_MIN_SEND_IO_BUFFER_SIZE", HTTP_MAX_SEND_IO_BUFFER_SIZE),HTTP_MAX_SEND_IO_BUFFER_SIZE) ; 
	static public final int HTTP_INITIAL_SEND_IO_BUFFER_SIZE  = Math.max(getIntProperty("SonicMQ.HTTP_INITIAL_SEND_IO_BUFFER_SIZE", HTTP_MIN_SEND_IO_BUFFER_SIZE),HTTP_MIN_SEND_IO_BUFFER_SIZE) ;

	static public final int HTTP_MAX_RCV_IO_BUFFER_SIZE = getIntProperty("SonicMQ.HTTP_MAX_RCV_IO_BUFFER_SIZE", 64*1024) ; 
	static public final int HTTP_MIN_RCV_IO_BUFFER_SIZE  = Math.min(getIntProperty("SonicMQ.HTTP_MIN_RCV_IO_BUFFER_SIZE", HTTP_MAX_RCV_IO_BUFFER_SIZE),HTTP_MAX_RCV_IO_BUFFER_SIZE) ; 
	static public final int HTTP_INITIAL_RCV_IO_BUFFER_SIZE  = Math.max(getIntProperty("SonicMQ.HTTP_INITIAL_RCV_IO_BUFFER_SIZE", HTTP_MIN_RCV_IO_BUFFER_SIZE), HTTP_MIN_RCV_IO_BUFFER_SIZE) ; 

	/**
	 * The socket maximums read property names in the TCP_ family, not the SOCKET_ names held in
	 * the _ATTR constants above.
	 */
	static public final int SOCKET_MAX_SEND_BUFFER_SIZE = getIntProperty("SonicMQ.TCP_SEND_BUFFER_SIZE", 32*1024) ; 
	static public final int SOCKET_MIN_SEND_BUFFER_SIZE = Math.min(getIntProperty("SonicMQ.TCP_MIN_SEND_BUFFER_SIZE", SOCKET_MAX_SEND_BUFFER_SIZE),SOCKET_MAX_SEND_BUFFER_SIZE) ; 
	/**
	 * Non-final, unlike the MAX and MIN above it, so other code may reassign it after loading
	 * without any re-clamping against MIN.
	 */
	static public int SOCKET_INITIAL_SEND_BUFFER_SIZE  = Math.max(getIntProperty("SonicMQ.TCP_INITIAL_SEND_BUFFER_SIZE", SOCKET_MIN_SEND_BUFFER_SIZE), SOCKET_MIN_SEND_BUFFER_SIZE) ; 

	static public int SOCKET_MAX_RCV_BUFFER_SIZE = getIntProperty("SonicMQ.TCP_RECEIVE_BUFFER_SIZE", 32*1024) ; 
	static public int SOCKET_MIN_RCV_BUFFER_SIZE = Math.min(getIntProperty("SonicMQ.TCP_MIN_RCV_BUFFER_SIZE", SOCKET_MAX_RCV_BUFFER_SIZE), SOCKET_MAX_RCV_BUFFER_SIZE) ; 
	static public int SOCKET_INITIAL_RCV_BUFFER_SIZE  = Math.max(getIntProperty("SonicMQ.TCP_INITIAL_RCV_BUFFER_SIZE" , SOCKET_MIN_RCV_BUFFER_SIZE),SOCKET_MIN_RCV_BUFFER_SIZE) ; 

	static public final int HTTP_SOCKET_MAX_SEND_BUFFER_SIZE = getIntProperty("SonicMQ.HTTP_SOCKET_SEND_BUFFER_SIZE", 64*1024) ; 
	static public final int HTTP_SOCKET_MIN_SEND_BUFFER_SIZE  = Math.min(getIntProperty("SonicMQ.HTTP_SOCKET_MIN_SEND_BUFFER_SIZE", HTTP_SOCKET_MAX_SEND_BUFFER_SIZE),HTTP_SOCKET_MAX_SEND_BUFFER_SIZE) ; 
	static public int HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE  = Math.max(getIntProperty("SonicMQ.HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE", HTTP_SOCKET_MIN_SEND_BUFFER_SIZE), HTTP_SOCKET_MIN_SEND_BUFFER_SIZE) ; 

	static public int HTTP_SOCKET_MAX_RCV_BUFFER_SIZE = getIntProperty("SonicMQ.HTTP_SOCKET_RECEIVE_BUFFER_SIZE", 64*1024) ; 
	static public int HTTP_SOCKET_MIN_RCV_BUFFER_SIZE = Math.min(getIntProperty("SonicMQ.HTTP_SOCKET_MIN_RCV_BUFFER_SIZE", HTTP_SOCKET_MAX_RCV_BUFFER_SIZE), HTTP_SOCKET_MAX_RCV_BUFFER_SIZE) ; 
	static public int HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE  = Math.max(getIntProperty("SonicMQ.HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE" , HTTP_SOCKET_MIN_RCV_BUFFER_SIZE),HTTP_SOCKET_MIN_RCV_BUFFER_SIZE) ; 

	// make these propertise settable using system props
	static public final int HTTP_CONNECT_TIMEOUT = getIntProperty("SonicMQ.HTTP_CONNECT_TIMEOUT", 2*60*1000) ; // i.e millisecs
	static public final int HTTP_CLOSE_TIMEOUT = getIntProperty("SonicMQ.HTTP_CLOSE_TIMEOUT", 2*60*1000) ;

	static
	{
		// Runs once during class load, after USE_EVS_IO has been read, printing a notice and a
		// blank line to standard output.
		if (USE_EVS_IO)
		{
			System.out.println("Evs IO Enabled");
			System.out.println("");

		}
	}


	// Getting tunneling attributes using new definitions 
	static
	{

		// For Tunneling Proxy Host

		String temp = getProperty("TUNNELING_PROXY_HOST", "" ).trim() ;

		// A host counts as set only after trimming, so a value of spaces becomes empty and takes
		// the else branch.
		if ( temp.length() > 0 )
		{
			SessionConfig.TUNNELING_PROXY_HOST = temp;

			// The port property name comes from TUNNELING_PROXY_PORT_ATTR; a missing or
			// non-numeric value yields -1.
			SessionConfig.TUNNELING_PROXY_PORT  = getIntProperty( SessionConfig.TUNNELING_PROXY_PORT_ATTR , -1 ) ;

			// A negative port clears the host but leaves the port at its bad value and still reads
			// the credentials, so users of these fields must test the host for null rather than
			// the port.
			if ( SessionConfig.TUNNELING_PROXY_PORT < 0 ) 
			{
				logln("TUNNELING_PROXY_PORT - Invalid optional property \""+SessionConfig.TUNNELING_PROXY_PORT+"\"");
				SessionConfig.TUNNELING_PROXY_HOST = null ; // if host is invalid making null
			}


			// The generic proxy reads the same credential property names as the HTTPS branch
			// below.
			SessionConfig.TUNNELING_PROXY_USERNAME = getProperty("sonic.https.proxyUsername" , null);
			SessionConfig.TUNNELING_PROXY_PASSWORD  = getProperty("sonic.https.proxyPassword" , null);
		}
		else
		{
			SessionConfig.TUNNELING_PROXY_HOST = null;
		}


		// Each protocol-specific host, when present, replaces the generic settings for that
		// protocol only; when absent, TCP, SSL and HTTPS copy all four generic values, including a
		// null host.
		temp = getProperty("tcp.proxyHost", "").trim();

		if ( temp.length() > 0 ) 
		{
			TCP_TUNNELING_PROXY_HOST = temp;

			TCP_TUNNELING_PROXY_PORT  = getIntProperty("tcp.proxyPort" , -1 ) ;

			if ( TCP_TUNNELING_PROXY_PORT < 0 )
			{
				logln("tcp.proxyPort - Invalid optional property \""+TCP_TUNNELING_PROXY_PORT+"\"");
				SessionConfig.TCP_TUNNELING_PROXY_HOST = null ; // if host is invalid making null 
			}


			TCP_TUNNELING_PROXY_USERNAME = getProperty("sonic.tcp.proxyUsername" , null);
			TCP_TUNNELING_PROXY_PASSWORD  = getProperty("sonic.tcp.proxyPassword" , null);

		}
		else
		{

			// This fallback copies already-validated generic values, so an invalid generic port
			// arrives here as a null host together with the negative port.
			TCP_TUNNELING_PROXY_HOST = SessionConfig.TUNNELING_PROXY_HOST;
			TCP_TUNNELING_PROXY_PORT  = SessionConfig.TUNNELING_PROXY_PORT ; 

			TCP_TUNNELING_PROXY_USERNAME = SessionConfig.TUNNELING_PROXY_USERNAME;
			TCP_TUNNELING_PROXY_PASSWORD  = SessionConfig.TUNNELING_PROXY_PASSWORD;




		}



		temp = getProperty("ssl.proxyHost" , "").trim() ;

		if ( temp.length() > 0 )
		{

			SSL_TUNNELING_PROXY_HOST = temp;

			SSL_TUNNELING_PROXY_PORT  = getIntProperty("ssl.proxyPort" , -1 ) ;

			if ( SSL_TUNNELING_PROXY_PORT < 0 )
			{
				logln("ssl.proxyPort - Invalid optional property \""+SSL_TUNNELING_PROXY_PORT+"\"");
				SSL_TUNNELING_PROXY_HOST = null ; // if host is invalid making null
			}

			SSL_TUNNELING_PROXY_USERNAME = getProperty("sonic.ssl.proxyUsername" , null);
			SSL_TUNNELING_PROXY_PASSWORD  = getProperty("sonic.ssl.proxyPassword" , null);

		}
		else
		{

			SSL_TUNNELING_PROXY_HOST = SessionConfig.TUNNELING_PROXY_HOST;
			SSL_TUNNELING_PROXY_PORT  = SessionConfig.TUNNELING_PROXY_PORT ; 

			SSL_TUNNELING_PROXY_USERNAME = SessionConfig.TUNNELING_PROXY_USERNAME;
			SSL_TUNNELING_PROXY_PASSWORD  = SessionConfig.TUNNELING_PROXY_PASSWORD;




		}





		// Unlike the TCP, SSL and HTTPS branches, HTTP has no fallback: without http.proxyHost the
		// host is null, the port stays -1 and the credentials stay null.
		temp = getProperty("http.proxyHost", "").trim() ;

		if ( temp.length() > 0 )
		{
			HTTP_PROXY_HOST = temp;

			HTTP_PROXY_PORT  = getIntProperty("http.proxyPort" , -1 ) ;

			if ( HTTP_PROXY_PORT < 0 )
			{
				logln("http.proxyPort - Invalid optional property \""+HTTP_PROXY_PORT+"\"");
				SessionConfig.HTTP_PROXY_HOST = null ; // if host is invalid making null
			}

			HTTP_PROXY_USERNAME = getProperty("sonic.http.proxyUsername" , null);
			HTTP_PROXY_PASSWORD  = getProperty("sonic.http.proxyPassword" , null);

		}
		else
		{
			HTTP_PROXY_HOST = null ; 
		}



		temp = getProperty("https.proxyHost", "").trim() ;

		if ( temp.length() > 0 )
		{
			HTTPS_TUNNELING_PROXY_HOST = temp;

			HTTPS_TUNNELING_PROXY_PORT  = getIntProperty("https.proxyPort" , -1 ) ;

			if ( HTTPS_TUNNELING_PROXY_PORT < 0 )
			{
				logln("https.proxyPort - Invalid optional property \""+HTTPS_TUNNELING_PROXY_PORT+"\"");
				HTTPS_TUNNELING_PROXY_HOST = null ; // if host is invalid making null
			}

			HTTPS_TUNNELING_PROXY_USERNAME = getProperty("sonic.https.proxyUsername" , null);
			HTTPS_TUNNELING_PROXY_PASSWORD  = getProperty("sonic.https.proxyPassword" , null);

		}
		else
		{

			HTTPS_TUNNELING_PROXY_HOST = SessionConfig.TUNNELING_PROXY_HOST;
			HTTPS_TUNNELING_PROXY_PORT  = SessionConfig.TUNNELING_PROXY_PORT ; 

			HTTPS_TUNNELING_PROXY_USERNAME = SessionConfig.TUNNELING_PROXY_USERNAME;
			HTTPS_TUNNELING_PROXY_PASSWORD  = SessionConfig.TUNNELING_PROXY_PASSWORD;




		}




	}


	/**
	 * Read as an int and widened to long; the default is 5.
	 */
	static public long CLIENT_SEND_DELAY = getIntProperty("SonicMQ.CLIENT_SEND_DELAY", 5);
    static public boolean FT_SYNC_PING = getBooleanProperty("SonicMQ.FT_SYNC_PING", false);

	// The default MAXimum MeSsaGe SiZe on the Broker is 10 MB.
	//  (Just in case the client does not set the system property)
	static public int MAX_MSG_SIZE_BROKER_DEFAULT = 10;

	// The default MAXimum MeSsaGe SiZe is Unlimited (-1 means
	// "no enforcement" - Unlimited)
	static public int MAX_MSG_SIZE = -1;

	/**
	 * a unit is in millisecond.
	 */
	static public int DEFAULT_CHANNEL_TIMEOUT = 60000;
	static public int DEFAULT_RETRY_INTERVAL = 10000;
	static public int DEFAULT_RETRY_COUNT = 10;
	static public int DEFAULT_WINDOW_SIZE = 10;
	static public int DEFAULT_FRAGMENT_SIZE = 1024;

	//
	// Default log levels
	//
        public static final Integer UNKNOWN = new Integer(0);
        public static final Integer SEVERE = new Integer(1);
        public static final Integer WARNING = new Integer(2);
        public static final Integer INFO = new Integer(3);
        public static final Integer CONFIG = new Integer(4);
        public static final Integer FINE = new Integer(5);
        public static final Integer FINER = new Integer(6);
        public static final Integer FINEST = new Integer(7);
        /**
         * Has the same value as FINEST, so the two cannot be told apart by value.
         */
        public static final Integer TRACE = new Integer(7);

	// System property used to set broker level diagnostic logging in the client.
	public static final String PROPERTY_DIAGNOSTIC_LEVEL = "messaging.diagnosticLevel";
	public static final int DEFAULT_DIAGNOSTIC_LEVEL = 0;

	// System property used to set the 'Debug' log with thread name
        public static final String PROPERTY_DEBUG_THREAD_NAME = "messaging.debugThreadName";

        public static boolean LOG_CONNECTION_DIAGNOSTICS = false;

	static
	{
		// Falls back to 0 when the property is absent, not a number or unreadable.
		int diagnosticLevel= getIntProperty(PROPERTY_DIAGNOSTIC_LEVEL, SessionConfig.DEFAULT_DIAGNOSTIC_LEVEL);

		// Set diag level here initially based on system property.
		DebugState.setDiagnosticLevel(diagnosticLevel);            

                // Bit 0 of the level turns on connection diagnostics: level 3 gives 3 & 1 = 1,
                // true; level 2 gives 2 & 1 = 0, false.
                LOG_CONNECTION_DIAGNOSTICS = (((diagnosticLevel & (1)) > 0) ? true:false);


		// The debug name and callback properties are parsed only when this check passes during
		// class initialization; the thread-name option below is set either way.
		if (IN_BROKER == false)
		{
			// DEBUG_NAME could represent a number of variables that are to be logged
			DEBUG_NAME = getProperty("SonicMQ.DEBUG_NAME", null);
			DebugState.parse(DEBUG_NAME);

			// DEBUG_CALLBACK could represent a number of variables that are to be
			// sent to listeners
			DEBUG_CALLBACK = getProperty("SonicMQ.DEBUG_CALLBACK", null);
			DebugState.parseCallbacks(DEBUG_CALLBACK);

			// DEBUG_FILTERS could represent a number of filters translated into
			// a list of objects to apply to all creratedMessages.
			DEBUG_FILTERS = getProperty("SonicMQ.DEBUG_FILTERS", null);
		}

		// Set the debug thread name option
		DebugState.setDebugThreadName(getBooleanProperty(PROPERTY_DEBUG_THREAD_NAME, false));

	}

	public static final long DEFAULT_FT_PING_INTERVAL = 30L;

	// Levels of a directed subject
	public static final int DIRECTED_SUBJ_NUM_LEVELS = 7;
	public static final int DIRECTED_ADDR_LENGTH = 30;
	/**
	 * Levels count from 0 in the form getDirectedSubject builds: "$ISYS"=0, "USERS"=1, op=2,
	 * uid=3, appid=4, collective=5, broker=6, seven levels in all.
	 */
	public static final int DIRECTED_SUBJ_UID_LEVEL = 3;
	public static final int DIRECTED_SUBJ_APPID_LEVEL = 4;
	public static final int DIRECTED_SUBJ_COLLECTIVE_LEVEL = 5;
	public static final int DIRECTED_SUBJ_BROKER_LEVEL = 6;
	public static final int DIRECTED_SUBJ_OP_LEVEL = 2;
	/**
	 * In "$ISYS.admin.<uid>.<appid>" the uid sits at level 2 and the appid at level 3, counting
	 * "$ISYS" as 0.
	 */
	public static final int ADMIN_PREFIX_UID_LEVEL = 2;
	public static final int ADMIN_PREFIX_APPID_LEVEL = 3;

	static public String ACL_RESOURCE_TOPIC = "topic";
	static public String ACL_RESOURCE_QUEUE = "queue";
	static public String ACL_RESOURCE_NODE = "node";
	static public String ACL_RESOURCE_URL = "URL";

	/**
	 * Each root ends with a dot so a name can be appended directly; for example QUEUE_ROOT + "q1"
	 * is "$Q.q1".
	 */
	static public String ROUTING_ROOT = "$RNN.";
	static public String HTTP_ROOT = "$HTTP.";
	static public String HTTPS_ROOT = "$HTTPS.";
	static public String TOPIC_ROOT = "$T.";
	static public String QUEUE_ROOT = "$Q.";
	static public String SONIC_HTTP = "sonic.http";

	public static final int LG_NODE_TYPE_DEFAULT = -1;
	public static final int LG_NODE_TYPE_JMS = 1;

        /**
         * True when any of the five markers appears anywhere in the appid; "$DURABLE$c1$s" gives
         * true and "c1$QR$" gives false. A null appid throws NullPointerException from indexOf.
         */
        public static boolean isFlowToDiskSupported(String appid)
        {
            if (appid.indexOf(JMS_NONDURABLE_APPID_PREFIX) > -1 ||
                appid.indexOf(JMS_DURABLE_APPID_PREFIX) > -1     ||
                appid.indexOf(JMS_DURABLE_CC_APPID_SUFFIX) > -1  ||
                appid.indexOf(JMS_TOPIC_CC_APPID_SUFFIX) > -1    ||
                appid.indexOf(JMS_GROUPSUBSCRIPTION_APPID_PREFIX) > -1)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        
        /**
         * Matches either the non-durable marker or the topic connection-consumer marker; a durable
         * appid such as "$DURABLE$c1$s" gives false.
         */
        public static boolean isNonDurableSubscriber(String appid)
        {
            if((appid.indexOf(JMS_NONDURABLE_APPID_PREFIX) > -1) 
                    ||
                    (appid.indexOf(JMS_TOPIC_CC_APPID_SUFFIX) > -1)) 
            {
                return true;
            } 
            else 
            {
                return false;
            }
        }
        
        /**
         * Matches the group-subscription marker anywhere in the appid; a null appid throws
         * NullPointerException.
         */
        public static boolean isGroupSubscriptionAppid(String appid)
        {
            if(appid.indexOf(JMS_GROUPSUBSCRIPTION_APPID_PREFIX) > -1) 
                return true;
            else
                return false;
        }
        
	/**
	 * Returns the log PrintStream
	 */
	public static PrintStream getLog()
	{
		// Every console path in this class, including the fallbacks of logMessage, goes through
		// this method, so changing it redirects all of that output.
		return System.out;
	}

	/**
	 * Log a message.
	 */
	public static void log(String message)
	{
		// Unlike logln, this prints without a line break and flushes explicitly so partial lines
		// appear at once.
		getLog().print(message);
		getLog().flush();
	}

	/**
	 * Log a message with a line break.
	 */
	public static void logln(String message)
	{
		getLog().println(message);
	}

	/**
	 * Returns the ID combining the scode of the user name (high 32 bits)
	 * with the scode of the supplied host IP address (low 32 bits)
	 * @param userName the name of the user connecting
	 */
	public static final long stringToClientId(String ip, String userName)
	{
		// The user name's code fills the high 32 bits; the address code is masked with 0xffffffffL
		// because a negative int would otherwise sign-extend to long and overwrite the high half
		// with ones. Note the address comes first in the parameter list.
		return ((long)SubjectUtil.computeSCode(userName, 0,
											   userName.length()) << 32) |
               ((long)SubjectUtil.computeSCode(ip, 0,
											   ip.length()) & 0xffffffffL);
	}

	/**
	 * The method object is cached only by the two-argument logMessage; the class object is shared
	 * with all getLevel methods.
	 */
	static private Method           s_loggerMethod;
	static private Class            s_loggerClass;
	/**
	 * Each level is resolved once on first request and then reused for the rest of the process.
	 */
	static private Integer          s_levelUnknown,
									s_levelSevere,
									s_levelWarning,
									s_levelInfo,
									s_levelConfig,
									s_levelFine,
									s_levelFiner,
									s_levelFinest;

	public static final void logMessage(
										String  entry,
										Integer level)
	{
		// A null entry or level is dropped silently rather than logged.
		if (null == entry || null == level) return;

		if (IN_BROKER)
		{
			try
			{
				if (null == s_loggerClass)
					s_loggerClass = Class.forName("com.bradetec.mq.components.BrokerComponent");

				if (null == s_loggerMethod)
				{
					// The lookup signature is (String, Integer); the class objects come from the
					// shared cache fields, which are filled on first use.
					Class[] paramClasses =
							{
								(stringClass == null) ?
								(stringClass = classForName("java.lang.String")) : stringClass,
								(integerClass == null) ?
								(integerClass = classForName("java.lang.Integer")) : integerClass
							};
					s_loggerMethod = s_loggerClass.getMethod("logMessage", paramClasses);
				}
				Object[] params = { entry, level };
				// If the class is missing, the method is missing, access is refused or the call
				// itself throws, the entry is printed to the console instead.
				s_loggerMethod.invoke(s_loggerClass, params);
			}
			catch (java.lang.ClassNotFoundException cnfe)          {logln(entry);}
			catch (java.lang.NoSuchMethodException nsme)           {logln(entry);}
			catch (java.lang.IllegalAccessException ilae)           {logln(entry);}
			catch (java.lang.reflect.InvocationTargetException itex){logln(entry);}
		}
		else
			logln(entry);
	}

	public static final void logMessage(
										String  entry,
										Throwable tb,
										Integer level)
	{
		// All three arguments must be non-null, otherwise nothing is logged.
		if (null == entry || null == tb || null == level) return;

		if (IN_BROKER)
		{
			try
			{
				// Unlike the two-argument form, the class and method are looked up on every call
				// and never cached.
				Class cmpcls = Class.forName("com.bradetec.mq.components.BrokerComponent");
				Class[] paramClasses =
						{
							(stringClass == null) ?
							(stringClass = classForName("java.lang.String"))
							: stringClass,
							(throwableClass == null) ?
							(throwableClass = classForName("java.lang.Throwable"))
							: throwableClass,
							(integerClass == null) ?
							(integerClass = classForName("java.lang.Integer")) : integerClass
						};
				Method m = cmpcls.getMethod("logMessage",
											paramClasses);
				Object[] params = { entry, tb, level };
				// If the broker class is missing only the entry text is printed; the other three
				// failures also print the stack trace.
				m.invoke(cmpcls, params);
			}
			catch (java.lang.ClassNotFoundException cnfe) {logln(entry);}
			catch (java.lang.NoSuchMethodException nsme)  {logln(entry); tb.printStackTrace();}
			catch (java.lang.IllegalAccessException ilae)           {logln(entry); tb.printStackTrace();}
			catch (java.lang.reflect.InvocationTargetException itex){logln(entry); tb.printStackTrace();}
		}
		else
		{
			logln(entry);
			tb.printStackTrace();
		}
	}

	public static final void logMessage(Throwable tb, Integer level)
	{
		// When the throwable has no message, println prints the text "null" before the stack
		// trace.
		if (null == tb || null == level) return;
		if (IN_BROKER)
		{
			try
			{
				// Looks up a (Throwable, Integer) signature, again without caching the class or
				// method.
				Class cmpcls = Class.forName("com.bradetec.mq.components.BrokerComponent");
				Class[] paramClasses =
						{
							(throwableClass == null) ?
							(throwableClass = classForName("java.lang.Throwable")) : throwableClass,
							(integerClass == null) ?
							(integerClass = classForName("java.lang.Integer")) : integerClass
						};
				Method m = cmpcls.getMethod("logMessage", paramClasses);
				Object[] params = { tb, level };
				m.invoke(cmpcls, params);
			}
			catch (java.lang.ClassNotFoundException cnfe) 		{logln(tb.getMessage()); tb.printStackTrace();}
			catch (java.lang.NoSuchMethodException nsme)  		{logln(tb.getMessage()); tb.printStackTrace();}
			catch (java.lang.IllegalAccessException ilae)       {logln(tb.getMessage()); tb.printStackTrace();}
			catch (java.lang.reflect.InvocationTargetException itex){logln(tb.getMessage()); tb.printStackTrace();}
		}
		else
		{
			logln(tb.getMessage());
			tb.printStackTrace();
		}
	}

	/**
	 * Resolved at most once: after the first successful call the cached value is returned even if
	 * IN_BROKER changes. If the reflective call returns null, the field stays null and the next
	 * call tries again.
	 */
	public static final Integer getLevelUnknown()
	{
		if (null == s_levelUnknown)
		{
			if (IN_BROKER)
			{
				try
				{
					if (null == s_loggerClass)
						s_loggerClass = Class.forName("com.bradetec.mq.components.BrokerComponent");
					// The lookup passes null for both the parameter types and the arguments, so it
					// targets a method with no parameters.
					s_levelUnknown = (Integer)s_loggerClass.getMethod("getLevelUnknown", null).invoke(s_loggerClass, null);
				}
				catch(Exception cnfe)
				{
					// simply ignore the exception and take the default
					s_levelUnknown = UNKNOWN;
				}
			}
			else
				s_levelUnknown = UNKNOWN;
		}
		return s_levelUnknown;
	}

	/**
	 * Same caching and fallback scheme as getLevelUnknown, with SEVERE (1) as the default.
	 */
	public static final Integer getLevelSevere()
	{
		if (null == s_levelSevere)
		{
			if (IN_BROKER)
			{
				try
				{
					if (null == s_loggerClass)
						s_loggerClass = Class.forName("com.bradetec.mq.components.BrokerComponent");
					s_levelSevere = (Integer)s_loggerClass.getMethod("getLevelSevere", null).invoke(s_loggerClass, null);
				}
				catch(Exception cnfe) {
					// simply ignore the exception and take the default
					s_levelSevere = SEVERE;
				}
			}
			else
				s_levelSevere = SEVERE;
		}
		return s_levelSevere;
	}

	/**
	 * Same scheme, defaulting to WARNING (2) on any failure or outside the broker.
	 */
	public static final Integer getLevelWarning()
	{
		if (null == s_levelWarning)
		{
			if (IN_BROKER)
			{
				try
				{
					if (null == s_loggerClass)
						s_loggerClass = Class.forName("com.bradetec.mq.components.BrokerComponent");
					s_levelWarning = (Integer)s_loggerClass.getMethod("getLevelWarning", null).invoke(s_loggerClass, null);

				}catch(Exception cnfe){
					// simply ignore the exception and take the default
					s_levelWarning = WARNING;
				}
			}
			else
				s_levelWarning = WARNING;
		}
		return s_levelWarning;
	}

	/**
	 * Same scheme, defaulting to INFO (3).
	 */
	public static final Integer getLevelInfo()
	{
		if (null == s_levelInfo)
		{
			if (IN_BROKER)
			{
				try
				{
					if (null == s_loggerClass)
						s_loggerClass = Class.forName("com.bradetec.mq.components.BrokerComponent");
					s_levelInfo = (Integer)s_loggerClass.getMethod("getLevelInfo", null).invoke(s_loggerClass, null);
				}catch(Exception cnfe){
					// simply ignore the exception and take the default
					s_levelInfo = INFO;
				}
			}
			else
				s_levelInfo = INFO;
		}
		return s_levelInfo;
	}

	/**
	 * Same scheme, defaulting to CONFIG (4).
	 */
	public static final Integer getLevelConfig()
	{
		if (null == s_levelConfig)
		{
			if (IN_BROKER)
			{
				try
				{
					if (null == s_loggerClass)
						s_loggerClass = Class.forName("com.bradetec.mq.components.BrokerComponent");
					s_levelConfig = (Integer)s_loggerClass.getMethod("getLevelConfig", null).invoke(s_loggerClass, null);
				}catch(Exception cnfe){
					// simply ignore the exception and take the default
					s_levelConfig = CONFIG;
				}
			}
			else
				s_levelConfig = CONFIG;
		}
		return s_levelConfig;
	}

	/**
	 * Same scheme, defaulting to FINE (5).
	 */
	public static final Integer getLevelFine()
	{
		if (null == s_levelFine)
		{
			if (IN_BROKER)
			{
				try
				{
					if (null == s_loggerClass)
						s_loggerClass = Class.forName("com.bradetec.mq.components.BrokerComponent");
					s_levelFine = (Integer)s_loggerClass.getMethod("getLevelFine", null).invoke(s_loggerClass, null);
				}catch(Exception cnfe){
					// simply ignore the exception and take the default
					s_levelFine = FINE;
				}
			}
			else
				s_levelFine = FINE;
		}
		return s_levelFine;
	}

	/**
	 * Same scheme, defaulting to FINER (6).
	 */
	public static final Integer getLevelFiner()
	{
		if (null == s_levelFiner)
		{
			if (IN_BROKER)
			{
				try
				{
					if (null == s_loggerClass)
						s_loggerClass = Class.forName("com.bradetec.mq.components.BrokerComponent");
					s_levelFiner = (Integer)s_loggerClass.getMethod("getLevelFiner", null).invoke(s_loggerClass, null);
				}catch(Exception cnfe){
					// simply ignore the exception and take the default
					s_levelFiner = FINER;
				}
			}
			else
				s_levelFiner = FINER;
		}
		return s_levelFiner;
	}

	/**
	 * Same scheme, defaulting to FINEST (7), the same value as TRACE.
	 */
	public static final Integer getLevelFinest()
	{
		if (null == s_levelFinest)
		{
			if (IN_BROKER)
			{
				try
				{
					if (null == s_loggerClass)
						s_loggerClass = Class.forName("com.bradetec.mq.components.BrokerComponent");
					s_levelFinest = (Integer)s_loggerClass.getMethod("getLevelFinest", null).invoke(s_loggerClass, null);
				}catch(Exception cnfe){
					// simply ignore the exception and take the default
					s_levelFinest = FINEST;
				}
			}
			else
				s_levelFinest = FINEST;
		}
		return s_levelFinest;
	}

	public final static String getAdminPrefix(String uid, String appid)
	{
		// For uid "u1" and appid "a1" this yields "$ISYS.admin.u1.a1".
		return ADMIN_PREFIX +"."+uid+"."+appid;
	}

	/**
	 * Get the user admin prefix.
	 * @param uid the uid of the user.
	 */
	public final static String getUserAdminPrefix(String uid, String appid)
	{
		// Same layout as getAdminPrefix but under "$SYS" instead of "$ISYS": "u1", "a1" give
		// "$SYS.admin.u1.a1".
		return SYS +".admin."+uid+"."+appid;
	}

	/**
	 * Extract the UID from an administrative subject of the form
	 * $ISYS.admin.<uid>.<appid>.
	 */
	public final static String getUidFromAdminSubject(ISubject s)
	{
		String subj = s.getSubjectString();
		// ADMIN_PREFIX has 11 characters, so the uid starts at index 12. For
		// "$ISYS.admin.bob.app1.x" the next dot is at 15 and substring(12, 15) is "bob"; a subject
		// with no dot after the uid makes indexOf return -1 and substring throw.
		int uidBegin = ADMIN_PREFIX.length()+1;
		int uidEnd = subj.indexOf(".", uidBegin);
		String result = subj.substring(uidBegin, uidEnd);
		return result;
	}

	public final static String getAppidFromAdminSubject(ISubject s)
	{
		String subj = s.getSubjectString();
		String uid = getUidFromAdminSubject(s);
		// Skips the prefix, the uid and both dots: for the example above, 12 + 3 + 1 = 16, the
		// next dot is at 20 and the result is "app1". The subject must have at least one more
		// level after the appid.
		int appidBegin = ADMIN_PREFIX.length()+1 + uid.length() + 1;
		int appidEnd = subj.indexOf(".", appidBegin);
		String result = subj.substring(appidBegin, appidEnd);
		return result;
	}

	public final static String getClientPrefix()
	{
		// Evaluates to "$SYS.client.".
		return SYS+".client.";
	}

	public static final boolean isSystemSubject(String s)
	{
		// A plain prefix test with no level boundary, so "$SYSTEM" also matches; "$ISYS" needs its
		// own test because it does not start with "$SYS".
		return s.startsWith(SYS)||
			   s.startsWith(ISYS)||
			   s.startsWith(QSYS);
	}

	public static final boolean isSystemSubject(ISubject s)
	{
		// Delegates to the subject object instead of testing its string form.
		return s.isAnySystem();
	}
	/**
	 * Tell whether an appid belongs to a JMS session.
	 * @param appid the application ID to test
	 * @return <code>true</code> if the appid belongs to a JMS session
	 */
	public static boolean isJMSSession(String appid)
	{
		// Matches the session marker anywhere in the appid, not only at its end.
		return appid.indexOf(JMS_SESSION_APPID_SUFFIX) >= 0;
	}

	/**
	 * NOTE: The name of this method is misleading.   It does not
	 * tell you what the ConnectID is from a sessionAppID.  It simply
	 * removes the suffix appended to the normal ConnectID.
	 */
	public static String getConnectIDFromSessionAppID(String appid)
	{
		// Cuts at the last occurrence of the marker: "conn1$SESSION$" gives "conn1", and any text
		// after the marker is dropped as well.
		if (appid == null || appid.indexOf(JMS_SESSION_APPID_SUFFIX) < 0)
			throw new IllegalArgumentException(
						appid + " not a session appid");
		else
			return appid.substring(0, appid.lastIndexOf(JMS_SESSION_APPID_SUFFIX));
	}

	public static String getConnectIDFromSubscriberAppid(String appid)
	{
		// Cuts at the last non-durable marker: "c1$NONDURABLE$x" gives "c1".
		if (appid == null || appid.indexOf(JMS_NONDURABLE_APPID_PREFIX) < 0)
			throw new IllegalArgumentException(
						appid + " not a nondurable subscriber appid");
		else
			return appid.substring(0, appid.lastIndexOf(JMS_NONDURABLE_APPID_PREFIX));
	}

	public static String getConnectIDFromQueueReceiverAppid(String appid)
	{
		// Unlike the two methods above, this cuts at the first occurrence, so "x$QR$y$QR$" gives
		// "x".
		if (appid == null || appid.indexOf(JMS_QUEUE_RECEIVER_APPID_SUFFIX) < 0)
			throw new IllegalArgumentException(
						appid + " not a queue receiver subscriber appid");
		else
			return appid.substring(0, appid.indexOf(JMS_QUEUE_RECEIVER_APPID_SUFFIX));
	}

	/**
	 * Return the subscription name from a durable subscriber appid.
	 *
	 * @see getDurableJMSClientIDFromAppid(String)
	 */
	public static String getDurableSubNameFromAppid(String appid)
	{
		// The check accepts the marker anywhere, but the parsing below assumes it starts at index
		// 0.
		if (appid == null ||
			appid.indexOf(JMS_DURABLE_APPID_PREFIX) < 0)
			throw new IllegalArgumentException(
						appid + " not a durable subscriber appid");
		else {
			// The format looks like:
			// $DURABLE$clientID$subscription name
			String tmp = appid.substring(JMS_DURABLE_APPID_PREFIX.length());
			// If this is a durable subscription for a shared message consumer
			// then the name has this extra stuff prepended to it.  The format looks like:
			// $DURABLE$$CC$clientID$subscription name
			if (tmp.startsWith(JMS_CONNECTION_CONSUMER_APPID_SUFFIX)) {
				// "$DURABLE$$CC$cid$sub" becomes "$CC$cid$sub" after the prefix and "cid$sub"
				// after this strip, the same shape as the plain form.
				tmp = tmp.substring(JMS_CONNECTION_CONSUMER_APPID_SUFFIX.length());
			}
			// Splits at the first '$', so "cid$sub" gives "sub" and a name containing '$' stays
			// whole; with no '$' at all indexOf gives -1 and the whole remainder is returned.
			return tmp.substring(tmp.indexOf("$")+1);
		}
	}

	/**
	 * Return the clientID from a durable subscriber appid.
	 * This method accepts only durable appids.
	 */
	public static String getDurableJMSClientIDFromAppid(String appid)
	{
		if (appid == null ||
			appid.indexOf(JMS_DURABLE_APPID_PREFIX) < 0)
			throw new IllegalArgumentException(
						appid + " not a durable subscriber appid");
		else {
			// The format looks like:
			// $DURABLE$clientID$subscription name
			String tmp = appid.substring(JMS_DURABLE_APPID_PREFIX.length());
			// If this is a durable subscription for a shared message consumer
			// then the name has this extra stuff prepended to it.  The format looks like:
			// $DURABLE$$CC$clientID$subscription name
			if (tmp.startsWith(JMS_CONNECTION_CONSUMER_APPID_SUFFIX)) {
				tmp = tmp.substring(JMS_CONNECTION_CONSUMER_APPID_SUFFIX.length());
			}
			// Returns the text before the first '$': "cid$sub" gives "cid". With no '$' indexOf
			// gives -1 and substring throws.
			return tmp.substring(0, tmp.indexOf("$"));
		}
	}

	/**
	 * Given the clientID (aka stable ID) and the name
	 * provided by the user in
	 * TopicSession.createDurableSubscriber(Topic, name)
	 * return an appid which is clientID + appid Suffix + name(mapped)
	 * The mapping of the name is to provide correct handling of illegal characters
	 * in the name.  For example # and * are legal characters in JMS subscription names
	 * but illegal in the broker.
	 *
	 * @param clientID the value returned by session.getStableConnectionID
	 * @param name the name provided by the user when calling createDurableSubscriber
	 * @param topicLevelCC if this is a durable for a connection or topic level consumer
	 *
	 * @return durable appid for this connection ID, name pair
	 */
	public static String createDurableAppid(
			String clientID, String name, boolean topicLevelCC)
	{
		// The naming convention for durable subscriptions
		// used by the broker looks like:
		// $DURABLE$ + [if cc] $CC$ + clientID + $ + modified subscription name

		name = primeDurableName(name);
		// A null clientID becomes empty, giving "$DURABLE$$" + name. A null name throws
		// NullPointerException in primeDurableName, which runs first.
		if (clientID == null)
			clientID = "";

		String result = null;
		if (topicLevelCC)
		{
			// For clientID "c1" and name "a.b*" this gives "$DURABLE$$CC$c1$a@@@b@@@". The durable
			// parsers return the mapped name, not the user's original, since all three special
			// characters map to the same text.
			result= JMS_DURABLE_CC_APPID_SUFFIX +	clientID+"$"+name;
		}
		else
		{
			// For the same inputs without topicLevelCC the result is "$DURABLE$c1$a@@@b@@@".
			result= JMS_DURABLE_APPID_PREFIX +
					clientID +"$"+name;
		}

		return(result);
	}

	public static final IPTPFlowControlHandler  createPTPFlowControlHandler(IOutboundContext session)
	{
	    // A peer at session version 27 or below gets the P27 handler; 28, 30 or any higher version
	    // gets the P28 one. Both receive the session's flow-controllable output queue.
	    if (session.getPeerSessionVer() < 28)
	        return new PTPFlowControlHandlerP27(session.getFlowControllableOutputQueue(), session);
	    else
	        return new PTPFlowControlHandlerP28(session.getFlowControllableOutputQueue(), session);
	}

	/**
	 * Translates the user provided name into a format the broker accepts:
	 * each of the special characters '*', '#' and '.' is replaced
	 * by "@@@".
	 */
	private static String primeDurableName(String name)
	{
		// Walks the name once; for "x.y#" the result is "x@@@y@@@", and an empty name returns an
		// empty string.
		String result = null;
		StringBuffer tmpname = new StringBuffer();
		for (int i=0;i<name.length(); i++)
		{
			switch(name.charAt(i))
			{
				case '*':
				case '#':
				case '.':
					tmpname.append("@@@");
					break;
				default:
					tmpname.append(name.charAt(i));
			}
		}
		result = tmpname.toString();
		return result;
	}

	/**
	 * Instantiates an object of the specified class name passed in and returns its <i>ILogin</i> reference.
	 * @param className Name of the fully qualified class.
	 * @return Instance reference of the class loaded.
	 */
	public static final ILogin createILoginInstance(String className)
			throws JMSSecurityException
	{
		ILogin result = null;
		// A null, empty or blank class name returns null without attempting to load anything.
		if (className != null && className.trim().length() > 0)
		{
			try
			{
				// Loads the class and calls its no-argument constructor; a class that does not
				// implement ILogin fails at this cast.
				result = (ILogin)Class.forName(className).newInstance();
			}
			catch(ClassCastException e)
			{
				// Each failure maps to its own code: -2000 class not found, -2001 wrong type,
				// -2002 instantiation, -2003 access, -2006 security, -1 anything else; the cause
				// is attached in each case.
				throw JMSExceptionUtil.createJMSSecurityException(
						"Login SPI"+progress.message.client.prAccessor.getString("CLASS_CAST_ERROR")+"com.bradetec.security.pass.client.ILogin",
						-2001, e);
			}
			catch(ClassNotFoundException e)
			{
				throw JMSExceptionUtil.createJMSSecurityException(
						"Login SPI"+progress.message.client.prAccessor.getString("CLASS_NOT_FOUND"),
						-2000, e);
			}
			catch(InstantiationException e)
			{
				throw JMSExceptionUtil.createJMSSecurityException(
						"Login SPI"+progress.message.client.prAccessor.getString("CANNOT_INST_CLASS"),
						-2002, e);
			}
			catch(IllegalAccessException e)
			{
				throw JMSExceptionUtil.createJMSSecurityException(
						"Login SPI"+progress.message.client.prAccessor.getString("ACCESS_ERROR"),
						-2003, e);
			}
			catch(SecurityException e)
			{
				throw JMSExceptionUtil.createJMSSecurityException(
						"Login SPI"+progress.message.client.prAccessor.getString("SECURITY_ERROR"),
						-2006, e);
			}
			catch(Exception e)
			{
				throw JMSExceptionUtil.createJMSSecurityException(
						"Login SPI"+progress.message.client.prAccessor.getString("LOAD_CLASS_FAILED"),
						-1, e);
			}
		}
		return result;
	}

	/**
	 * Using the passed in values, gets the Directed Subject.
	 */

	public static final String getDirectedSubject(
			String targetUid, String targetAppid, String collective,
			String broker, String op)
	{
		// For op "reply", uid "u", appid "a", collective "c" and broker "b" this yields
		// "$ISYS.USERS.reply.u.a.c.b", seven dot-separated levels.
		return( USERS_PREFIX + "." + op + "." + targetUid + "." + targetAppid + "." + collective + "." + broker );
	}

	/**
	 * Using the passed in values, gets the Directed Subject Prefix.
	 */

	public static final String getDirectedSubjectPrefix(String op)
	{
		return( USERS_PREFIX + "." + op );
	}

	public static void sessionLoadConfig()
	{
		// Every call resets these values, so calling it again undoes any change made since the
		// previous call.
		defaultDOT = '.';
		defaultSINGLELEVEL = '*';
		defaultMULTILEVEL = '#';

		PORT = 2506;
		DEBUG = false;

		CONFIGURED = false;
	}


	public static int getKeyBits() {
	    return keyBits;
	}

	public static void setMaxMsgSize(int megabytes)
	{
		// Zero or negative input means no limit (-1).
		if (megabytes <= 0)
			SessionConfig.MAX_MSG_SIZE = -1;
		else
		{
			// The product is computed in long, so it cannot overflow: 2047 gives 2146435072 and is
			// accepted, while 2048 gives 2147483648, which is at least Integer.MAX_VALUE, so it is
			// logged and ignored.
			if (megabytes * 1024L * 1024 >= Integer.MAX_VALUE)
			{
				SessionConfig.logln("MAX_MSG_SIZE of "+
									megabytes+
									"(Mb) is too large, the setting will be ignored.");
				SessionConfig.MAX_MSG_SIZE = -1;
			}
			else
				SessionConfig.MAX_MSG_SIZE = megabytes * 1024 * 1024;
		}
	}

	private final static String getProperty(String property, String def)
	{

		String value = null;
		try{
			// Only an absent property falls back to the default; an empty string is returned as it
			// is.
			if ((value = System.getProperty(property)) != null)
				return(value);
		}
		catch (SecurityException e) 
		{
			logln(property+" - Invalid optional property; permission denied");
		}

		return(def);
	}

    private final static int getIntProperty(String property, int def)
	{
		String value = null;
		try {
			// Values are parsed as decimal int with no range check, so negatives pass through; "
			// 5" with a space fails to parse and yields the default after logging.
			value = System.getProperty(property);
			if (value == null)
				return(def);
			else
				return(Integer.parseInt(value)); 
		}
		catch (NumberFormatException e)
		{
			logln(property+" - Invalid optional property \""+value+"\"");
		}
		catch (SecurityException e) 
		{
			logln(property+" - Invalid optional property; permission denied");
		}

        return(def);
	}


	private final static boolean getBooleanProperty(String property, boolean def)
	{
		String value = null;
		try {
			// Boolean's string constructor yields true only for "true" in any letter case; any
			// other present value yields false, not the default.
			if ((value = System.getProperty(property)) == null)
				return(def);
			else
				return((new Boolean(value)).booleanValue()); 
		}
		catch (SecurityException e) 
		{
			logln(property+" - Invalid optional property; permission denied");
		}

		return(def);


	}

	// Cached class literals for the reflective logger lookups
	static Class stringClass;
	/**
	 * Filled lazily by the logMessage methods through the ternary assignments, then reused on
	 * later calls.
	 */
	static Class integerClass;
	static Class throwableClass;
	static Class classForName(String classname) {
		Class clz = null;
		try{
			clz = Class.forName(classname);
		}catch(ClassNotFoundException e)
		{
			// Rethrows a missing class as an unchecked error so the callers can use this inside
			// array initializers without a try block.
			throw new NoClassDefFoundError(e.getMessage());
		}


		return clz;
	}

}
