/*
 * Rebuilds JMS destinations and connection factories from the javax.naming.Reference objects that
 * a JNDI lookup hands to this ObjectFactory. getObjectInstance branches on the reference's class
 * name. Topic and Queue are built from a single "name" address, and a MultiTopic is read back from
 * serialized bytes in a "subject" address. For the six connection-factory class names, each
 * present address is copied into a fresh Hashtable, sometimes parsed into Boolean, Integer or Long
 * first, and one make* helper turns that table into the factory. Objects that are not references
 * are passed through or rejected by class name. Class objects used for the name checks are loaded
 * lazily and cached in static fields shared by all instances.
 */
package progress.message.jclient;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import progress.message.jclient.xa.XAConnectionFactory;
import progress.message.jclient.xa.XAQueueConnectionFactory;
import progress.message.jclient.xa.XATopicConnectionFactory;

/**
 * Holds no instance state; the only shared state is the static Class cache at the end, so one
 * instance can serve any number of lookups.
 */
public class AdministeredObjectFactory implements ObjectFactory {

    /** Version of the Encoding/Decoding of the Administered objects */
    public final static String VERSION_ID = "versionID";
    public final static String CUR_VERSION = "5.0.2";

    // V2000 is the version implied when VERSION_ID is not set
    public final static String VERSION_2000 = "2000";

    /**
     * Known encoding labels. Because versions are compared lexically with String.compareTo, each
     * of these sorts above VERSION_2000: "2000.1" and "2000.5" extend "2000", while "3.0" through
     * "5.0.2" start with a digit greater than '2'.
     */
    public final static String VERSION_20001 = "2000.1";

    public final static String VERSION_20005 = "2000.5";

    public final static String VERSION_30 = "3.0";

    public final static String VERSION_35 = "3.5";

    public final static String VERSION_351 = "3.5.1";

    public final static String VERSION_40 = "4.0";

    public final static String VERSION_401 = "4.0.1";

    public final static String VERSION_50 = "5.0";

    public final static String VERSION_502 = "5.0.2";

    /**
     * RefAddr type names read from the Reference and reused as keys in the environment table.
     * BROKER_URL, USERNAME and PASSWORD must be present in every connection-factory reference,
     * because their RefAddr is dereferenced without a null check; the others are optional.
     */
    public final static String BROKER_URL = "brokerURL";
    public final static String USERNAME = "defaultUserName";
    public final static String PASSWORD = "defaultPassword";
    public final static String CONNECT_ID = "connectID";
    public final static String CLIENT_ID = "clientID";
    public final static String BROKER_LIST = "brokerList";
    public final static String RANDOMIZE_BROKERS = "randomizeBrokers";
    public final static String BROKER_RANDOM_FACTORS = "brokerRandomFactors";
    public final static String LOAD_BALANCING = "loadBalancing";
    public final static String CLIENT_DATA = "clientData";
    public final static String PERSISTENT_DELIVERY = "persistentDelivery";
    public final static String MONITOR_INTERVAL = "monitorInterval";
    public final static String LOGIN_SPI_CLASS_NAME = "login_spi_classname";
    public final static String SELECTOR_AT_BROKER = "selectorAtBroker";
    public final static String PING_INTERVAL = "pingInterval";
    public final static String PRETETCH_COUNT = "prefetchCount";
    public final static String PRETETCH_THRESHOLD = "prefetchThreshold";
    public final static String FAULT_TOLERANT = "faultTolerant";
    public final static String FAULT_TOLERANT_RECONNECT_TIMEOUT = "faultTolerantReconnectTimeout";
    public final static String INITIAL_CONNECT_TIMEOUT = "initialConnectTimeout";
    public final static String CLIENT_TRANSACTION_BUFFER_SIZE = "clientTransactionBufferSize";
    public final static String DURABLE_SUBSCRIBER_MESSAGE_ORDER = "durableSubscriberMessageOrder";
    /** Default transaction commit batch size.
     */
    public final static int DEFAULT_TXN_BATCH_SIZE = 50 * 1024;

    /** Property name to define the default transaction commit batch size.
     */
    public final static String DEFAULT_TXN_BATCH_SIZE_PROPERTY = "defaultTxnBatchSize";

    /** FLOW_TO_DISK property name.
      */
    public final static String FLOW_TO_DISK_PROPERTY= "FLOW_TO_DISK";

    /** FLOW_TO_DISK default.
      */
    public final static int DEFAULT_FLOW_TO_DISK= 0;

    /** Property name to define a timeout that can be used for socket connects.
     */
    public final static String SOCKET_CONNECT_TIMEOUT_PROPERTY = "SOCKET_CONNECT_TIMEOUT";

