package progress.message.jclient;

import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.security.pass.client.ILogin;

import java.applet.Applet;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;
import progress.message.jimpl.BrokerName;
import progress.message.util.DebugState;
import progress.message.zclient.SessionConfig;

/**
 * A ConnectionFactory object encapsulates a set of connection configuration
 * parameters that has been defined by an administrator. A client uses it to
 * create a connection with a JMS Registry. It is an implementation of the
 * <code>javax.jms.ConnectionFactory</code> interface.
 *
 * <P>The locally-store copy of messages is configured using the following
 * properties:
 *
 * <P>
 * <table border=1>
 * <thead>
 * <tr>
 * <th>Property Name
 * <th>Description
 * <th>Default Value
 * </thead>
 * <tbody>
 * <tr>
 * <td>EnableLocalStore
 * <td>Allows enabling or disabling of the local store for nonpersistent and
 *     persistent messages
 * <td>false
 * <tr>
 * <td>LocalStoreDirectory
 * <td>Specifies the location of the Fast Traffic Lanes files on the disk. This
 * property must be set if the local store is to be enabled. Use the current
 * diectory to ensure that the process has the rights to write or delete a file
 * in the local store
 * <td>The value of the user.dir system property
 * <tr>
 * <td>LocalStoreSize
 * <td>Specifies the maximum amount of disk space that Fast Traffic Lanes can
 *     use to store the local copy of nonpersistent and persistent messages
 * <td>10000 KB
 * <tr>
 * <td>ReconnectInterval
 * <td>Specifies the delay time in seconds between attempts to reconnect to the
 *     broker for automatic reconnection
 * <td>30
 * <tr>
 * <td>LocalStoreWaitTime
 * <td>Specifies the maximum time in seconds that the sender client waits for
 *     space in the local store outbound queue when sending bytesmessages of
 *     persistent or nonpersistent messages
 * <td>0
 * <tr>
 * <td>ReconnectTimeout
 * <td>Specifies the maximum amount of time in seconds during which the client
 *     will attempt to reconnect to the broker in case of a connection failure
 *     when the connection status is switching from disconnected to reconnect.
 *     You can set one of the following values
 *     <ul>
 *         <li> <b>0</b> - Causes the connection to return immediately to the
 *              normal behaviour without any attempts to reconnect
 *          <li> <b> n</b> - Any positive value, which specifies the number of
 *               seconds during which the connection will continue to try to
 *               reconnection
 *          <li><b> -1</b> - Causes the connection to try to reconnect
 *               indefinitely at the specified intervals
 *     </ul>
 * <td>0
 * <tr>
 * <td>faultTolerantReconnectTimeout
 * <td>Specifies the maximum time in seconds to allow a client to try to
 *     reconnect to the broker in the event of a connection drop when
 *     fault-tolerance is enabled. If the client connection is unable to
 *     reconnect within the specified time, an application exception is
 *     delivered to the client to notify it about the connection failure.
 *     You can set one of the following values
 *     <ul>
 *         <li> <b>0</b> - Causes the connection to return immediately to the
 *              normal behaviour without any attempts to reconnect
 *          <li> <b> n</b> - Any positive value, which specifies the number of
 *               seconds during which the connection will continue to try to
 *               reconnection
 *          <li><b> -1</b> - Causes the connection to try to reconnect
 *               indefinitely at the specified intervals
 *     </ul>
 * <td>60
 * <tr>
 * <td>faultTolerant
 * <td>Enables or disables fault-tolerance in the broker connection
 * <td>false
 * <tr>
 * <td>pingInterval
 * <td>Specifies the interval in seconds at which the broker sends a ping to the
 *     client to detect a failure in the connection
 * <td>0
 * </tbody>
 * </table>
 */