    /** Default value for a timeout that can be used for socket connects.
     */
    public final static int DEFAULT_SOCKET_CONNECT_TIMEOUT = 0;

    /** Property name used to control MultiTopic split delivery.
     */
    public final static String SPLIT_MULTITOPIC_DELIVERY_PROPERTY = "MULTI_TOPIC_SPLIT_DELIVERY";

    /** Property default used to control MultiTopic split delivery.
     */
    public final static boolean SPLIT_MULTITOPIC_DELIVERY_DEFAULT = false;

    /** Property name used to control the QOP cache size.
     */
    public final static String QOP_CACHE_SIZE_PROPERTY = "QOP_CACHE_SIZE";

    /** Default QOP cache size.
     */
    public final static int QOP_CACHE_SIZE_DEFAULT = 128;

    /** Property name used to control the maximum number of delivery attempts being made to a client.
     */
    public final static String MAX_DELIVERY_COUNT_PROPERTY = "MAX_DELIVERY_COUNT";

    /** Default value used to control the maximum number of delivery attempts being made to a client.
     */
    public final static int MAX_DELIVERY_COUNT_DEFAULT = 0;

    /** Property name to control the maximum size of a client IO Send buffer.
     */
    public final static String MAX_IO_SEND_BUFFER_SIZE_PROPERTY = "MAX_IO_SEND_BUFFER_SIZE";

    /** Property name to control the maximum size of a client IO Receive buffer.
     */
    public final static String MAX_IO_RCV_BUFFER_SIZE_PROPERTY = "MAX_IO_RCV_BUFFER_SIZE";

    /** Property name to control the minimum size of a client IO Send buffer.
     */
    public final static String MIN_IO_SEND_BUFFER_SIZE_PROPERTY = "MIN_IO_SEND_BUFFER_SIZE";

    /** Property name to control the minimum size of a client IO Receive buffer.
     */
    public final static String MIN_IO_RCV_BUFFER_SIZE_PROPERTY = "MIN_IO_RCV_BUFFER_SIZE";

    /** Property name to control the initial size of a client IO Send buffer.
     */
    public final static String INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY = "INITIAL_IO_SEND_BUFFER_SIZE";

    /** Property name to control the initial size of a client IO Receive buffer.
     */
    public final static String INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY = "INITIAL_IO_RCV_BUFFER_SIZE";

    /** Property used to control the delivery mode.
     */
    public final static String ASYNCHRONOUS_DELIVERY_MODE_PROPERTY = "ASYNCHRONOUS_DELIVERY_MODE";

    /** Property used to specify a delivery close timeout.
     */
    public final static String DELIVERY_CLOSE_TIMEOUT_PROPERTY = "DELIVERY_CLOSE_TIMEOUT";

    /** Property used to specify a delivery doubt window.
     */
    public final static String DELIVERY_DOUBT_WINDOW_PROPERTY = "DELIVERY_DOUBT_WINDOW";

    /** Initial capacity of the connection factory environment.
     */
    private final static int NUM_PROPERTIES = 40;

    /** XATopicConnectionFactory
     */
    private static final String XATOPICCONNECTIONFACTORY_CLASSNAME = "progress.message.jclient.xa.XATopicConnectionFactory";

    /** XAQueueConnectionFactory
     */
    private static final String XAQUEUECONNECTIONFACTORY_CLASSNAME = "progress.message.jclient.xa.XAQueueConnectionFactory";

    /** XAConnectionFactory
     */
    private static final String XACONNECTIONFACTORY_CLASSNAME = "progress.message.jclient.xa.XAConnectionFactory";

    /**
     * Public no-argument constructor, which the JNDI naming manager needs in order to create the
     * factory from its class name.
     */
    public AdministeredObjectFactory() {
    }

    /**
     * Returns the rebuilt object, the input itself for a known serializable class, or null. The
     * name, ctx and env arguments are not read; the result depends only on obj. A failed parse or
     * a missing required address surfaces as an exception thrown to the caller.
     */
    public Object getObjectInstance(Object obj, Name name, Context ctx, java.util.Hashtable env) throws Exception {
        Object retObj = null;
        Reference ref;

        // Anything that is not a Reference skips every branch below and goes straight to the
        // serializable fallback at the end.
        if (obj instanceof Reference) {
            ref = (Reference)obj;
        }
        else {
            ref = null;
        }

        if (ref != null) {
            // Matching is by fully qualified name against the cached Class objects' getName, so
            // the reference must carry the exact class name, not a subclass or interface name.
            String className = ref.getClassName();

            // First create Topic or Queue objects
            if (className.equals((topicClass == null ? (topicClass = classForName("progress.message.jclient.Topic")) : topicClass).getName()) ||
                className.equals((queueClass == null ? (queueClass = classForName("progress.message.jclient.Queue")) : queueClass).getName())) {

                // The "name" address must exist and hold a String; that string becomes the
                // destination name for whichever of the two types matched.
                String dest = (String)ref.get("name").getContent();
                // The outer test accepted Topic or Queue, so anything that is not Topic here must
                // be Queue.
                if (className.equals((topicClass == null ? (topicClass = classForName("progress.message.jclient.Topic")) : topicClass).getName())) {
                    retObj = new Topic(dest);
                } else {
                    retObj = new Queue(dest);
                }
            }
            // MultiTopic objects
            else if (className.equals((multiTopicClass == null ? (multiTopicClass = classForName("progress.message.jimpl.MultiTopic")) : multiTopicClass).getName())) {
                // "subject" holds a byte array. The ObjectInputStream constructor reads the
                // serialization stream header at once, so the bytes must begin with a valid header
                // or construction throws before any field is read.
                byte [] buf = (byte [])ref.get("subject").getContent();
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                // The instance from DestinationFactory.createMultiTopic is cast to
                // progress.message.jimpl.MultiTopic so that initFromStream can fill it; the cast
                // fails at run time if the returned object is not that class.
                MultiTopic mt = DestinationFactory.createMultiTopic();
                ((progress.message.jimpl.MultiTopic)mt).initFromStream(new ObjectInputStream(bais));
                retObj = mt;
            }
            // ConnectionFactory objects
            else if (className.equals((topicConnectionFactoryClass == null ? (topicConnectionFactoryClass = classForName("progress.message.jclient.TopicConnectionFactory")) : topicConnectionFactoryClass).getName()) ||
                     className.equals((queueConnectionFactoryClass == null ? (queueConnectionFactoryClass = classForName("progress.message.jclient.QueueConnectionFactory")) : queueConnectionFactoryClass).getName()) ||
                     className.equals((connectionFactoryClass == null ? (connectionFactoryClass = classForName("progress.message.jclient.ConnectionFactory")) : connectionFactoryClass).getName()) ||
                     className.equals(XAQUEUECONNECTIONFACTORY_CLASSNAME) ||
                     className.equals(XATOPICCONNECTIONFACTORY_CLASSNAME) ||
                     className.equals(XACONNECTIONFACTORY_CLASSNAME) ) {

                // first, determine which version, if present
                String version = VERSION_2000;  // default is 2000 (no version id yet)
                // With no versionID address the version stays "2000". Later it only gates the
                // client ID, through a lexical compareTo against "2000": "2000.1" is greater,
                // "3.0" is greater, and "2000" itself is not.
                if (ref.get(VERSION_ID) != null) {
                    version = (String) ref.get(VERSION_ID).getContent();
                }

                // Hashtable rejects null values with NullPointerException, which is why every put
                // below is guarded by a null check on the address content.
                Hashtable cfEnv = new Hashtable(NUM_PROPERTIES);

                // Required: if the reference has no brokerURL address, ref.get returns null and
                // the getContent call throws.
                String brokerURL = (String) ref.get(BROKER_URL).getContent();
                if (brokerURL != null) {
                    cfEnv.put(BROKER_URL, brokerURL);
                }

                // the connect id is optional
                RefAddr connectIDRef = ref.get(CONNECT_ID);
                // An absent connectID address leaves the key out of the table, and the make*
                // helpers then pass null for it.
                if (connectIDRef!=null) {
                    String connectID = (String) connectIDRef.getContent();
                    if (connectID != null) {
                        // a connectID of "" will come back as '""'
                        if (connectID.compareTo("\"\"") == 0) {
                            // Only the exact two-character value "" (two double quotes) is mapped
                            // to the empty string. A value that is already empty, or any other
                            // text, is stored unchanged by the else branch.
                            cfEnv.put(CONNECT_ID, "");
                        }
                        else {
                            cfEnv.put(CONNECT_ID, connectID);
                        }
                    }
                }

                // Username and Password
                String username = (String) ref.get(USERNAME).getContent();
                // Same rule as brokerURL: the defaultUserName address is required, though its
                // content may be null and is then simply not stored.
                if (username != null) {
                    cfEnv.put(USERNAME, username);
                }
                // The defaultPassword address is likewise required, and its content is skipped
                // when null.
                String password = (String) ref.get(PASSWORD).getContent();
                if (password != null) {
                    cfEnv.put(PASSWORD, password);
                }

                // Other properties...
                RefAddr ra = null;
                // The string-valued options from here on are stored as the raw String content,
                // without parsing.
                if( (ra=ref.get(BROKER_LIST)) != null) {
                    String bList = (String)ra.getContent();
                    if( bList != null ) {
                        cfEnv.put(BROKER_LIST,bList);
                    }
                }
                if( (ra=ref.get(RANDOMIZE_BROKERS)) != null) {
                    String rBrokers = (String)ra.getContent();
                    if( rBrokers != null ) {
                        cfEnv.put(RANDOMIZE_BROKERS,rBrokers);
                    }
                }
                if( (ra=ref.get(BROKER_RANDOM_FACTORS)) != null) {
                    String brFactors = (String)ra.getContent();
                    if( brFactors != null ) {
                        cfEnv.put(BROKER_RANDOM_FACTORS,brFactors);
                    }
                }
                if( (ra=ref.get(LOAD_BALANCING)) != null) {
                    String loadBalancing = (String) ra.getContent();
                    if( loadBalancing != null ) {
                        cfEnv.put(LOAD_BALANCING,loadBalancing);
                    }
                }
                if( (ra=ref.get(CLIENT_DATA)) != null) {
                    String clientData = (String)ra.getContent();
                    if( clientData != null ) {
                        cfEnv.put(CLIENT_DATA,clientData);
                    }
                }
                if( (ra=ref.get(PERSISTENT_DELIVERY)) != null) {
                    String persistentDelivery = (String) ra.getContent();
                    if( persistentDelivery != null ) {
                        cfEnv.put(PERSISTENT_DELIVERY,persistentDelivery);
                    }
                }
                if( (ra=ref.get(SELECTOR_AT_BROKER)) != null ) {
                    String selector_at_broker = (String) ra.getContent();
                    if( selector_at_broker != null ) {
                        // new Boolean(String) yields true only for "true" in any letter case.
                        // "TRUE" gives true, while "yes", "1" or " true" with a leading space give
                        // false.
                        cfEnv.put(SELECTOR_AT_BROKER,new Boolean(selector_at_broker));
                    }
                }
                if( (ra=ref.get(LOGIN_SPI_CLASS_NAME)) != null) {
                    String loginClassName = (String) ra.getContent();
                    if( loginClassName != null ) {
                        cfEnv.put(LOGIN_SPI_CLASS_NAME,loginClassName);
                    }
                }
                // The key is a literal rather than a named constant. Boolean.valueOf applies the
                // same true-only-for-"true" rule as above.
                if( (ra=ref.get("EnableLocalStore")) != null) {
                    String sLocalStore =  (String) ra.getContent();
                    if( sLocalStore != null ) {
                        cfEnv.put("EnableLocalStore", Boolean.valueOf(sLocalStore));
                    }
                }
                if( (ra=ref.get("LocalStoreDirectory")) != null) {
                    String  sLocalStoreDirectory = (String) ra.getContent();
                    if( sLocalStoreDirectory != null ) {
                        cfEnv.put("LocalStoreDirectory",sLocalStoreDirectory);
                    }
                }
                if( (ra=ref.get("LocalStoreSize")) != null) {
                    String sLocalStoreSize = (String) ra.getContent();
                    if( sLocalStoreSize != null ) {
                        // Parsed eagerly, so a value such as "10MB" throws NumberFormatException
                        // here and the whole lookup fails instead of skipping this option.
                        cfEnv.put("LocalStoreSize", Long.valueOf(sLocalStoreSize));
                    }
                }

                if( (ra=ref.get("ReconnectTimeout")) != null) {
                    String  sReconnectTimeout = (String) ra.getContent();
                    if( sReconnectTimeout != null ) {
                        // Stored as Integer; a non-numeric or out-of-int-range value throws
                        // NumberFormatException and aborts the lookup.
                        cfEnv.put("ReconnectTimeout", Integer.valueOf(sReconnectTimeout));
                    }
                }

                if( (ra=ref.get("ReconnectInterval")) != null) {
                    String  sReconnectInterval = (String) ra.getContent();
                    if( sReconnectInterval != null ) {
                        cfEnv.put("ReconnectInterval", Integer.valueOf(sReconnectInterval));
                    }
                }

                if( (ra=ref.get(PING_INTERVAL)) != null) {
                    String pingIntervalStr = (String) ra.getContent();
                    if( pingIntervalStr != null ) {
                        // Unlike the timeouts, the ping interval is kept as a String, so no number
                        // check happens at lookup time.
                        cfEnv.put(PING_INTERVAL,pingIntervalStr);
                    }
                }
                if( (ra=ref.get(PRETETCH_COUNT)) != null) {
                    String prefetchCountStr = (String) ra.getContent();
                    if( prefetchCountStr != null ) {
                        cfEnv.put(PRETETCH_COUNT,prefetchCountStr);
                    }
                }
                if( (ra=ref.get(PRETETCH_THRESHOLD)) != null) {
                    String prefetchThresholdStr = (String) ra.getContent();
                    if( prefetchThresholdStr != null ) {
                        cfEnv.put(PRETETCH_THRESHOLD,prefetchThresholdStr);
                    }
                }

                if ((ra = ref.get(FAULT_TOLERANT)) != null) {
                    String faultTolerantString = (String) ra.getContent();
                    if (faultTolerantString != null) {
                        // This is the only value that is trimmed before parsing: " true " gives
                        // true here, whereas the same text gives false for selectorAtBroker or the
                        // other boolean keys.
                        cfEnv.put(FAULT_TOLERANT, new Boolean(faultTolerantString.trim()));
                    }
                }

                if ((ra = ref.get(FAULT_TOLERANT_RECONNECT_TIMEOUT)) != null) {
                    String timeoutString = (String) ra.getContent();
                    if ( ( timeoutString != null ) ) {
                        // No trimming before the Integer parse, so " 30" throws
                        // NumberFormatException while "30" is stored as 30.
                        cfEnv.put(FAULT_TOLERANT_RECONNECT_TIMEOUT,
                                new Integer(timeoutString));
                    }
                }

                if ((ra = ref.get(INITIAL_CONNECT_TIMEOUT)) != null) {
                    String timeoutString = (String) ra.getContent();
                    if ( ( timeoutString != null ) ) {
                        // Same parsing as the fault-tolerant timeout: a base-10 int with no
                        // surrounding whitespace, or the lookup fails.
                        cfEnv.put(INITIAL_CONNECT_TIMEOUT,
                                new Integer(timeoutString));
                    }
                }

                if ((ra = ref.get(CLIENT_TRANSACTION_BUFFER_SIZE)) != null) {
                    String bufferSizeStr = (String) ra.getContent();
                    if (bufferSizeStr != null) {
                        // Stored as Long, so values above Integer.MAX_VALUE such as "3000000000"
                        // are accepted here.
                        cfEnv.put(CLIENT_TRANSACTION_BUFFER_SIZE, new Long(bufferSizeStr));
                    }
                }

                if ((ra = ref.get(DURABLE_SUBSCRIBER_MESSAGE_ORDER)) != null) {
                    String pref =
                        (String) ra.getContent();
                    if (pref != null) {
                        // Same true-only-for-"true" Boolean rule, with no trimming.
                        cfEnv.put(DURABLE_SUBSCRIBER_MESSAGE_ORDER,
                          new Boolean(pref));
                    }
                }

                if( (ra=ref.get(MONITOR_INTERVAL)) != null) {
                    String monitorIntervalStr = (String) ra.getContent();
                    if( monitorIntervalStr != null ) {
                        // Kept as a String, like pingInterval.
                        cfEnv.put(MONITOR_INTERVAL,monitorIntervalStr);
                    }
                }
                if ( (ra = ref.get(DEFAULT_TXN_BATCH_SIZE_PROPERTY)) != null) {
                    String batch_sizeStr = (String) ra.getContent();
                    if( batch_sizeStr != null ) {
                        // Only an explicit address is stored. When it is absent,
                        // DEFAULT_TXN_BATCH_SIZE is not inserted here, so the key is missing from
                        // the table.
                        cfEnv.put(DEFAULT_TXN_BATCH_SIZE_PROPERTY,new Integer(batch_sizeStr));
                    }
                }

                if ((ra = ref.get(FLOW_TO_DISK_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        // Parsed as Integer; DEFAULT_FLOW_TO_DISK is not applied here when the
                        // address is absent.
                        cfEnv.put(FLOW_TO_DISK_PROPERTY, new Integer(value));
                    }
                }
                if ((ra = ref.get(SOCKET_CONNECT_TIMEOUT_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        // Parsed as Integer; when it is absent the key stays out of the table
                        // rather than holding DEFAULT_SOCKET_CONNECT_TIMEOUT.
                        cfEnv.put(SOCKET_CONNECT_TIMEOUT_PROPERTY, new Integer(value));
                    }
                }
                if ((ra = ref.get(SPLIT_MULTITOPIC_DELIVERY_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        // Parsed with the same Boolean rule; an absent address leaves the key out
                        // rather than storing SPLIT_MULTITOPIC_DELIVERY_DEFAULT.
                        cfEnv.put(SPLIT_MULTITOPIC_DELIVERY_PROPERTY, new Boolean(value));
                    }
                }
                if ((ra = ref.get(QOP_CACHE_SIZE_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        // Parsed as Integer; QOP_CACHE_SIZE_DEFAULT is not inserted when the
                        // address is absent.
                        cfEnv.put(QOP_CACHE_SIZE_PROPERTY, new Integer(value));
                    }
                }
                if ((ra = ref.get("LocalStoreWaitTime")) != null) {
                    String  sStoreWaitTime = (String) ra.getContent();
                    if (sStoreWaitTime != null) {
                        // Literal key, Integer parse; shares the local-store option family with
                        // the EnableLocalStore, LocalStoreDirectory and LocalStoreSize keys above.
                        cfEnv.put("LocalStoreWaitTime", Integer.valueOf(sStoreWaitTime));
                    }
                }
                if ((ra = ref.get(MAX_DELIVERY_COUNT_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        // Parsed as Integer; an absent address leaves the key out instead of
                        // storing MAX_DELIVERY_COUNT_DEFAULT.
                        cfEnv.put(MAX_DELIVERY_COUNT_PROPERTY, new Integer(value));
                    }
                }
                if ((ra = ref.get(MAX_IO_SEND_BUFFER_SIZE_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        // The six IO buffer sizes are each parsed on their own. No relation
                        // between min, initial and max is checked in this method.
                        cfEnv.put(MAX_IO_SEND_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                if ((ra = ref.get(MIN_IO_SEND_BUFFER_SIZE_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        cfEnv.put(MIN_IO_SEND_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                if ((ra = ref.get(INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        cfEnv.put(INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                if ((ra = ref.get(MAX_IO_RCV_BUFFER_SIZE_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        // Receive-side buffer sizes follow the same Integer parse as the send-side
                        // ones.
                        cfEnv.put(MAX_IO_RCV_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                if ((ra = ref.get(MIN_IO_RCV_BUFFER_SIZE_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        cfEnv.put(MIN_IO_RCV_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                if ((ra = ref.get(INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        cfEnv.put(INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY, new Integer(value));
                    }
                }
                if ((ra = ref.get(ASYNCHRONOUS_DELIVERY_MODE_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        // Parsed as an Integer code rather than a Boolean, so "true" here throws
                        // NumberFormatException.
                        cfEnv.put(ASYNCHRONOUS_DELIVERY_MODE_PROPERTY, new Integer(value));
                    }
                }
                if ((ra = ref.get(DELIVERY_CLOSE_TIMEOUT_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        // Stored as Long, unlike the doubt window below, which is an Integer.
                        cfEnv.put(DELIVERY_CLOSE_TIMEOUT_PROPERTY, new Long(value));
                    }
                }
                if ((ra = ref.get(DELIVERY_DOUBT_WINDOW_PROPERTY)) != null) {
                    String value = (String) ra.getContent();
                    if (value != null) {
                        cfEnv.put(DELIVERY_DOUBT_WINDOW_PROPERTY, new Integer(value));
                    }
                }

                // the client id is only read for versions newer than 2000
                if (version.compareTo(VERSION_2000) > 0) {
                    // Reached only when the version sorts lexically above "2000", so a reference
                    // without versionID never contributes a client ID.
                    RefAddr clientIDRef = ref.get(CLIENT_ID);
                    if (clientIDRef!=null) {
                        String clientID = (String) clientIDRef.getContent();
                        if (clientID != null) {
                            // a clientID of "" will come back as '""'
                            if (clientID.compareTo("\"\"") == 0) {
                                // Same two-quote-to-empty mapping as connectID; the existing
                                // comment above applies unchanged.
                                cfEnv.put(CLIENT_ID, "");
                            }
                            else {
                                cfEnv.put(CLIENT_ID, clientID);
                            }
                        }
                    }
                }

                RefAddr lgEnabledProp = null;
                // Literal key; Boolean.valueOf gives true only for "true" in any letter case.
                if ((lgEnabledProp = ref.get("LG_ENABLED")) != null) {
                    String value = (String) lgEnabledProp.getContent();
                    if (value != null) {
                        cfEnv.put("LG_ENABLED", Boolean.valueOf(value));
                    }
                }

                RefAddr lgDownStreamNodeTypeProp = null;
                if ((lgDownStreamNodeTypeProp = ref.get("LG_DOWN_STREAM_NODE_TYPE")) != null) {
                    String value = (String) lgDownStreamNodeTypeProp.getContent();
                    if (value != null) {
                        // Literal key parsed as an Integer; non-numeric text aborts the lookup.
                        cfEnv.put("LG_DOWN_STREAM_NODE_TYPE",
                                  Integer.valueOf(value));
                    }
                }

                // create the proper ConnectionFactory
                if (className.equals((topicConnectionFactoryClass == null ? (topicConnectionFactoryClass = classForName("progress.message.jclient.TopicConnectionFactory")) : topicConnectionFactoryClass).getName())) {
                    // These tests repeat the six names accepted by the enclosing condition, so
                    // exactly one helper runs. A name added to one list must be added to the other
                    // as well, or retObj stays null and the fallback below handles the reference.
                    retObj = makeTCF(cfEnv);
                }
                else if (className.equals((queueConnectionFactoryClass == null ? (queueConnectionFactoryClass = classForName("progress.message.jclient.QueueConnectionFactory")) : queueConnectionFactoryClass).getName())) {
                    retObj = makeQCF(cfEnv);
                }
                else if (className.equals((connectionFactoryClass == null ? (connectionFactoryClass = classForName("progress.message.jclient.ConnectionFactory")) : connectionFactoryClass).getName())) {
                    retObj = makeCF(cfEnv);
                }
                else if( className.equals( XATOPICCONNECTIONFACTORY_CLASSNAME ) ){
                    // The three XA variants are matched against string constants instead of cached
                    // Class objects, so their classes are not loaded just to compare names.
                    retObj = makeXATCF( cfEnv );
                }
                else if( className.equals( XAQUEUECONNECTIONFACTORY_CLASSNAME ) ){
                    retObj = makeXAQCF( cfEnv );
                }
                else if( className.equals( XACONNECTIONFACTORY_CLASSNAME ) ){
                    retObj = makeXACF( cfEnv );
                }
            }

        }  // ref
        // retObj is still null when obj was not a Reference, or when it was a Reference whose
        // class name matched no branch above.
        if (retObj == null) {
            if (obj instanceof Serializable) {
                String clname = obj.getClass().getName();
                // Compares the exact runtime class name, so a subclass of any listed type does not
                // match and falls to the ClassCastException below.
                if (clname.equals((topicClass == null ? (topicClass = classForName("progress.message.jclient.Topic")) : topicClass).getName()) || clname.equals((queueClass == null ? (queueClass = classForName("progress.message.jclient.Queue")) : queueClass).getName()) || clname.equals((multiTopicClass == null ? (multiTopicClass = classForName("progress.message.jimpl.MultiTopic")) : multiTopicClass).getName()) || clname.equals((topicConnectionFactoryClass == null ? (topicConnectionFactoryClass = classForName("progress.message.jclient.TopicConnectionFactory")) : topicConnectionFactoryClass).getName()) || clname.equals((queueConnectionFactoryClass == null ? (queueConnectionFactoryClass = classForName("progress.message.jclient.QueueConnectionFactory")) : queueConnectionFactoryClass).getName()) || clname.equals((connectionFactoryClass == null ? (connectionFactoryClass = classForName("progress.message.jclient.ConnectionFactory")) : connectionFactoryClass).getName()) || clname.equals( XATOPICCONNECTIONFACTORY_CLASSNAME ) || clname.equals( XAQUEUECONNECTIONFACTORY_CLASSNAME ) || clname.equals( XACONNECTIONFACTORY_CLASSNAME )) {
                    // Serializable, but as far we're concerned these are opaque
                    retObj = obj;
                }
                else {
                    // Any other serializable object is rejected. Since javax.naming.Reference is
                    // itself Serializable, a reference naming an unknown class ends here with the
                    // message "javax.naming.Reference".
                    throw new ClassCastException(clname);
                }
            }
            else {
                // Returning null for a non-serializable object follows the ObjectFactory contract
                // that null means this factory cannot create the object.
                retObj = null;
            }
        }
        return retObj;
    }

    /**
     * Pulls the four constructor values back out of the table; connectID may be null when the
     * reference had none. Client ID is applied only when it was read, and setEnv then receives the
     * whole table, including the four keys already passed to the constructor.
     */
    private TopicConnectionFactory makeTCF(Hashtable cfEnv) throws Exception {

        String brokerURL = (String) cfEnv.get(BROKER_URL);
        String connectID = (String) cfEnv.get(CONNECT_ID);
        String username = (String) cfEnv.get(USERNAME);
        String password = (String) cfEnv.get(PASSWORD);

        TopicConnectionFactory TCF =
                new TopicConnectionFactory(brokerURL, connectID, username, password);
        String clientID = (String)cfEnv.get(CLIENT_ID);
        if (clientID  != null) {
           TCF.setClientID(clientID);
        }
        TCF.setEnv(cfEnv);
        return TCF;

    }

    /**
     * Same sequence as makeTCF for the queue variant: constructor values, optional client ID, then
     * the full environment.
     */
    private QueueConnectionFactory makeQCF(Hashtable cfEnv) throws Exception {

        String brokerURL = (String) cfEnv.get(BROKER_URL);
        String connectID = (String) cfEnv.get(CONNECT_ID);
        String username = (String) cfEnv.get(USERNAME);
        String password = (String) cfEnv.get(PASSWORD);

        QueueConnectionFactory QCF =
                new QueueConnectionFactory(brokerURL, connectID, username, password);

        String clientID = (String)cfEnv.get(CLIENT_ID);
        if (clientID  != null) {
           QCF.setClientID(clientID);
        }
        QCF.setEnv(cfEnv);

        return QCF;

    }

    /**
     * Same sequence again for the unified ConnectionFactory type.
     */
    private ConnectionFactory makeCF(Hashtable cfEnv) throws Exception {

        String brokerURL = (String) cfEnv.get(BROKER_URL);
        String connectID = (String) cfEnv.get(CONNECT_ID);
        String username = (String) cfEnv.get(USERNAME);
        String password = (String) cfEnv.get(PASSWORD);

        ConnectionFactory CF =
                 new ConnectionFactory(brokerURL, connectID, username, password);

        String clientID = (String)cfEnv.get(CLIENT_ID);
        if (clientID != null) {
           CF.setClientID(clientID);
        }
        CF.setEnv(cfEnv);
        return CF;

    }

    /**
     * Returns Object, not the XA type. The cast to ConnectionFactory is what exposes setEnv, so
     * XATopicConnectionFactory must be a ConnectionFactory at run time or the cast throws.
     */
    private Object makeXATCF(Hashtable cfEnv) throws Exception {

        String brokerURL = (String) cfEnv.get(BROKER_URL);
        String connectID = (String) cfEnv.get(CONNECT_ID);
        String username = (String) cfEnv.get(USERNAME);
        String password = (String) cfEnv.get(PASSWORD);

        XATopicConnectionFactory XATCF =
            new XATopicConnectionFactory( brokerURL, connectID, username, password );

        String clientID = (String)cfEnv.get(CLIENT_ID);
        if( clientID  != null ){
            XATCF.setClientID(clientID);
        }

        ((ConnectionFactory) XATCF).setEnv(cfEnv);
        return XATCF;
    }

    /**
     * Same construction, client ID and environment steps as makeXATCF, for the XA queue variant.
     */
    private Object makeXAQCF(Hashtable cfEnv) throws Exception {

        String brokerURL = (String) cfEnv.get(BROKER_URL);
        String connectID = (String) cfEnv.get(CONNECT_ID);
        String username = (String) cfEnv.get(USERNAME);
        String password = (String) cfEnv.get(PASSWORD);


        XAQueueConnectionFactory XAQCF =
            new XAQueueConnectionFactory( brokerURL,  connectID, username, password );

        String clientID = (String)cfEnv.get(CLIENT_ID);
        if( clientID  != null ){
            XAQCF.setClientID(clientID);
        }
        ((ConnectionFactory) XAQCF).setEnv(cfEnv);
        return XAQCF;
    }

    /**
     * Same steps for the unified XA variant, again casting to ConnectionFactory to reach setEnv.
     */
    private Object makeXACF(Hashtable cfEnv) throws Exception {

        String brokerURL = (String) cfEnv.get(BROKER_URL);
        String connectID = (String) cfEnv.get(CONNECT_ID);
        String username = (String) cfEnv.get(USERNAME);
        String password = (String) cfEnv.get(PASSWORD);

        XAConnectionFactory XACF =
            new XAConnectionFactory( brokerURL, connectID, username, password );

        String clientID = (String)cfEnv.get(CLIENT_ID);
        if( clientID  != null ){
            XACF.setClientID(clientID);
        }

        ((ConnectionFactory) XACF).setEnv(cfEnv);
        return XACF;
    }

    // Loads a class by name; a missing class is rethrown as NoClassDefFoundError
    static Class classForName(String cls) {
        Class _cls;
        try {
            // Class.forName with one argument loads and initializes the class through the loader
            // that defined this factory class.
            _cls = Class.forName(cls);
        } catch (ClassNotFoundException e) {
            // Converting the checked exception into an Error lets the lookups sit inline inside
            // the conditional expressions above without a try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
        return _cls;
    }

    /**
     * Lazily filled by the "x == null ? (x = classForName(...)) : x" expressions and never reset.
     * The fields are not synchronized; two threads racing on the first lookup both store the Class
     * object that Class.forName returns for the same loader.
     */
    static Class topicClass;
    static Class queueClass;
    static Class multiTopicClass;
    static Class topicConnectionFactoryClass;
    static Class queueConnectionFactoryClass;
    static Class connectionFactoryClass;
}