public class ConnectionFactory implements javax.jms.ConnectionFactory,
        Referenceable, Serializable {

    /**
     * This fixes the identity of the serialized form. Changing it makes factories serialized
     * earlier fail to deserialize with InvalidClassException.
     */
    static final long serialVersionUID = -8933574000518832624L;

    public static final String ENABLE_LOCAL_STORE =
            "EnableLocalStore";
    public static final String LOCAL_STORE_DIRECTORY =
            "LocalStoreDirectory";
    public static final String LOCAL_STORE_SIZE =
            "LocalStoreSize";
    public static final String LOCAL_STORE_WAIT_TIME =
            "LocalStoreWaitTime";
    public static final String RECONNECT_TIMEOUT =
            "ReconnectTimeout";
    public static final String RECONNECT_INTERVAL =
            "ReconnectInterval";
    public static final String LOCAL_STORE_LISTENER_FACTORY_CLASS =
            "LocalStoreListenerFactoryClass";
    public static final String PING_INTERVAL =
            "pingInterval";
    public static final String FAULT_TOLERANT =
            "faultTolerant";
    public static final String FAULT_TOLERANT_RECONNECT_TIMEOUT = 
            "faultTolerantReconnectTimeout";
    public static final String INITIAL_CONNECT_TIMEOUT =
            "initialConnectTimeout";
    public static final String CLIENT_TRANSACTION_BUFFER_SIZE =
            "clientTransactionBufferSize";
    
    public static final String FLOW_TO_DISK = 
            "FLOW_TO_DISK";

    public static final String SOCKET_CONNECT_TIMEOUT =
            "SOCKET_CONNECT_TIMEOUT";

    public static final String TCP = "tcp";
    public static final String HTTP = "http";
    public static final String SSL = "ssl";

    // default configuration information

    protected static final String CF_EMPTY_PASSWORD = "";

    /**
     * Constructors store this when given a null user name.
     */
    protected static final String CF_EMPTY_USERNAME = "";

    /** SPI login object */
    public static final String LOGIN_SPI_OBJECT = "login_spi_object";

    // the various fields saved by the connection factory

    /** A context used for accessing properties */
    protected Hashtable env;

    private String brokerURL;

    private String connectID;

    private String defaultUserName;

    private String defaultPassword;

    /**
     * Every constructor replaces this value and brokerProtocol with the values parsed by
     * BrokerName.
     */
    private String brokerHostName = "localhost";

    private String brokerProtocol = TCP;

    private int brokerPort;

    private String clientID;

    private Applet applet = null;

    /** Actional instrumentation enabled flag */
    public static final String LG_ENABLED = "LG_ENABLED";

    /** Actional down stream node type */
    public static final String LG_DOWN_STREAM_NODE_TYPE = "LG_DOWN_STREAM_NODE_TYPE";

    public static final Long DELIVERY_CLOSE_TIMEOUT_DEFAULT;

    public static final Integer DELIVERY_DOUBT_WINDOW_DEFAULT;

    public static final Integer ASYNCHRONOUS_DELIVERY_MODE_DEFAULT;

    static {
        // Runs once when the class is loaded, before any factory is constructed.
        DiagnosticsManagerAccess.createManager();
        DebugState.registerSonicDiagnostics();
        DELIVERY_CLOSE_TIMEOUT_DEFAULT = new Long(0);
        DELIVERY_DOUBT_WINDOW_DEFAULT = new Integer(0);
        // This shares the object held in Constants, so the equals check in
        // setAsynchronousDeliveryMode accepts this default.
        ASYNCHRONOUS_DELIVERY_MODE_DEFAULT = Constants.ASYNC_DELIVERY_MODE_DEFAULT;
    }

    // constructors

    public ConnectionFactory()
            throws JMSException {
        // "localhost" is parsed by BrokerName like any other URL, and host, port and protocol come
        // from that parse.
        this("localhost");
    }

    /**
     * Constructs a connection factory from properties
     *
     * @param env the properties to use
     * @throws JMSException
     */

    protected ConnectionFactory(Hashtable env) throws JMSException {
        // The delegated constructor builds its own defaults table and parses the URL, and that
        // table is dropped when the caller's table is assigned below. All four values must be
        // Strings or the casts throw ClassCastException. A missing key gives null, which the
        // delegate turns into an empty user name or password.
        this((String) env.get("brokerURL"),
                (String) env.get("connectID"),
                (String) env.get("defaultUserName"),
                (String) env.get("defaultPassword"));
        // clientID goes through setClientID so its character check applies. If the key is absent,
        // clientID stays null.
        String value = (String) env.get("clientID");
        if (value != null)
            setClientID(value);
        // The caller's Hashtable itself becomes the environment, so the defaults filled in next
        // are written into it. Later changes made through either reference are seen by both.
        this.env = env;
        // This must run after the assignment. Only keys still missing from the caller's table
        // receive defaults, so values supplied there are kept.
        setDefaultProperties();
    }

    /**
     * Constructs a connection factory with the given url
     * with the default username and password
     *
     * @param brokerURL the Broker URL
     */

    public ConnectionFactory(String brokerURL)
            throws JMSException {
        this(brokerURL, null, "", "");
	}

    /**
     * Constructs a connection factory with the given url
     *
     * @param brokerURL the Broker URL
     * @param connectID application identifier
     * */
	public ConnectionFactory(String brokerURL, String connectID)
            throws JMSException {
        this(brokerURL, connectID, "", "");
	}

    /**
     * Constructs a connection factory with the given url
     * and the username and password
     *
     * @param brokerURL the Broker URL
     * @param username the default username
     * @param password the default password
     */

    public ConnectionFactory(String brokerURL, String username, String password)
            throws JMSException {
        this(brokerURL, null, username, password);
    }

    /**
     * Constructs a connection factory with the given url
     * and the username and password
     *
     * @param brokerURL the Broker URL
     * @param connectID application identifier
     * @param username the default username
     * @param password the default password
     */

    public ConnectionFactory(String brokerURL, String connectID, String username, String password)
            throws JMSException {
        // This runs first, so env is not null for the rest of construction. The unboxing getters
        // rely on the keys filled here.
        setDefaultProperties();
        this.connectID = connectID;
        this.brokerURL = brokerURL;
        // Constructors turn null credentials into empty strings. setDefaultUser and
        // setDefaultPassword store whatever they are given, including null.
        defaultUserName = username == null ? CF_EMPTY_USERNAME : username;
        defaultPassword = password == null ? CF_EMPTY_PASSWORD : password;
        // Host, port and protocol are derived from the URL only here. The setters for URL, host,
        // port and protocol each change one field and leave the others as they were.
        BrokerName brokerName = new BrokerName(brokerURL);
        this.brokerHostName = brokerName.getBrokerHostName();
        this.brokerPort = brokerName.getBrokerPort();
        this.brokerProtocol = brokerName.getBrokerProtocol();
    }

    /**
     * Constructs a connection factory with the given host, port and protocol
     * and the username and password
     *
     * @param brokerHostName the Broker Host Name
     * @param brokerPort the Broker Port
     * @param brokerProtocol the Broker Protocol
     * @param username the default username
     * @param password the default password
     */

    public ConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol, String username, String password)
            throws JMSException {
        this(brokerHostName, brokerPort, brokerProtocol, null, username, password);
    }

    /**
     * Constructs a connection factory with the given host, port and protocol
     * and the username and password.
     *
     * @param brokerHostName the Broker Host Name
     * @param brokerPort the Broker Port
     * @param brokerProtocol the Broker Protocol
     * @param connectID application identifier
     * @param username the default username
     * @param password the default password
     */

    public ConnectionFactory(String brokerHostName, int brokerPort, String brokerProtocol, String connectID,
                             String username, String password)
            throws JMSException {
        setDefaultProperties();
        this.connectID = connectID;
        defaultUserName = username == null ? CF_EMPTY_USERNAME : username;
        defaultPassword = password == null ? CF_EMPTY_PASSWORD : password;
        BrokerName brokerName = new BrokerName(brokerHostName, brokerPort, brokerProtocol);
        this.brokerHostName = brokerName.getBrokerHostName();
        this.brokerPort = brokerName.getBrokerPort();
        this.brokerProtocol = brokerName.getBrokerProtocol();
        // The URL is rebuilt from the parsed parts so that brokerURL, the only address
        // createConnection passes on, matches the host, port and protocol given.
        this.brokerURL = brokerName.getBrokerURL();
    }

    /**
     * Sets the default properties of the connection factory.<p>
     * Only properties that are not yet set receive their default value.
     * This method is called in different cases:<br>
     *   + by the constructors;<br>
     *   + after deserialization;<br>
     *   + when a new environment is set.
     */
    protected void setDefaultProperties() {

        // Each default is written only when its key is absent. Values set before this call, from a
        // supplied table or restored by deserialization, are therefore kept. Hashtable refuses
        // null values, so a key filled here can later only be replaced by a non-null value. The
        // unboxing getters such as isEnableLocalStore and getReconnectTimeout depend on that.
        if (null == env)
            env = new Hashtable();

        // local store is disabled by default
        if (null == env.get(ENABLE_LOCAL_STORE))
            env.put(ENABLE_LOCAL_STORE, new Boolean(false));

        // use the current working directory
        if (null == env.get(LOCAL_STORE_DIRECTORY)) {
            try {
                // A security manager may deny reading user.dir, for example in an applet. The
                // empty string is then stored so the key is not left unset.
                env.put(LOCAL_STORE_DIRECTORY, System.getProperty("user.dir"));
            } catch (SecurityException e) {
                env.put(LOCAL_STORE_DIRECTORY, "");
            }
        }

        // local store size defaults to 10000Kb
        if (null == env.get(LOCAL_STORE_SIZE))
            env.put(LOCAL_STORE_SIZE, new Long(10000));

        // send timeout defaults to 0 (send immediatly)
        if (null == env.get(LOCAL_STORE_WAIT_TIME))
            env.put(LOCAL_STORE_WAIT_TIME, new Integer(0));

        // reconnect timeout defaults to 0 (no reconnect)
        if (null == env.get(RECONNECT_TIMEOUT))
            env.put(RECONNECT_TIMEOUT, new Integer(0));

        // reconnect interval defaults to 30 (seconds)
        if (null == env.get(RECONNECT_INTERVAL))
            env.put(RECONNECT_INTERVAL, new Integer(30));
        
        //fault tolerance is not enabled by default
        if (null == env.get(FAULT_TOLERANT))
            env.put(FAULT_TOLERANT, new Boolean(false));

        //timeout for connection attempts in a fault tolerant scenario is 60 secs
        if (null == env.get(FAULT_TOLERANT_RECONNECT_TIMEOUT))
            env.put(FAULT_TOLERANT_RECONNECT_TIMEOUT, new Integer(60));

        //initial connect timeout is 30 secs
        if (null == env.get(INITIAL_CONNECT_TIMEOUT))
            env.put(INITIAL_CONNECT_TIMEOUT, new Integer(30));

        // default is unlimited
        if (null == env.get(CLIENT_TRANSACTION_BUFFER_SIZE))
            env.put(CLIENT_TRANSACTION_BUFFER_SIZE, new Long(0));

        // default is no flow to disk
        if (null == env.get(FLOW_TO_DISK))
            env.put(FLOW_TO_DISK, new Integer(0));

        //socket connect timeout OFF by default
        if (null == env.get(SOCKET_CONNECT_TIMEOUT))
            env.put(SOCKET_CONNECT_TIMEOUT, new Integer(0));

        // Multi topic split delivery is off by default
        if (null == env.get("MULTI_TOPIC_SPLIT_DELIVERY"))
            env.put("MULTI_TOPIC_SPLIT_DELIVERY", new Boolean(false));

        // This must equal the 128 that getQopCacheSize returns for a missing key, or the value
        // seen would depend on whether defaults were applied.
        if (env.get("QOP_CACHE_SIZE") == null) {
            env.put("QOP_CACHE_SIZE", new Integer(128));
        }

        // no max delivery count by default
        if (null == env.get("MAX_DELIVERY_COUNT"))
            env.put("MAX_DELIVERY_COUNT", new Integer(0));

        // These three defaults are the same static objects the getters return when a key is
        // missing, so applied and fallback values agree.
        if (env.get("ASYNCHRONOUS_DELIVERY_MODE") == null) {
            env.put("ASYNCHRONOUS_DELIVERY_MODE",
                    ASYNCHRONOUS_DELIVERY_MODE_DEFAULT);
        }
        if (env.get("DELIVERY_CLOSE_TIMEOUT") == null) {
            env.put("DELIVERY_CLOSE_TIMEOUT",
                    DELIVERY_CLOSE_TIMEOUT_DEFAULT);
        }
        if (env.get("DELIVERY_DOUBT_WINDOW") == null) {
            env.put("DELIVERY_DOUBT_WINDOW",
                    DELIVERY_DOUBT_WINDOW_DEFAULT);
        }

        // Actional instrumentation is disabled by default
        if (null == env.get(LG_ENABLED))
            env.put(LG_ENABLED, new Boolean(false));

        // -1 matches the fallback in getLGDownStreamNodeType. The deprecated boolean accessors
        // treat only 1 as set.
        if (null == env.get(LG_DOWN_STREAM_NODE_TYPE))
            env.put(LG_DOWN_STREAM_NODE_TYPE, new Integer(SessionConfig.LG_NODE_TYPE_DEFAULT));
    }

    public void setEnableLocalStore(boolean enable) {
        if (null == env)
            env = new Hashtable();
        env.put(ENABLE_LOCAL_STORE, new Boolean(enable));
    }

    public void setEnableLocalStoreBoolean(Boolean enable) {
        if (null == env)
            env = new Hashtable();
        // A null argument makes Hashtable.put throw NullPointerException. The same holds for every
        // setter here that puts a wrapper argument directly.
        env.put(ENABLE_LOCAL_STORE, enable);
    }

    /**
     * Checks if the local store is enabled for this connection factory.
     *
     * <P>
     * A value of <code>true</code> means that the local store is enabled for
     * persistent and nonpersistent messages.
     */
    public boolean isEnableLocalStore() {
        // Unboxes the stored Boolean. setDefaultProperties fills the key and a null put throws, so
        // the value is present unless it is removed from the table directly.
        return ((Boolean) env.get(ENABLE_LOCAL_STORE)).booleanValue();
    }

    /**
     * Checks if the local store is enabled for this connection factory.
     *
     * <P>
     * A value of <code>true</code> means that the local store is enabled for
     * persistent and nonpersistent messages.
     */
    public Boolean isEnableLocalStoreBoolean() {
        return (Boolean) env.get(ENABLE_LOCAL_STORE);
    }

    /**
     * Sets the location where Fast Traffic Lanes should store the locally
     * stored copy of persistent and nonpersistent messages.
     *
     * @param path the complete path to the directory where Fast Traffic Lanes
     *             will store the traffic
     */
    public void setLocalStoreDirectory(String path) {
        if (null == env)
            env = new Hashtable();
        // A null path throws NullPointerException from Hashtable.put.
        env.put(LOCAL_STORE_DIRECTORY, path);
    }

    /**
     * Retrieves the location where Fast Traffic Lanes should store the locally
     * stored copy of persistent and nonpersistent messages.
     */
    public String getLocalStoreDirectory() {
        // The key is filled from user.dir, or with the empty string when reading user.dir was
        // denied.
        return (String) env.get(LOCAL_STORE_DIRECTORY);
    }

    /**
     * Sets the maximum amount of disk space that Fast Traffic Lanes can use to
     * store the local copy of nonpersistent and persistent messages.
     *
     * @param size the disk space in kilo byte
     */
    public void setLocalStoreSize(long size) {
        if (null == env)
            env = new Hashtable();
        env.put(LOCAL_STORE_SIZE, new Long(size));
    }

    /**
     * Sets the maximum amount of disk space that Fast Traffic Lanes can use to
     * store the local copy of nonpersistent and persistent messages.
     *
     * @param size the disk space in kilo byte
     */
    public void setLocalStoreSizeLong(Long size) {
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put(LOCAL_STORE_SIZE, size);
    }

    /**
     * Retrieves the maximum amount of disk space that Fast Traffic Lanes can
     * use to store the local copy of nonpersistent and persistent messages.
     */
    public long getLocalStoreSize() {
        // The value must be a Long; setLocalStoreSizeLong stores one and setDefaultProperties
        // stores 10000.
        return ((Long) env.get(LOCAL_STORE_SIZE)).longValue();
    }

    /**
     * Retrieves the maximum amount of disk space that Fast Traffic Lanes can
     * use to store the local copy of nonpersistent and persistent messages.
     */
    public Long getLocalStoreSizeLong() {
        return (Long) env.get(LOCAL_STORE_SIZE);
    }

    /**
     * Sets the waiting time Fast Traffic Lanes should use before sending the
     * locally stored copy of persistent and nonpersistent messages.
     *
     * @param timeout the waiting time en second
     */
    public void setLocalStoreWaitTime(Integer timeout) {
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put(LOCAL_STORE_WAIT_TIME, timeout);
    }

    /**
     * Retrieves the waiting time Fast Traffic Lanes should use before sending
     * the locally stored copy of persistent and nonpersistent messages.
     */
    public Integer getLocalStoreWaitTime() {
        // The key is filled with 0 by setDefaultProperties.
        return (Integer) env.get(LOCAL_STORE_WAIT_TIME);
    }

    /**
     * Sets the maximum amount of time in seconds during which the client will
     * attempt to reconnect to the broker in case of a connection failure when
     * the connection status is switching from disconnected to reconnect. You
     * can set one of the following values:
     *
     * <P>
     * <UL>
     * <LI><B>0</B> Causes the connection to return immediately to the normal
     * behaviour without any attempts to reconnect.
     * <LI><B> n</B> Any positive value, which specifies the number of seconds
     * during which the connection will continue to try to reconnection.
     * <LI><B> -1</B> Causes the connection to try to reconnect indefinitely at
     * the specified intervals.
     * </UL>
     *
     * @param value the maximum amount of time in seconds
     */

    public void setReconnectTimeout(int value) {
        if (null == env)
            env = new Hashtable();
        env.put(RECONNECT_TIMEOUT, new Integer(value));
    }

    /**
     * Sets the maximum amount of time in seconds during which the client will
     * attempt to reconnect to the broker in case of a connection failure when
     * the connection status is switching from disconnected to reconnect. You
     * can set one of the following values:
     *
     * <P>
     * <UL>
     * <LI><B>0</B> Causes the connection to return immediately to the normal
     * behaviour without any attempts to reconnect.
     * <LI><B> n</B> Any positive value, which specifies the number of seconds
     * during which the connection will continue to try to reconnection.
     * <LI><B> -1</B> Causes the connection to try to reconnect indefinitely at
     * the specified intervals.
     * </UL>
     *
     * @param value the maximum amount of time in seconds
     */

    public void setReconnectTimeoutInteger(Integer value) {
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put(RECONNECT_TIMEOUT, value);
    }

    /**
     * Gets the maximum amount of time in seconds during which the client will
     * attempt reconnection/reestablishment to the router in case of
     * disconnection.
     *
     * <P>
     * A value of <B>0</B> tells the session to immediately throw exception
     * <code>javax.jms.JMSException</code> if a disconnection occurs.
     * <P>
     * A value <B>n</B>, n > 0, tells the session to continue trying to
     * reestablish connection for n seconds. A value <B>-1</B> tells the session
     * to continue trying to reestablish connection indefinitely.
     *
     * @return reconnection timeout (in seconds)
     */
    public int getReconnectTimeout() {
        // Unboxes the stored Integer. The key holds 0 unless another value was set.
        return ((Integer) env.get(RECONNECT_TIMEOUT)).intValue();
    }

    /**
     * Gets the maximum amount of time in seconds during which the client will
     * attempt reconnection/reestablishment to the router in case of
     * disconnection.
     *
     * <P>
     * A value of <B>0</B> tells the session to immediately throw exception
     * <code>javax.jms.JMSException</code> if a disconnection occurs.
     * <P>
     * A value <B>n</B>, n > 0, tells the session to continue trying to
     * reestablish connection for n seconds. A value <B>-1</B> tells the session
     * to continue trying to reestablish connection indefinitely.
     *
     * @return reconnection timeout (in seconds)
     */
    public Integer getReconnectTimeoutInteger() {
        return (Integer) env.get(RECONNECT_TIMEOUT);
    }

    /**
     * Sets the delay time in seconds between attempts to reconnect to the
     * broker for automatic reconnection.
     *
     * @param value the time in seconds.
     */

    public void setReconnectInterval(int value) {
        if (null == env)
            env = new Hashtable();
        env.put(RECONNECT_INTERVAL, new Integer(value));
    }

    /**
     * Sets the delay time in seconds between attempts to reconnect to the
     * broker for automatic reconnection.
     *
     * @param value the time in seconds.
     */

    public void setReconnectIntervalInteger(Integer value) {
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put(RECONNECT_INTERVAL, value);
    }

    /**
     * Gets the delay time in seconds between attempts to reconnect to the
     * broker for an automatic reconnection.
     *
     * @return interval delay time in seconds
     */
    public int getReconnectInterval() {
        // Unboxes the stored Integer. The key holds 30 unless another value was set.
        return ((Integer) env.get(RECONNECT_INTERVAL)).intValue();
    }

    /**
     * Gets the delay time in seconds between attempts to reconnect to the
     * broker for an automatic reconnection.
     *
     * @return interval delay time in seconds
     */
    public Integer getReconnectIntervalInteger() {
        return (Integer) env.get(RECONNECT_INTERVAL);
    }

    /**
     * Returns the broker list if one is set, otherwise the broker URL.
     */
    public String getUrlsOrUrl() {
        String brokerList = (String) env.get("brokerList");
        // An empty list counts as unset and falls back to the single broker URL.
        if (brokerList != null && brokerList.length() > 0)
            return brokerList;
        return getBrokerURL();
    }

    /**
     * Sets the login SPI classname.  For internal use only.
     * 
     * @param loginClassName name of the SPI class.  A value of null means 
     * that the internal login should be used.
     */
    public void setLoginSPI(String loginClassName) {
    	if (loginClassName == null)
    		env.remove("login_spi_classname");
    	else
    		env.put("login_spi_classname", loginClassName);
    }

    /**
     * Gets the login SPI classname.  For internal use only.
     * @return null value means that internal login will be used.
     */
    public String getLoginSPI() {
        return (String) env.get("login_spi_classname");
    }
    
    /**
     * Used to specify whether selectors should be  processed at broker. 
     * Default value is false.
     * 
     * @param selectorsAtBroker The boolean value deterines if selectors are processed at broker.
     *           A value of "true" means selectors are processed at broker. 
     *           A value of "false" means selectors are processed by the client.  
     */
    public void setSelectorAtBroker(Boolean selectorsAtBroker){
    	
        if (null == env)
               env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put("selectorAtBroker", selectorsAtBroker);
    }
    
    /**
     * Can be used to find out whether selectors will be processed at broker.
     * Default value is false.
     * 
     * @returns Boolean flag to indicate whether selectors will be processed at broker.
     */
    public Boolean getSelectorAtBroker(){
    	
    	// An absent key means false. containsKey is enough here because Hashtable cannot hold a
    	// null value.
    	if(env.containsKey("selectorAtBroker")){
    		return (Boolean) env.get("selectorAtBroker");
    	}
    		
    	return Boolean.FALSE; 
    }
    

	/**
    * Indicates whether durable subscriber messages are received in client's send order. If not set, 
    * the default value is false. Affects durable subscriber only.
    * 
    * @params Boolean true - durable subscriber messages received in client's send order
    *                            false - not in send order
    * @throws none
    * 
    * @returns Boolean flag to indicate whether durable subscriber messages returned in client's send order
    */
    public void setDurableMessageOrder(Boolean inSendOrder){
    	 
    	if (null == env)   
 		   env = new Hashtable(); 
 		// A null argument throws NullPointerException from Hashtable.put.
 		env.put("durableSubscriberMessageOrder", inSendOrder); 
 	 
 	}   
 	public Boolean getDurableMessageOrder(){ 
 		 
 		// An absent key means false, as for selectorAtBroker.
 		if(env.containsKey("durableSubscriberMessageOrder")){ 
 			return (Boolean) env.get("durableSubscriberMessageOrder"); 
 		} 
 		return Boolean.FALSE;  
 	}
	
	/**
	 * The JNDI API defines a Reference class for capturing a Java object's 
	 * JNDI reference information, and a Referenceable interface for
	 * obtaining the JNDI reference from a Java object. This is to allow a 
	 * client to save objects in the directory without forcing the directory
	 * to know about each of the possible object types. The reference information 
	 * is not solely for use in conjunction with JNDI. 
	 * 
	 * @return the reference of this ConnectionFactory
	 * 
	 * @exception NamingException not thrown
	 * 
	 * @see javax.naming.Reference 
	 * @see javax.naming.Referenceable
	 */
    public Reference getReference() throws NamingException {
        // A JNDI lookup rebuilds the factory through AdministeredObjectFactory from the string
        // addresses added below. The null location means that factory class is loaded from the
        // classpath.
        Reference ref = new Reference(ConnectionFactory.class.getName(),
                                      AdministeredObjectFactory.class.getName(),
                                      null);
	    addReferences(ref);
        return ref;
    }

    protected void addReferences(Reference ref) {
        if (env != null) {
            // Typed values are written as strings through their getters. Each key is written only
            // when present in env, so a missing key produces no address at all.
            if (env.get(ENABLE_LOCAL_STORE) != null)
                ref.add(new StringRefAddr(ENABLE_LOCAL_STORE,
                                          String.valueOf(isEnableLocalStore())));
            if (env.get(LOCAL_STORE_DIRECTORY) != null)
                ref.add(new StringRefAddr(LOCAL_STORE_DIRECTORY,
                                          getLocalStoreDirectory()));
            if (env.get(LOCAL_STORE_SIZE) != null)
                ref.add(new StringRefAddr(LOCAL_STORE_SIZE,
                                          String.valueOf(getLocalStoreSize())));
            if (env.get(RECONNECT_TIMEOUT) != null)
                ref.add(new StringRefAddr(RECONNECT_TIMEOUT,
                                          String.valueOf(getReconnectTimeout())));
            if (env.get(RECONNECT_INTERVAL) != null)
                ref.add(new StringRefAddr(RECONNECT_INTERVAL,
                                          String.valueOf(getReconnectInterval())));
            if (env.get(FAULT_TOLERANT) != null)
                ref.add(new StringRefAddr(FAULT_TOLERANT,
                                          String.valueOf(getFaultTolerant())));
            if (env.get(FAULT_TOLERANT_RECONNECT_TIMEOUT) != null)
                ref.add(new StringRefAddr(FAULT_TOLERANT_RECONNECT_TIMEOUT,
                                          String.valueOf(getFaultTolerantReconnectTimeout())));
            if (env.get(INITIAL_CONNECT_TIMEOUT) != null)
                ref.add(new StringRefAddr(INITIAL_CONNECT_TIMEOUT,
                                          String.valueOf(getInitialConnectTimeout())));
            if (env.get(CLIENT_TRANSACTION_BUFFER_SIZE) != null)
                ref.add(new StringRefAddr(CLIENT_TRANSACTION_BUFFER_SIZE,
                                          String.valueOf(getClientTransactionBufferSize())));
            if (env.get(FLOW_TO_DISK) != null)
                ref.add(new StringRefAddr(FLOW_TO_DISK,
                                          String.valueOf(getFlowToDisk())));
            if (env.get(SOCKET_CONNECT_TIMEOUT) != null)
                ref.add(new StringRefAddr(SOCKET_CONNECT_TIMEOUT,
                                          String.valueOf(getSocketConnectTimeout())));
            if (env.get("MULTI_TOPIC_SPLIT_DELIVERY") != null)
                ref.add(new StringRefAddr("MULTI_TOPIC_SPLIT_DELIVERY",
                                          getSplitMultiTopicDelivery().toString()));
            if (env.get("QOP_CACHE_SIZE") != null)
                ref.add(new StringRefAddr("QOP_CACHE_SIZE",
                        getQopCacheSize().toString()));    
            if (env.get(LOCAL_STORE_WAIT_TIME) != null) {
                ref.add(new StringRefAddr(LOCAL_STORE_WAIT_TIME,
                                          String.valueOf(getLocalStoreWaitTime())));
            }
            // The class name is written only when it is non-empty; an empty name produces no
            // address.
            String useSerializableSPIClass = (String)env.get("login_spi_classname");
            if (useSerializableSPIClass != null && useSerializableSPIClass.length() > 0)
                ref.add(new StringRefAddr("login_spi_classname", useSerializableSPIClass));                        
            // setDefaultProperties does not fill this key, so it appears in the reference only
            // after an explicit set. Until then getDefaultTxnBatchSize reports 51200.
            if (env.get("defaultTxnBatchSize") != null)
                ref.add(new StringRefAddr("defaultTxnBatchSize",
                                          String.valueOf(getDefaultTxnBatchSize())));
            if (env.get("MAX_DELIVERY_COUNT") != null) {
                ref.add(new StringRefAddr("MAX_DELIVERY_COUNT",
                                          String.valueOf(getMaxDeliveryCount())));
            }
            if (env.get(LG_ENABLED) != null) {
                ref.add(new StringRefAddr(LG_ENABLED,
                                          String.valueOf(getEnableActionalInstrumentation())));
            }
            if (env.get(LG_DOWN_STREAM_NODE_TYPE) != null) {
                ref.add(new StringRefAddr(LG_DOWN_STREAM_NODE_TYPE,
                                          String.valueOf(getLGDownStreamNodeType())));
            }
            if (env.get(AdministeredObjectFactory.MAX_IO_SEND_BUFFER_SIZE_PROPERTY) != null)
                ref.add(new StringRefAddr(AdministeredObjectFactory.MAX_IO_SEND_BUFFER_SIZE_PROPERTY,
                                          String.valueOf(getMaxSendBufferSize())));
            if (env.get(AdministeredObjectFactory.MIN_IO_SEND_BUFFER_SIZE_PROPERTY) != null)
                ref.add(new StringRefAddr(AdministeredObjectFactory.MIN_IO_SEND_BUFFER_SIZE_PROPERTY,
                                          String.valueOf(getMinSendBufferSize())));
            if (env.get(AdministeredObjectFactory.INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY) != null)
                ref.add(new StringRefAddr(AdministeredObjectFactory.INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY,
                                          String.valueOf(getInitialSendBufferSize())));
            if (env.get(AdministeredObjectFactory.MAX_IO_RCV_BUFFER_SIZE_PROPERTY) != null)
                ref.add(new StringRefAddr(AdministeredObjectFactory.MAX_IO_RCV_BUFFER_SIZE_PROPERTY,
                                          String.valueOf(getMaxRcvBufferSize())));
            if (env.get(AdministeredObjectFactory.MIN_IO_RCV_BUFFER_SIZE_PROPERTY) != null)
                ref.add(new StringRefAddr(AdministeredObjectFactory.MIN_IO_RCV_BUFFER_SIZE_PROPERTY,
                                          String.valueOf(getMinRcvBufferSize())));
            if (env.get(AdministeredObjectFactory.INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY) != null)
                ref.add(new StringRefAddr(AdministeredObjectFactory.INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY,
                                          String.valueOf(getInitialRcvBufferSize())));
        }

        ref.add(new StringRefAddr("brokerURL", brokerURL));
        if (connectID != null) {
            if (connectID.length() == 0) {
                // an empty string is the place holder for null, so write a quoted empty string
                ref.add(new StringRefAddr("connectID", "\"\""));
            } else {
                ref.add(new StringRefAddr("connectID", connectID));
            }
        }

        ref.add(new StringRefAddr("defaultUserName", defaultUserName));
        ref.add(new StringRefAddr("defaultPassword", defaultPassword));
        if (clientID != null) {
            //setClientID allows empty client ID. However, empty string
            //is used as place holder for null client ID.
            if (clientID.length() == 0) {
                // an empty string is the place holder for null, so write a quoted empty string
                ref.add(new StringRefAddr("clientID", "\"\""));
            } else {
                ref.add(new StringRefAddr("clientID", clientID));
            }
        }
        ref.add(new StringRefAddr("versionID", "5.0.2"));

        if (env != null) {
            // These values are cast straight to String because their setters store text. For
            // example, setSequential(true) stores "false" under randomizeBrokers. A non-String
            // value put directly into env would throw ClassCastException here.
            if (env.get("brokerList") != null)
                ref.add(new StringRefAddr("brokerList",
                                          (String) env.get("brokerList")));
            if (env.get("randomizeBrokers") != null)
                ref.add(new StringRefAddr("randomizeBrokers",
                                          (String) env.get("randomizeBrokers")));
            if (env.get("loadBalancing") != null)
                ref.add(new StringRefAddr("loadBalancing",
                                          (String) env.get("loadBalancing")));
            if (env.get("persistentDelivery") != null)
                ref.add(new StringRefAddr("persistentDelivery",
                                          (String) env.get("persistentDelivery")));
            if (env.get("monitorInterval") != null)
                ref.add(new StringRefAddr("monitorInterval",
                                          (String) env.get("monitorInterval")));
            if (env.get(PING_INTERVAL) != null)
                ref.add(new StringRefAddr(PING_INTERVAL,
                                          (String) env.get(PING_INTERVAL)));
            if (env.get("prefetchCount") != null)
                ref.add(new StringRefAddr("prefetchCount",
                                          (String) env.get("prefetchCount")));
            if (env.get("prefetchThreshold") != null)
                ref.add(new StringRefAddr("prefetchThreshold",
                                          (String) env.get("prefetchThreshold")));
            // These two are stored as Boolean, so they are converted with toString rather than
            // cast.
            if (env.get("selectorAtBroker") != null)
                ref.add(new StringRefAddr("selectorAtBroker",
                        ((Boolean) env.get("selectorAtBroker")).toString()));
            if(env.get("durableSubscriberMessageOrder") != null)
                ref.add(new StringRefAddr("durableSubscriberMessageOrder",
            		((Boolean) env.get("durableSubscriberMessageOrder")).toString()));
        }

        // These three are always written, even without env, because the getters fall back to the
        // static defaults. With defaults, DELIVERY_CLOSE_TIMEOUT is written as "0".
        ref.add(new StringRefAddr("ASYNCHRONOUS_DELIVERY_MODE",
                                  getAsynchronousDeliveryMode().toString()));
        ref.add(new StringRefAddr("DELIVERY_CLOSE_TIMEOUT",
                                  getDeliveryCloseTimeout().toString()));
        ref.add(new StringRefAddr("DELIVERY_DOUBT_WINDOW",
                                  getDeliveryDoubtWindow().toString()));
    }

	/**
	 * Sets the environment for use by the connection factory
	 *
	 * @param env the environment
	 */
	void setEnv(Hashtable env) {
		// Null is accepted, and setDefaultProperties then creates a fresh table. A given table is
		// used directly, so the defaults are written into the caller's object.
		this.env = env;
		setDefaultProperties();
    }

	/**
	 * IO Support. Reads the fields of this object
	 * from the ObjectInputStream used for deserialization.
	 *
	 * @throws IOException
	 * @throws ClassNotFoundException
     */

	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
		// defaultReadObject restores env and its contents because env is not transient. The
		// defaults then fill any key the stream did not carry, and create the table if the stream
		// held null.
		in.defaultReadObject();
		setDefaultProperties();
	}

	/**
     * IO Support. Writes the fields of this object
	 * to the ObjectOutputStream used for serialization.
	 *
	 * @throws IOException
     */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only default field serialization is done, so every value placed in env must itself be
		// serializable or writing throws NotSerializableException.
		out.defaultWriteObject();
    }

    /**
     * The broker performs a ping action with the connection host to detect if
     * the client machine is still up and running. You can set the period
     * (in seconds) at which the broker pings to the client machine. If you
     * set the value to 0, there will be no pinging between the broker
     * and the client machine. Valid values are 0 to positive numbers.
     *
     * @param interval The interval at which the broker initiates a ping.
     */
    public void setPingInterval(long interval) {
        // Stored as text by setPingIntervalLong.
        setPingIntervalLong(new Long(interval));
    }

    /**
     * Checks the ping interval value. The broker performs a ping action with the connection host to 
     * detect if the client machine is still up and running. You can set the period
     * (in seconds) at which the broker pings to the client machine. If you
     * set the value to 0, there will be no pinging between the broker
     * and the client machine. 
     *
     * @returns The interval set at which the broker initiates a ping.
     */
    public long getPingInterval() {
        return getPingIntervalLong().longValue();
    }

    /**
     * The broker performs a ping action with the connection host to detect if
     * the client machine is still up and running. You can set the period
     * (in seconds) at which the broker pings to the client machine. If you
     * set the value to 0, there will be no pinging between the broker
     * and the client machine. Valid values are 0 to positive numbers.
     *
     * @param interval The interval at which the broker initiates a ping.
     */
    public void setPingIntervalLong(Long interval) {
        if(null == env)
            env = new Hashtable();
        // Stored as text because addReferences casts the PING_INTERVAL value to String. For
        // example, 30 is stored as "30" and read back by Long.valueOf after trimming. A null
        // argument throws NullPointerException.
        env.put(PING_INTERVAL, interval.toString());
    }

    /**
     * Checks the ping interval value. The broker performs a ping action with the connection host to 
     * detect if the client machine is still up and running. You can set the period
     * (in seconds) at which the broker pings to the client machine. If you
     * set the value to 0, there will be no pinging between the broker
     * and the client machine. 
     *
     * @return The interval set at which the broker initiates a ping.
     */
    public Long getPingIntervalLong() {
        // Reads 0 when env is null.
        if(null == env)
            return new Long(0);
        String s = (String)env.get(PING_INTERVAL);
        // No value means 0, that is, no pinging. Non-numeric text placed in env makes Long.valueOf
        // throw NumberFormatException.
        return s == null ? new Long(0) : Long.valueOf(s.trim());
    }

    /**
     * Sets the monitor interval value. The monitor thread is enabled when the monitor interval is greater than 0. With 
     * a positive value, the monitor thread will check the integrity of the session connection at the communication level. 
     * This feature is often needed when, for instance, the connection is a satellite connection or other special kind of 
     * networking setup. The default value is 0.
     * @param interval the interval in seconds
     * @exception IllegalArgumentException the interval value shall be >= 0
     */
    public void setMonitorInterval(Integer interval) {
    	// Zero is accepted and turns the monitor off. A null argument throws NullPointerException
    	// from intValue before the range check.
    	if (interval.intValue() < 0) {
    		throw new IllegalArgumentException(prAccessor.getString("INVALID_INTERVAL"));
    	}
    	if(null == env)
            env = new Hashtable();
        // Stored as text, like the ping interval, because addReferences casts it to String.
        env.put("monitorInterval", interval.toString());
    }

    /**
     * Checks the monitor interval value. The monitor thread is enabled when the monitor interval is greater than 0. With 
     * a positive value, the monitor thread will check the integrity of the session connection at the communication level. 
     * This feature is often needed when, for instance, the connection is a satellite connection or other special kind of 
     * networking setup. The default value is 0.
     * @return the interval in seconds
     */
    public Integer getMonitorInterval() {
        // Reads 0 when env is null.
        if (null == env) 
        	return new Integer(0);
        String s = (String)env.get("monitorInterval");
        // An absent value reads as 0. Surrounding spaces are trimmed before parsing, so " 15"
        // gives 15.
        return s==null ? new Integer(0) : Integer.valueOf(s.trim());
    }

    /**
     * Set fault tolerance for the broker connection. If fault tolerance mode is enabled, 
     * and the connection to the broker is lost:
     * 1. the persistent producer and persistent subscribers are remaining open.
     * 2. the client can use the connection.
     * 3. message sends made by client are cached in memory by the client
     *    message cache on the client side. In addition to this, information about the transaction is cached for the
     *    duration of a broker session in the transaction cache.
     * 4. once the fault tolerance connection is reestablished, the cached messages and the information in the cached passed to
     *    the broker and the messages and information is removed from cache.
     * @param faultTolerant  fault tolerance feature on connection or not
     */
    public void setFaultTolerant(Boolean faultTolerant) {
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put(FAULT_TOLERANT, faultTolerant);
    }

    /**
     * Sets the maximum time in seconds to allow a client to try to reconnect to the broker when
     * fault-tolerance is enabled. If the timeout expires, then any attempts to continue the broker connection will
     * be aborted and an application exception will be delivered to the application to notify it about
     * the connection failure.
     * You can set one of the following values
     *     <ul>
     *         <li> <b>0</b> - Causes the connection to return immediately to the
     *              normal behaviour without any attempts to reconnect
     *          <li> <b> n</b> - Any positive value, which specifies the number of
     *               seconds during which the connection will continue to try to
     *               reconnection
     *          <li><b> -1</b> - Causes the connection to try to reconnect
     *               indefinetly at specified intervals.
     *     </ul>
     * @param timeout The maximum time in seconds to allow the client to reconnect.
     */
    public void setFaultTolerantReconnectTimeout(Integer timeout) {
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put(FAULT_TOLERANT_RECONNECT_TIMEOUT, timeout);
    }

    public void setInitialConnectTimeout(Integer timeout) {
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put(INITIAL_CONNECT_TIMEOUT, timeout);
    }

    /**
     * Gets the maximum time in seconds to allow a client to try to reconnect to the broker when
     * fault-tolerance is enabled.
     */
    public Integer getFaultTolerantReconnectTimeout() {
        // The key is filled with 60 by setDefaultProperties, so this returns 60 unless another
        // value was set.
        return (Integer) env.get(FAULT_TOLERANT_RECONNECT_TIMEOUT);
    }

    /** 
     * Returns the set value for faultTolerant.
     *  
     * Returns with faultTolerant (true/false)
     */
    public Boolean getFaultTolerant() {
        // The key is filled with false by setDefaultProperties.
        return (Boolean) env.get(FAULT_TOLERANT);
    }
    
    /**
     * Gets max time to set up connection in seconds.
     * 
     */
    public Integer getInitialConnectTimeout() {
        // The key is filled with 30 by setDefaultProperties, so this returns 30 unless another
        // value was set.
        return (Integer) env.get(INITIAL_CONNECT_TIMEOUT);
    }

    /**
     * Sets the maximum size of a transaction buffer in bytes.
     * The size includes the size of message payloads as well as infrastructure information sent
     * to the broker as part of a transaction.
     * Default value is unlimited.
     * 
     * @param size The maximum size of the transaction buffer in bytes.
     */
    public void setClientTransactionBufferSize(Long size) {
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put(CLIENT_TRANSACTION_BUFFER_SIZE, size);
    }

    public Long getClientTransactionBufferSize() {
        // 0 is the default stored by setDefaultProperties and means unlimited.
        return (Long) env.get(CLIENT_TRANSACTION_BUFFER_SIZE);
    }

    /**
     * Sets the value for disconnected duration length that would trigger the 
     * flow of messages to disk. Values outside 0 to 2 are ignored.
     * 
     * @param FlowToDisk disconnected duration length that would trigger the 
     * flow of messages to disk.
     */
    public void setFlowToDisk(Integer flowToDisk) {
        // Values outside 0 to 2, such as 3 or -1, are dropped without an error and the previous
        // value stays. A null argument throws NullPointerException.
        if (flowToDisk.intValue() > 2 || flowToDisk.intValue() < 0)
            return;
        if (null == env)
            env = new Hashtable();
        env.put(FLOW_TO_DISK, flowToDisk);
    }

    /**
     * Gets the set value for disconnected duration length that would trigger the 
     * flow of messages to disk.
     * 
     * @return FlowToDisk value, 0 to 2; 0 if not set
     */
    public Integer getFlowToDisk() {
        // An absent key reads as 0, the same value setDefaultProperties stores.
        if (env.containsKey(FLOW_TO_DISK))
            return (Integer) env.get(FLOW_TO_DISK);
        return new Integer(0);
    }
    
    /**
     * Sets the socket connect timeout value that is generally used during auto reconnect / fault tolerant reconnect.
     * If the timeout is surpased the the current service attempt is aborted and other services in the list 
     * will gradually be tried until the reconnect timeout occur.
     * 
     * @param timeout, The socket connect timeout in seconds.
     */
	public void setSocketConnectTimeout(Integer timeout) {
	    if (null == env)
	        env = new Hashtable();
	    // A null argument throws NullPointerException from Hashtable.put.
	    env.put(SOCKET_CONNECT_TIMEOUT, timeout);
	}

    /**
     * Gets the socket connect timeout value that is generally used during auto reconnect / fault tolerant reconnect.
     * If the timeout is surpased the the current service attempt is aborted and other services in the list will gradually
     * be tried until the reconnect timeout occurs.<br>
     * A timeout of zero is interpreted as an infinite timeout.
     * 
     * @returns The socket connect timeout in seconds.
     */
	public Integer getSocketConnectTimeout() {
		Integer ret = (Integer)env.get(SOCKET_CONNECT_TIMEOUT);
		// A missing key reads as 0, which the contract above treats as an infinite socket connect
		// timeout.
		if(null == ret)
			return new Integer(0);
	
		return ret;
	}
	
	/**
     * Gets the internal environment used for default values
     *
     * @return Hashtable environment 
     */
	protected Hashtable getEnv() {
		// Returns the live table, not a copy, so changes made through it affect this factory and
		// any connection given the same reference.
		return this.env;
	}

	/**
	 * Gets the broker url for this ConnectionFactory
	 * 
	 * @return the url of the broker
	 */
	public String getBrokerURL() {
		return brokerURL;
	}
	
	/**
	 * Sets the broker url for this ConnectionFactory
	 * 
	 * @param brokerURL a broker url
	 */
	public void setBrokerURL(String brokerURL) {
		this.brokerURL = brokerURL;
	}
	
	/**
	 * Gets the connect id for this ConnectionFactory
	 * 
	 * @return the connect id, a.k.a. identifier of application
	 */
	public String getConnectID() {
		return connectID;
	}
	
	/**
     * Sets the connect id for this ConnectionFactory
     * 
     * @param connectID the connect id to use for the application
     */
	public void setConnectID(String connectID) {
		this.connectID = connectID;
    }
	
	/**
	 * Gets the default user of this ConnectionFactory
	 * This is the JMS username used when creating a
	 * Connection or TopicConnection using this factory, using the
	 * createConnection and createTopicConnection methods that have no
	 * parameters. 
	 *  
	 * @return the default user
	 */
    public String getDefaultUser() {
		return defaultUserName;
    }
    
	/**
	 * Sets the default user of this ConnectionFactory
	 * This is the JMS username used when creating a
	 * Connection or TopicConnection using this factory, using the
	 * createConnection and createTopicConnection methods that have no
	 * parameters. 
	 *  
	 * @param defaultUser the default user
	 */
    public void setDefaultUser(String defaultUser) {
		this.defaultUserName = defaultUser;
    }
    
	/**
	 * Gets the default password of this ConnectionFactory
	 * This is the JMS password used when creating a
	 * Connection or TopicConnection using this factory, using the
	 * createConnection and createTopicConnection methods that have no
	 * parameters. 
	 *  
	 * @return the default password
	 */
    public String getDefaultPassword() {
		return defaultPassword;
    }
    
	/**
	 * Sets the default password of this ConnectionFactory
	 * This is the JMS password used when creating a
	 * Connection or TopicConnection using this factory, using the
	 * createConnection and createTopicConnection methods that have no
	 * parameters. 
	 *  
	 * @param defaultPassword the default password
	 */
    public void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
    }

    /**
	 * Gets the broker host name for this ConnectionFactory
	 * 
	 * @return the broker host name
	 */
	public String getBrokerHostName() {
		return brokerHostName;
	}
	
	/**
	 * Sets the broker host name for this ConnectionFactory
	 * 
	 * @param brokerHostName the broker host name
	 */
	public void setBrokerHostName(String brokerHostName) {
		this.brokerHostName = brokerHostName;
	}
	
	/**
	 * Gets the broker protocol for this ConnectionFactory
	 * 
	 * @return the broker protocol string
	 */
	public String getBrokerProtocol() {
		return brokerProtocol;
	}
	
	/**
	 * Sets the broker protocol for this ConnectionFactory
	 * 
	 * @param brokerProtocol the broker protocol string
	 */
	public void setBrokerProtocol(String brokerProtocol) {
		this.brokerProtocol = brokerProtocol;
	}

	/**
	 * Gets the broker port for this ConnectionFactory
	 * 
	 * @return the broker port
	 */
	public int getBrokerPort() {
		return brokerPort;
	}

	/**
	 * Sets the broker port for this ConnectionFactory
	 * 
	 * @param brokerPort the broker port
	 */
	public void setBrokerPort(int brokerPort) {
		this.brokerPort = brokerPort;
	}

    /**
     * Used internally.
     */
    public void setApplet(Applet applet) {
        // The applet is handed to every connection created afterwards.
        this.applet = applet;
    }

    /**
     * Used internally.
     */
    public Applet getApplet() {
        // May be null; it is passed to the connection as is.
        return applet;
    }

    public String getClientID() {
		return clientID;
	}

	/**
	 * Assigns <code>String</code> to the clientID attribute.
     * Note: a client ID can be an empty string.
     *
     * @param clientID the client ID
     * @return none
     * @throws InvalidClientIDException if clientID contains any of these
     *                                  characters:  #, *, $, .
     *
     * @category JMS defined
     **/
	public void setClientID(String clientID) throws JMSException {
       // A null clientID throws NullPointerException from indexOf, not InvalidClientIDException.
       // The empty string passes this test and is kept; addReferences writes it as a quoted empty
       // string. Example: "orders.east" is rejected because of the dot.
       if (
       clientID.indexOf("#") == -1 &&
       clientID.indexOf("*") == -1 &&
       clientID.indexOf("$") == -1 &&
       clientID.indexOf(".") == -1)
           this.clientID = clientID;
       else {
           throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID") + clientID);
       }
	}

	/**
	 * Sets the value for client load balancing.
	 * Default: false
	 *
	 * @param loadBalancing true to load balancing
	 *
	 */
	public void setLoadBalancing(boolean loadBalancing) {
		if(null == env)
			env = new Hashtable();
		// Stored as the text "true" or "false" because addReferences casts it to String.
		env.put("loadBalancing",
            new Boolean(loadBalancing).toString());
	}
    
	/**
	 * Sets the value for client load balancing.
	 * Default: false
	 *
	 * @param loadBalancing true to load balancing
	 *
	 */
	public void setLoadBalancingBoolean(Boolean loadBalancing) {
		if(null == env)
			env = new Hashtable();
		// A null argument throws NullPointerException from toString.
		env.put("loadBalancing", loadBalancing.toString());
	}

	/**
	 * Gets the set value for client load balancing.
	 *
	 * @return boolean set for load balancing
	 *
	 */
	public boolean getLoadBalancing() {
		// Reads false when env is null.
		if(null == env)
			return false;
		String s = (String) env.get("loadBalancing");
		// Any text other than "true", ignoring case, reads as false. " TRUE " is true after
		// trimming, and "1" is false.
		return s != null ? Boolean.valueOf(s.trim()).booleanValue() : false;
	}

	/**
	 * Gets the set value for client load balancing.
	 *
	 * @return boolean set for load balancing
	 *
	 */
	public Boolean getLoadBalancingBoolean() {
		// Reads FALSE when env is null.
		if(null == env)
			return Boolean.FALSE;
		String s = (String) env.get("loadBalancing");
		// An absent value reads as FALSE. Only "true", ignoring case, reads as TRUE.
		return s != null ? Boolean.valueOf(s.trim()) : Boolean.FALSE;
	}

	/**
	 * Sets the URLs for brokers to be connected.
	 * Elements in the list are separated with comma ",".
	 *
	 * E.g:
	 *  lookup.setConnectionURLs("tcp://broker1.example:2506,tcp://broker2.example:2606");
	 *
	 * @param urls list of urls
	 *
	 */
	public void setConnectionURLs(String urls) {
            if (null == env) {
                env = new Hashtable();
            }
            // A null argument throws NullPointerException from Hashtable.put.
            env.put("brokerList", urls);
	}

    /**
     * Gets the set URLs for brokers to be connected.
     *
     * @return the set URL list string
     *
     */
    public String getConnectionURLs() {
        // Returns null when env is null.
        if(null == env)
            return null;
        // Returns null when no list was set. An empty string is returned as stored.
        return (String)env.get("brokerList");
    }

	/**
	 * Sets the sequence of connecting to brokers, sequentially
	 * If true then the brokers will be tried in the order given in the list
	 * If false then the list will be randomized.
	 * Default: true
	 *
	 * @param sequential true to be followed sequentially
	 *
	 */
	public void setSequential(boolean sequential) {
		if(null == env)
			env = new Hashtable();
		// The value is stored inverted under randomizeBrokers: setSequential(true) stores "false".
		// getSequential flips it back.
		env.put("randomizeBrokers",
		        new Boolean(!sequential).toString());
	}

	/**
	 * Sets the sequence of connecting to brokers, sequentially
	 * If true then the brokers will be tried in the order given in the list
	 * If false then the list will be randomized.
	 * Default: true
	 *
	 *
	 */
	public void setSequentialBoolean(Boolean sequential) {
		if(null == env)
			env = new Hashtable();
		// The flag is inverted before storing, as in setSequential. A null argument throws
		// NullPointerException.
		env.put("randomizeBrokers",
		        new Boolean(!sequential.booleanValue()).toString());
	}

	/**
	 * Gets the value for client connecting to brokers sequentally.
     * If true then the brokers will be tried in the order given in the list
     * If false then the list will be randomized (for load-balancing purposes.)
     * Default: true
     *
     * @return boolean 
	 *
	 */
	public boolean getSequential() {
		// Reads as sequential when env is null.
		if(null == env)
			return true;
		String s = (String) env.get("randomizeBrokers");
		// An absent key means sequential. Boolean.valueOf accepts only "true", ignoring case, so
		// any other text, such as "yes", reads as not randomized and therefore sequential.
		return s == null || !Boolean.valueOf(s.trim()).booleanValue();
	}

	/**
	 * Gets the value for client connecting to brokers sequentally
     * If true then the brokers will be tried in the order given in the list
     * If false then the list will be randomized (for load-balancing purposes.)
     * Default: true
     *
     * @return Boolean 
     *
	 */
	public Boolean getSequentialBoolean() {
		// Reads TRUE when env is null.
		if(null == env)
			return Boolean.TRUE;
		String s = (String) env.get("randomizeBrokers");
		// Same rule as getSequential: only a stored "true" makes this false.
		return new Boolean(s == null || !Boolean.valueOf(s.trim()).booleanValue());
	}

	/**
	 * If true then messages sent to topics by clients using this session 
	 * will be persistent, otherwise they will be nonpersistent.
     * Note: these pertain to oneway sends only.
     * Default: false
	 *
	 *
	 */
	public void setPersistentDelivery(boolean persistent) {
		if(null == env)
			env = new Hashtable();
 		// Stored as text for the same reason as loadBalancing.
 		env.put("persistentDelivery",
		        new Boolean(persistent).toString());
	}
    
    /**
     * If true then messages sent to topics by clients using this session
     * will be persistent, otherwise they will be nonpersistent.
     * Note: these pertain to oneway sends only.
     * Default: false
     *
     *
     */
    public void setPersistentDeliveryBoolean(Boolean persistent) {
        if(null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from toString.
        env.put("persistentDelivery", persistent.toString());
    }

    /**
     * Gets the currently set persistent delivery for the topic for this oneway send.
     * If true then messages sent to topics by clients using this session will be
     * persistent, otherwise they will be nonpersistent.
     * Note: these pertain to oneway sends only.
     * Default: false
     * 
     * @return boolean the currently set value
     * 
     *
     */
    public boolean getPersistentDelivery() {
        // Reads false when env is null.
        if(null == env)
            return false;
        String s = (String) env.get("persistentDelivery");
        // Any text other than "true", ignoring case, reads as false.
        return s != null ? Boolean.valueOf(s.trim()).booleanValue() : false;
    }
    
    /**
     * Gets the currently set persistent delivery for the topic for this oneway send.
     * If true then messages sent to topics by clients using this session will be
     * persistent, otherwise they will be nonpersistent.
     * Note: these pertain to oneway sends only.
     * Default: false
     * 
     * @return Boolean 
     *
     */
    public Boolean getPersistentDeliveryBoolean() {
        // Reads FALSE when env is null.
        if(null == env)
            return Boolean.FALSE;
        String s = (String) env.get("persistentDelivery");
        // An absent value reads as FALSE. Only "true", ignoring case, reads as TRUE.
        return s != null ? Boolean.valueOf(s.trim()) : Boolean.FALSE;
    }

    /**
     * Sets the number of messages to prefetch for the session.
     * Used only by the synchronous receiver.
     *
     * @param count prefetch count
     */
    public void setPrefetchCount(int count) {
        // Stored as text by setPrefetchCountInteger.
        setPrefetchCountInteger(new Integer(count));
    }

    /**
     * Gets the number of messages to prefetch for the session.
     * Used only by the synchronous receiver.
     *
     * @return prefetch count
     * Default: -1
     */
    public int getPrefetchCount() {
        return getPrefetchCountInteger().intValue();
    }

    /**
     * Sets the number of messages to prefetch for the session.
     * Used only by the synchronous receiver.
     *
     * @param count prefetch count
     */
    public void setPrefetchCountInteger(Integer count) {
        if(null == env)
            env = new Hashtable();
        // Stored as text because addReferences casts it to String. A null argument throws
        // NullPointerException from toString.
        env.put("prefetchCount", count.toString());
    }

    /**
     * Gets the number of messages to prefetch for the session.
     * Used only by the synchronous receiver.
     *
     * @return prefetch count
     * Default: -1
     */
    public Integer getPrefetchCountInteger() {
        // Reads -1 when env is null.
        if(null == env)
            return new Integer(-1);
        String s = (String)env.get("prefetchCount");
        // An unset value reads as -1. Non-numeric text throws NumberFormatException.
        return s == null ? new Integer(-1) : Integer.valueOf(s.trim());
    }

    /**
     * Sets the prefetch threshold for receiver processing.
     * Used only by the synchronous receiver.
     *
     * @param threshold prefetch threshold
     */
    public void setPrefetchThreshold(int threshold) {
        // Stored as text by setPrefetchThresholdInteger.
        setPrefetchThresholdInteger(new Integer(threshold));
    }

    /**
     * Gets the prefetch threshold for receiver processing.
     * Used only by the synchronous receiver.
     *
     * @return prefetch threshold
     * Default: -1
     */
    public int getPrefetchThreshold() {
        return getPrefetchThresholdInteger().intValue();
    }

    /**
     * Sets the prefetch threshold for receiver processing.
     * Used only by the synchronous receiver.
     *
     * @param threshold prefetch threshold
     */
     public void setPrefetchThresholdInteger(Integer threshold) {
        if(null == env)
            env = new Hashtable();
        // Stored as text because addReferences casts it to String. A null argument throws
        // NullPointerException.
        env.put("prefetchThreshold", threshold.toString());
     }

    /**
     * Gets the prefetch threshold for receiver processing.
     * Used only by the synchronous receiver.
     *
     * @return prefetch threshold
     * Default: -1
     */
     public Integer getPrefetchThresholdInteger() {
        // Reads -1 when env is null.
        if(null == env)
            return new Integer(-1);
        String s = (String)env.get("prefetchThreshold");
        // An unset value reads as -1, as for the prefetch count.
        return s == null ? new Integer(-1) : Integer.valueOf(s.trim());
     }

	/**
	 * Only used when using the Login SPI.  Give derived ConnectionFactory a
	 * chance to override and perform the binding as is most appropriate.  The
	 * default behavior is to create the login SPI object once and store it
	 * in the environment.
	 *  
	 * @throws JMSSecurityException
	 */
	protected void checkSPILoginBind() throws JMSSecurityException {
        
        if(env != null) {
            // The login object is created at most once per environment table, and later
            // connections reuse the stored instance. When creation returns null, nothing is stored
            // and the next connection tries again.
            if(!env.containsKey(LOGIN_SPI_OBJECT)) {
            
                ILogin spiObject = SessionConfig.createILoginInstance((String)env.get("login_spi_classname"));
            
                if(spiObject != null) {
                    // Stored under LOGIN_SPI_OBJECT, which is the key containsKey checks above.
                    env.put(LOGIN_SPI_OBJECT, spiObject);
                }
            }
        }
    }

    public javax.jms.Connection createConnection() throws JMSException {
        // Uses the factory's default credentials, which may be null if they were set that way
        // through the setters.
        return createConnection(defaultUserName,defaultPassword);
    }

    public javax.jms.Connection createConnection(String userName,String password) throws JMSException {

    	// Must run before the Connection is built so the login object is already in the env that
    	// the connection receives.
    	checkSPILoginBind();
     
		// Only brokerURL reaches the connection; brokerHostName, brokerPort and brokerProtocol are
		// not passed. The env reference is handed over too, so a login object stored by
		// checkSPILoginBind goes with it.
		return new progress.message.jimpl.Connection(brokerURL, 
														connectID, 
		                                                userName,
		                                                password,
		                                                applet,
		                                                clientID,
                                                        env);
	}

    /**
     * Sets the default size of a transaction in a message batch.
     * This enables the broker to process transactions in a more
     * efficient manner.
     *
     * @param the default size of the transaction
     */
    public void setDefaultTxnBatchSize(int size) {
        // Stored as an Integer by setDefaultTxnBatchSizeInteger.
        setDefaultTxnBatchSizeInteger(new Integer(size));
    }

    /**
     * Checks the default size of a message batch.
     *
     * @return the default size of a message batch.
     */
    public int getDefaultTxnBatchSize() {
        return getDefaultTxnBatchSizeInteger().intValue();
    }

    /**
     * Sets the default size of a transaction in a message batch.
     * This enables the broker to process transactions in a more
     * efficient manner.
     *
     * @param the default size of the transaction
     */
    public void setDefaultTxnBatchSizeInteger(Integer size) {
        if (null == env)
            env = new Hashtable();
        // Stored as an Integer, not text; addReferences formats it through getDefaultTxnBatchSize.
        env.put("defaultTxnBatchSize", size);
    }

    /**
     * Checks the default size of a message batch.
     * @return the default size of a message batch.
     */
    public Integer getDefaultTxnBatchSizeInteger() {
        // Reads 51200 when env is null.
        if (null == env)
            return new Integer(51200);
        Integer value = null;
        value = (Integer) env.get("defaultTxnBatchSize");
        // 51200 applies whenever nothing was set, because setDefaultProperties does not store it.
        return value == null? new Integer(51200): value;
    }

    /**
     * Retrieves whether messages published to multiple topics are split
     * into a delivery per topic. Defaults to false.
     */
    public Boolean getSplitMultiTopicDelivery() {
        // Reads false when env is null.
        if (null == env)
            return new Boolean(false);
        Boolean value = (Boolean) env.get("MULTI_TOPIC_SPLIT_DELIVERY");
        // An absent key means no split delivery, matching the default stored by
        // setDefaultProperties.
        return value == null ? new Boolean(false) : value;
    }

    /**
     * Sets whether messages sent to multiple topics are split into a
     * delivery per topic.
     */
    public void setSplitMultiTopicDelivery(Boolean value){
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put("MULTI_TOPIC_SPLIT_DELIVERY", value); 
    }
    
   /**
    * Retrieves the user set QOP cache size.
    */
    public Integer getQopCacheSize(){
        // Reads 128 when env is null.
        if (null == env)
            return new Integer(128);
        Integer value = (Integer) env.get("QOP_CACHE_SIZE");
        // This is the same 128 that setDefaultProperties stores.
        return value == null ? new Integer(128) : value;
    }

    /**
     * Sets the user preferred  QOP cache size.
     */
    public void setQopCacheSize(Integer value){
        if(null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put("QOP_CACHE_SIZE", value); 
    }

    /**
     * Retrieves the destination max deliver count.
     * 0 indicates an infinite delivery limit.
     */
    public Integer getMaxDeliveryCount() {
        // Reads 0 when env is null.
        if (null == env)
            return new Integer(0);
        Integer value = null;
        value = (Integer) env.get("MAX_DELIVERY_COUNT");
        // 0 means no delivery limit and matches the default from setDefaultProperties.
        return value == null ? new Integer(0) : value;
    }

    /**
     * Sets the default max delivery count.
     **/
    public void setMaxDeliveryCount(Integer deliveryCount) {
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put("MAX_DELIVERY_COUNT", deliveryCount);
    }
    
    /**
     * Sets the maximum threshold for how deep the message window on the send side of the IO channel can be.
     * 
     * When flow control is enabled the window size will increase based on demand (if no messages are waiting on flow
     * control) in order to gain the best throughput but also keep the system memory consumption at its minimum.<br>
     * Setting the threshold to null means that no threshold is set and the upper windows size is primarily decided by
     * the computers operating system.
     * <br><br>
     * Default value (null).  
     */
    public void setMaxSendBufferSize(Integer maxThresholdValue) {
        if (null == env) env = new Hashtable();
        // Null removes the key instead of storing it, because Hashtable rejects null values. The
        // getter then returns null, meaning no threshold. The other buffer setters below follow
        // the same rule.
        if (null == maxThresholdValue) {
            env.remove("MAX_IO_SEND_BUFFER_SIZE");
        } else {
            env.put("MAX_IO_SEND_BUFFER_SIZE", maxThresholdValue);
        }
    }
    
    /**
     * Retrieve the maximum threshold for how deep the message window on the send side of the IO channel can be.
     * 
     * If no value is set null is returned, in this case the window size is decided by the OS.
     * 
     * @return The upper threshold value of the send message window. 
     */
    public Integer getMaxSendBufferSize() {
        if (null == env) return null;
        // Returns null when nothing was set or env is null.
        return (Integer)env.get("MAX_IO_SEND_BUFFER_SIZE");
    }
    
    /**
     * Sets the minimum threshold for how deep the message window on the send side of the IO channel.
     * 
     * When using messaging over high latency network the sliding message window must not decrease to its minimum
     * or the throughput performance will be heavily degraded. Increase the threshold if you suspect throughput
     * problems.<br>
     * Setting the threshold to null means that no threshold is set and messaging may suffer badly due to flow control. 
     * <br>
     * <br>
     * Default value (null).  
     */
    public void setMinSendBufferSize(Integer value) {
        if (null == env) env = new Hashtable();
        if (null == value) {
            // Null clears the lower threshold; the getter then returns null.
            env.remove("MIN_IO_SEND_BUFFER_SIZE");
        } else {
            env.put("MIN_IO_SEND_BUFFER_SIZE", value);
        }
    }
        
    /**
     * Retrieve the minimum threshold for how deep the message window on the send side of the IO channel can be.
     * 
     * @return The lower threshold value of the send message window. 
     */    
    public Integer getMinSendBufferSize() {
        if (null == env) return null;
        // Returns null when no lower threshold was set.
        return (Integer)env.get("MIN_IO_SEND_BUFFER_SIZE");
    }
   
    /**
     * Sets the initial threshold for how deep the message window on the send side of an IO channel can be.
     * It is recommended that you first set minimum and maximum values and tune it from that point on.
     * <br>
     * Default value (null).  
     */
    public void setInitialSendBufferSize(Integer value) {
        if (null == env) env = new Hashtable();
        if (null == value) {
            // Null clears the initial send threshold rather than storing it.
            env.remove("INITIAL_IO_SEND_BUFFER_SIZE");
        } else {
            env.put("INITIAL_IO_SEND_BUFFER_SIZE", value);
        }
    }
    
    /**
     * Retrieve the initial threshold for how deep the message window on the send side of IO channel can be.
     * 
     * @return The initial threshold value of the send message window. 
     */        
    public Integer getInitialSendBufferSize() {
        if (null == env) return null;
        // Returns null when no initial threshold was set.
        return (Integer)env.get("INITIAL_IO_SEND_BUFFER_SIZE");
    }
    
    /**
     * Sets the maximum upper threshold for how deep the message window on the receive side of the IO channel can be.
     * 
     * When flow control is enabled the window size will increase based on demand (if no messages are waiting on flow
     * control) in order to gain the best throughput but also keep the system memory consumption at its minimum.<br>
     * Setting the threshold to null means that no threshold is set and the upper windows size is primarily decided by
     * the computers operating system.
     * 
     * <br><br>
     * Default value (null).  
     */
    public void setMaxRcvBufferSize(Integer value) {
        if (null == env) env = new Hashtable();
        if (null == value) {
            // Null clears the upper receive threshold; the getter then returns null.
            env.remove("MAX_IO_RCV_BUFFER_SIZE");
        } else {
            env.put("MAX_IO_RCV_BUFFER_SIZE", value);
        }
    }

    /**
     * Retrieve the maximum threshold for how deep the message window on the receive side of the IO channel can be.
     * 
     * @return The upper threshold value of the receive message window. 
     */    
    public Integer getMaxRcvBufferSize() {
        if (null == env) return null;
        // Returns null when no upper receive threshold was set.
        return (Integer)env.get("MAX_IO_RCV_BUFFER_SIZE");
    }

    /**
     * Sets the minimum lower threshold for how deep the message window on the receive side of the IO channel can be.
     * 
     * When using messaging over high latency network the sliding message window must not decrease to its minimum
     * or the throughput performance will be heavily degraded. Increase the threshold if you suspect throughput
     * problems.<br>
     * Setting the threshold to null means that no threshold is set and messaging may suffer badly due to flow control. 
     * <br>
     * <br>
     * Default value (null).  
     */    
    public void setMinRcvBufferSize(Integer value) {
        if (null == env) env = new Hashtable();
        if (null == value) {
            // Null clears the lower receive threshold rather than storing it.
            env.remove("MIN_IO_RCV_BUFFER_SIZE");
        } else {
            env.put("MIN_IO_RCV_BUFFER_SIZE", value);
        }
    }

    /**
     * Retrieve the minimum threshold for how deep the message window on the receive side of the IO channel can be.<br>
     * 
     * If no value is set null is returned, in this case the window size is decided by the OS.
     * 
     * @return The lower threshold value of the receive message window. 
     */        
    public Integer getMinRcvBufferSize() {
        if (null == env) return null;
        // Returns null when no lower receive threshold was set.
        return (Integer)env.get("MIN_IO_RCV_BUFFER_SIZE");
    }
    
    /**
     * Sets the initial threshold for how deep the message window on the receive side of an IO channel can be.
     * It is recommended that you first set minimum and maximum values and tune it from that point on.
     */
    public void setInitialRcvBufferSize(Integer value) {
        if (null == env) env = new Hashtable();
        if (null == value) {
            // Null clears the initial receive threshold rather than storing it.
            env.remove("INITIAL_IO_RCV_BUFFER_SIZE");
        } else {
            env.put("INITIAL_IO_RCV_BUFFER_SIZE", value);
        }
    }

    /**
     * Retrieve the initial threshold for how deep the message window on the receive side of IO channel can be.
     * 
     * @return The initial threshold value of the receive message window. 
     */    
    public Integer getInitialRcvBufferSize() {
        if (null == env) return null;
        // Returns null when no initial receive threshold was set.
        return (Integer)env.get("INITIAL_IO_RCV_BUFFER_SIZE");
    }

    public final void setAsynchronousDeliveryMode(Integer value)
            throws IllegalArgumentException {
        // Only the three values from Constants are accepted. Null equals none of them and is
        // rejected with the message "null".
        if (!Constants.ASYNC_DELIVERY_MODE_DEFAULT.equals(value) &&
                !Constants.ASYNC_DELIVERY_MODE_DISABLED.equals(value) &&
                !Constants.ASYNC_DELIVERY_MODE_ENABLED.equals(value)) {
            throw new IllegalArgumentException(""+value);
        }
        if (null == env) {
            env = new Hashtable();
        }
        // Stored only after the check above, so one of the three accepted values is always what is
        // kept.
        env.put("ASYNCHRONOUS_DELIVERY_MODE", value);
    }

    public final Integer getAsynchronousDeliveryMode() {
        Integer mode = null;
        // The env null check lets this getter run even before any defaults were applied.
        if (env != null) {
            mode = (Integer) env.get("ASYNCHRONOUS_DELIVERY_MODE");
        }
        // Falls back to the static default when env is null or the key is absent.
        return (mode != null) ? mode : ASYNCHRONOUS_DELIVERY_MODE_DEFAULT;
    }

    public final void setDeliveryCloseTimeout(Long timeout)
            throws IllegalArgumentException {
        if (timeout == null) {
            throw new IllegalArgumentException(""+timeout);
        }
        // -1 is allowed and anything below it is rejected. The null check must come first because
        // this comparison unboxes.
        if (timeout < -1) {
            throw new IllegalArgumentException(""+timeout);
        }
        if (null == env) {
            env = new Hashtable();
        }
        // Stored as a Long; getDeliveryCloseTimeout casts it back.
        env.put("DELIVERY_CLOSE_TIMEOUT", timeout);
    }

    public final Long getDeliveryCloseTimeout() {
        Long timeout = null;
        // The env null check lets this getter run even before any defaults were applied.
        if (env != null) {
            timeout = (Long) env.get("DELIVERY_CLOSE_TIMEOUT");
        }
        // Falls back to the static default of 0 when env is null or the key is absent.
        return (timeout != null) ? timeout : DELIVERY_CLOSE_TIMEOUT_DEFAULT;
    }

    public final void setDeliveryDoubtWindow(Integer window)
            throws IllegalArgumentException {
        if (window == null) {
            throw new IllegalArgumentException(""+window);
        }
        // Zero is allowed and negative values are rejected. The null check must come first because
        // this comparison unboxes.
        if (window < 0) {
            throw new IllegalArgumentException(""+window);
        }
        if (null == env) {
            env = new Hashtable();
        }
        // Stored as an Integer; getDeliveryDoubtWindow casts it back.
        env.put("DELIVERY_DOUBT_WINDOW", window);
    }

    public final Integer getDeliveryDoubtWindow() {
        Integer window = null;
        // The env null check lets this getter run even before any defaults were applied.
        if (env != null) {
            window = (Integer) env.get("DELIVERY_DOUBT_WINDOW");
        }
        // Falls back to the static default of 0 when env is null or the key is absent.
        return (window != null) ? window : DELIVERY_DOUBT_WINDOW_DEFAULT;
    }

    /*
     * Actional specific methods
     */

    public void setEnableActionalInstrumentation(boolean enable) {
        if (null == env)
            env = new Hashtable();
        env.put(LG_ENABLED, new Boolean(enable));
    }

    public void setEnableActionalInstrumentationBoolean(Boolean enable) {
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException from Hashtable.put.
        env.put(LG_ENABLED, enable);
    }

    public boolean getEnableActionalInstrumentation() {
        // Unboxes the stored Boolean, which setDefaultProperties fills with false.
        return ((Boolean) env.get(LG_ENABLED)).booleanValue();
    }

    public Boolean getEnableActionalInstrumentationBoolean() {
        return ((Boolean) env.get(LG_ENABLED));
    }

    /**
     * @deprecated
     * Use setLGDownStreamNodeType instead
     */
    public void setRequireActionalJMSNode(boolean require) {
        if (null == env)
            env = new Hashtable();
        // false leaves the stored node type as it is; it does not reset it to -1.
        if (require)
            setLGDownStreamNodeType(SessionConfig.LG_NODE_TYPE_JMS);
    }

    /**
     * @deprecated
     * Use setLGDownStreamNodeType instead
     */
    public void setRequireActionalJMSNodeBoolean(Boolean require) {
        if (null == env)
            env = new Hashtable();
        // A null argument throws NullPointerException here. false leaves the node type unchanged.
        if (require.booleanValue())
            setLGDownStreamNodeType(SessionConfig.LG_NODE_TYPE_JMS);
    }

    /**
     * @deprecated
     * Use getLGDownStreamNodeType instead
     */
    public boolean getRequireActionalJMSNode() {
        // Any type other than 1, including the default -1, reads as false.
        return getLGDownStreamNodeType() == SessionConfig.LG_NODE_TYPE_JMS;
    }

    /**
     * @deprecated
     * Use getLGDownStreamNodeType instead
     */
    public Boolean getRequireActionalJMSNodeBoolean() {
        int type = getLGDownStreamNodeType();
        // Only type 1 gives TRUE.
        return new Boolean(type == SessionConfig.LG_NODE_TYPE_JMS);
    }

    public void setLGDownStreamNodeType(int type) {
        if (null == env)
            env = new Hashtable();
        env.put(LG_DOWN_STREAM_NODE_TYPE, new Integer(type));
    }

    public int getLGDownStreamNodeType() {
        Integer type = (Integer) env.get(LG_DOWN_STREAM_NODE_TYPE);
        // A missing key reads as -1, the same value setDefaultProperties stores.
        return type != null ? type.intValue() : SessionConfig.LG_NODE_TYPE_DEFAULT;
    }
}
