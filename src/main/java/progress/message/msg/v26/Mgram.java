package progress.message.msg.v26;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IAckListHandle;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IBrokerHandle;
import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IJMSClientHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.IReplicatedMgramHandle;
import progress.message.msg.IRoutingHandle;
import progress.message.msg.ISaverOpHandle;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.MgramDeliveryContext;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.RejectionTracker;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.prAccessor;

/**
 * Mgram stands for message gram and is a composite structure of all
 * message constituents, static header, dynamic header, and payload
 */


public final class Mgram implements Cloneable, IMgram, IMgramConverterHandle, IBrokerHandle, IJMSClientHandle
{
    private static final boolean DEBUG_TRACE_DATA = false;

    public static final int RRS_SEND     = 0;  // Standard message
    public static final int RRS_REQUEST  = 2;  // This is a request
    public static final int RRS_REPLY    = 3;  // This is a reply

    // status flag values
    static final int UNINITIALIZED_STATUS = 0;
    static final int STATIC_HEADER_INITIALIZED = 1;
    static final int DYNAMIC_HEADER_INITIALIZED = 2;
    static final int PAYLOAD_INITIALIZED = 3;
  
    private int m_status = UNINITIALIZED_STATUS;
    
    private IMgramStatusListener m_listener = null;
    private byte[] m_staticHeader = null;
    private DynamicHeader m_dynamicHeader = null;
    /**
     * Holds the dynamic header in byte form while m_dynamicHeader is null. createDynamicHeader()
     * parses it on demand.
     */
    private byte[] m_dynamicHeaderCache = null;
    private Payload m_payload = null;
    /**
     * Holds the payload in byte form while m_payload is null. createPayload() parses it on demand.
     */
    private byte[] m_payloadCache = null;
    
    /**
     * -1 means not yet measured. The resetCached...MemLen() methods set these back to -1.
     */
    private int m_dynamicHeaderMemLen = -1;
    private int m_payloadMemLen = -1;
    
    /**
     * When true, m_staticHeader may be shared with a clone. Mutators that call
     * unprotectStaticHeader() then write to a private copy instead of the shared bytes.
     */
    private boolean m_staticHeaderProtected = false;
    
    private long m_senderID = -1;

    /*
     *  added this in to support handling of published msgs coming in
     *  from nested queue managers and coming in through an incoming
     *  subscription from another qm.  We get the sequence number and
     *  then assign it to the outgoing message so that the client
     *  can filter out msg's with duplicate seq numbers when reloading
     *  from the log
     *
     */
    private long m_sequenceNumber;

    // reference to the queue which holds this message,
    // used to handle persistent message acknowledgements
    private volatile Object m_logEvent;

    // this is used by the broker to mark msgs that came out of a
    // queue db
    private volatile boolean m_fromDb;

    private boolean m_ack_noreply; // only used on acks

    // if TXNPUBLISH flag is set, this is the tid of the txn it's in
    // and the sequence number of the msg within that txn
    private int m_txnpublish_tid;
    private int m_txnpublish_tidseq;

    // used on queue to indicate whether the mgram is a txnedpublish
    // mgram that is just coming from  the queue log 
    private boolean m_txnPublishFromLog;

    // this indicates to the client that this is part of a batched 
    // publication
    private boolean m_batchedPublished = false;
    private long m_batchId = -1;

    private boolean m_dbSaveRequested;
    private boolean m_dbSaved;
    private IndexedList m_msgHeadersSaved = null;

    private byte m_sessionVer = 30;
    private boolean m_isTTE_TTL = false; // when set, the TTE field holds a TTL value

    /**
     * 0 until the header's TTE is read or set. convertTTE() treats 0 as not yet loaded.
     */
    private long m_tte = 0;

    private IMgram m_nextInTxn;

    private boolean m_enqueuedSizeSet = false;
    private int m_enqueuedSize;

    public static final byte CURR_VERSION = 0x1A;
    

    /**
     * Number of leading static header bytes covered by the header MAC, both when it is computed
     * and when it is verified.
     */
    static final int PROTECTED_HEADER_LEN = 8;
    static final int ID_LEN = 16;
    
    // shallow estimate of the base size of an Mgram instance;
    // the header and payload buffers are counted separately
    static final int s_mgramMemSize = MemoryUtil.estimateBaseSize(Mgram.class);
    
    private String  m_localQName;

    // Routing : Targeted deliverys
    private boolean  m_targeted = false;
    private boolean  m_fromRemoteBroker = false;
    private long     m_redirectAckTarget = -1;
    private boolean  m_pushBackAck = false;
    
    // outgoing header passes its proxy recipients here
    private LongHashTable m_proxyRecipsTable;

    private boolean m_isJMSAsynchronous = false;
   
    // per-msg encryption
    private boolean m_isPerMsgEncrypted = false;

    private Connection m_zConnection = null;

    private boolean m_trackedSizeSet = false;
    private int m_trackedSize;

    private boolean m_dbTrackingSet = false;
    private long m_dbTracking;

    //
    // This flag is used on the receive side to indicate
    // a condition where the dbOp field was changed so
    // it's easier to detect the case when an ack has
    // an incorrect guaranteed dbOp field.
    //
    private boolean m_guarFormatIncorrect = false;

    // this is a cache of the memorylength as soon
    // as the limiter has seen the message
    private int m_limiterSize = -1;

    // when true, this flag indicates that outstanding persistent messages
    // should not expire.
    private boolean m_noOutqueueExpire = false;

    private LongHashTable m_subjectFilters;

    private boolean m_wasRejectable = false;

    // This is always null except on the sender side:
    private RejectionTracker m_rejectionTracker; 

    /**
     * Default constructor for class Mgram
     * @param withdefaults   if this is true, default
     *                       versions for the static header,
     *                       dynamic header, and payload will
     *                       be created for you.
     */
    public Mgram(boolean withdefaults) {
        
        m_listener = null;
	
        if (withdefaults) {
            m_staticHeader    = StaticHeader.getDefaultByteArray();
            m_dynamicHeader   = new DefaultDynamicHeader(this);
            m_payload         = new DefaultPayload(this);
        }
        // Status is PAYLOAD_INITIALIZED even without defaults. Such mgrams get their parts from a
        // stream or the setters.
        setStatus(PAYLOAD_INITIALIZED);        
    }

    void setStatusListener(IMgramStatusListener listener) {
        m_listener = listener;
    }
	
    /** Set the static header byte array for the mgram.
     * @param staticHeader  the byte array object
     */
    public void setStaticHeader(byte[] staticHeader) {
        // The array passed in is written to directly by later mutators, since it is marked
        // unprotected.
        m_staticHeader = staticHeader;
        // since we are a mutator, we re-set the protection scheme
        m_staticHeaderProtected = false;
    }

    /**
     * Set the dynamic header.
     * @param dynamicHeader  the dynamic header object
     */
    public void setDynamicHeader(DynamicHeader dynamicHeader) {
        // Dropping the cache keeps a single form of the dynamic header. setDynamicHeaderCache()
        // does the reverse.
        m_dynamicHeader = dynamicHeader;
        m_dynamicHeaderCache = null;
    }

    /**
     * Set the payload for the mgram.
     * @param payload  the payload object
     */
    public void setPayload(Payload payload) {
        // Dropping the cache keeps a single form of the payload. setPayloadCache() does the
        // reverse.
        m_payload = payload;
        m_payloadCache = null;
    }

    
    /** Construct a Mgram object from an array of bytes.
     * @param msgbytes  the array of bytes to convert
     * @exception IOException if err
     */
    Mgram(byte[] msgbytes) throws IOException, EMgramVersionMismatch, EMgramFormatError         
    {
        // Listener must be set before initialization.
        m_listener = null;
        
        // Create temporary input stream from byte[]
        ByteArrayInputStream bais = new ByteArrayInputStream(msgbytes);
        
        // Populate Mgram fields from stream
        initMgramFromStream(bais);

    }

    /**
     * Constructor from another mgram instance, simple copy
     * of contents, does not protect or reset successor versions
     * @param rmgram     the mgram to copy
     */
    Mgram(Mgram rmgram) {
        
        // Every reference is shared with the source, including both headers, both caches, the
        // payload, the tables and the rejection tracker. Callers that need separate state must
        // replace them, as clone() does.
        m_status                = rmgram.m_status;
        m_listener              = rmgram.m_listener;
        m_staticHeader          = rmgram.m_staticHeader;
        m_dynamicHeader         = rmgram.m_dynamicHeader;
        m_dynamicHeaderCache    = rmgram.m_dynamicHeaderCache;
        m_payload               = rmgram.m_payload;
        m_payloadCache          = rmgram.m_payloadCache;
        m_dynamicHeaderMemLen   = rmgram.m_dynamicHeaderMemLen;
        m_payloadMemLen         = rmgram.m_payloadMemLen;
        m_staticHeaderProtected = rmgram.m_staticHeaderProtected;
        m_senderID              = rmgram.m_senderID;
	m_sequenceNumber        = rmgram.m_sequenceNumber;
        m_logEvent              = rmgram.m_logEvent;
        m_fromDb                = rmgram.m_fromDb;
        m_ack_noreply           = rmgram.m_ack_noreply;
        m_txnpublish_tid        = rmgram.m_txnpublish_tid;
        m_txnpublish_tidseq     = rmgram.m_txnpublish_tidseq;
        m_txnPublishFromLog     = rmgram.m_txnPublishFromLog;
        m_batchedPublished      = rmgram.m_batchedPublished;
        m_dbSaveRequested       = rmgram.m_dbSaveRequested;
        m_dbSaved               = rmgram.m_dbSaved;
        m_sessionVer            = rmgram.m_sessionVer;
        m_isTTE_TTL             = rmgram.m_isTTE_TTL;
        m_tte                   = rmgram.m_tte;
        m_nextInTxn             = rmgram.m_nextInTxn;
        m_enqueuedSizeSet       = rmgram.m_enqueuedSizeSet;
        m_enqueuedSize          = rmgram.m_enqueuedSize;
        m_localQName            = rmgram.m_localQName;
        m_targeted              = rmgram.m_targeted;
        m_fromRemoteBroker      = rmgram.m_fromRemoteBroker;
        m_redirectAckTarget     = rmgram.m_redirectAckTarget;
        m_pushBackAck           = rmgram.m_pushBackAck;
        m_proxyRecipsTable      = rmgram.m_proxyRecipsTable;
        m_isJMSAsynchronous     = rmgram.m_isJMSAsynchronous;
        m_isPerMsgEncrypted     = rmgram.m_isPerMsgEncrypted;
        m_zConnection           = rmgram.m_zConnection;
        m_batchedPublished      = rmgram.m_batchedPublished;
        m_batchId               = rmgram.m_batchId;
        m_trackedSize           = rmgram.m_trackedSize;
        m_trackedSizeSet        = rmgram.m_trackedSizeSet;
        m_dbTrackingSet         = rmgram.m_dbTrackingSet;
        m_dbTracking            = rmgram.m_dbTracking;
        m_msgHeadersSaved       = rmgram.m_msgHeadersSaved;
        m_guarFormatIncorrect   = rmgram.m_guarFormatIncorrect;
        m_subjectFilters        = rmgram.m_subjectFilters;
        m_noOutqueueExpire      = rmgram.m_noOutqueueExpire;
        m_wasRejectable         = rmgram.m_wasRejectable;
        m_rejectionTracker      = rmgram.m_rejectionTracker;
        
        
        // no references ever go back the other direction, don't link
        // this mgram into any lists, etc
    }

    /** Performs a clone and unprotects the 'this' mgram
     *         
     * @return Object the clone
     * @exception CloneNotSupportedException
     */
    public synchronized Object clone() throws CloneNotSupportedException {

        // Deep copy: the dynamic header and payload are cloned against the new mgram and all three
        // byte arrays are copied, so the clone starts unprotected. This mgram's own protection
        // flag is left as it was.
        Mgram ret = new Mgram(this);

        // clone sub structures too
        
        if (m_dynamicHeader != null) {
            ret.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.clone(ret);
        }
        if (m_payload != null) {
            ret.m_payload = (Payload)m_payload.clone(ret);
        }
        if (m_staticHeader != null) {
            ret.m_staticHeader = new byte[m_staticHeader.length];
            System.arraycopy(m_staticHeader, 0, ret.m_staticHeader, 0, m_staticHeader.length);
        }
        if (m_dynamicHeaderCache != null) {
            ret.m_dynamicHeaderCache = new byte[m_dynamicHeaderCache.length];
            System.arraycopy(m_dynamicHeaderCache, 0, ret.m_dynamicHeaderCache, 0, 
			     m_dynamicHeaderCache.length);
        }
        if (m_payloadCache != null) {
            ret.m_payloadCache = new byte[m_payloadCache.length];
            System.arraycopy(m_payloadCache, 0, ret.m_payloadCache, 0, m_payloadCache.length);
        }

        // the new mgram is unprotected
        ret.m_staticHeaderProtected = false;
        
        return ret;
    }
    
    /** Performs a shallow clone of the this mgram
     * doesn't unprotect  the 'this' mgram
     *         
     * @return Object the shallow clone
     * @exception CloneNotSupportedException
     */
    public synchronized Object shallowClone() throws CloneNotSupportedException {

        // The static header array and both byte caches stay shared with this mgram, and the
        // protection flag is copied unchanged. Only the dynamic header and payload objects are
        // re-created through their shallowClone().
        Mgram ret = new Mgram(this);

        // clone sub structures too
        
        if (m_dynamicHeader != null) {
            ret.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.shallowClone(ret);
        }
        if (m_payload != null) {
            ret.m_payload = (Payload)m_payload.shallowClone(ret);
        }

        return ret;
    }

    /** Performs a shallow, nonqbd clone of 'this' mgram
     * also protects 'this' mgram
     *         
     * @return Object the shallow clone
     * @exception CloneNotSupportedException
     */
    public synchronized Object protectedClone() throws CloneNotSupportedException 
    {
        // Afterwards both mgrams are protected and share one static header array. Whichever
        // changes it first through an unprotecting mutator copies it, and the other keeps the
        // original bytes.
        Mgram ret = new Mgram(this);

        ret.m_staticHeaderProtected = true;

        // also need to protect sub structures too
     
        if (m_dynamicHeader != null) {
            ret.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.protectedClone(ret);
        }
        if (m_payload != null) {
            ret.m_payload = (Payload)m_payload.protectedClone(ret);
        }

        // with the cloned msg set we must protect ourselves as well
        protect();

        return ret;
    }

    /**
     * Protect the static header and all nested dynamic structures
     */
    public synchronized void protect() {
        // we need to protect ourselves
        m_staticHeaderProtected = true;
        // and also any subprotectable elements that need to follow
        // the same principal
        if (m_dynamicHeader != null) {
            m_dynamicHeader.protect();
        }
        if (m_payload != null) {
            m_payload.protect();
        }
    }
    
    /**
     * Unprotect the static header, protected
     * elements create a new static header
     *
     */
    private void unprotectStaticHeader() {
        // Copy-on-write: a protected header may be shared with another mgram, so it is copied
        // before the first change. An unprotected header is changed in place.
        if (m_staticHeaderProtected) {
            // create a new static header
            if (m_staticHeader != null) {
                byte[] tmpbytes = new byte[m_staticHeader.length];
                System.arraycopy(m_staticHeader, 0, tmpbytes, 0, m_staticHeader.length);
                m_staticHeader = tmpbytes;
            }
            m_staticHeaderProtected = false;
        }
    }

    /**
     *  helper method to unprotect any objects that we directly
     *  manage.  This is used when we know someone is requesting
     *  a clone so we should give them a unique instances of our
     *  members by pre-cloning these members while in the context
     *  of the current instance.
     *
     */
    public synchronized void unprotectSuccessor() {
        unprotectStaticHeader();
    }
    
    /** Initialize values for the mgram from a stream.
     * @exception IOException
     * @exception EMgramVersionMismatch
     */
    public final void initMgramFromStream(InputStream is) 
        throws IOException, EMgramVersionMismatch, EMgramFormatError {
        // convenience method using basic methods
        // of setting listeners to null, nonsecure, and reading the version from the stream
        initMgramFromStream((byte)-1, is, null, null, null, false, null);
    }
        
    // Initialize values for the mgram from a stream.
    public void initMgramFromStream(InputStream is, ISecureInputStream secureIs, IMessageProtection zc, 
                                    ClientSecurityContext securityContext, boolean updateTTE, StreamUtilCounter suc) 
        throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        initMgramFromStream((byte)-1, is, secureIs, zc, securityContext, 
                            updateTTE, suc);
    }

    // Initialize values for the mgram from a stream.
    public final void initMgramFromStream(byte minVersion, InputStream is, 
                                          ISecureInputStream secureIs, IMessageProtection zc, 
                                          ClientSecurityContext securityContext, boolean updateTTE, 
                                          StreamUtilCounter suc
                                          )
        throws IOException, EMgramVersionMismatch, EMgramFormatError 
    {                
        // Reset before the first byte of this mgram is read.
        if (suc != null) {
            suc.resetCounter();
        }

        // Load the static header; parameter updateTTE tells whether to update TTE from TTL
        initStaticHeaderFromStream(minVersion, is, m_listener, updateTTE);

        // The rejectable bit is cleared in the received header but kept in m_wasRejectable. So
        // isRejectable() still reports true, while any header written from this mgram goes out
        // without the bit.
        m_wasRejectable = StaticHeader.isRejectable(m_staticHeader);
        if (m_wasRejectable)
            StaticHeader.setRejectable(false, m_staticHeader);

        // ----------------------------------------------------------------

        if(getType() == 4) {
            // if it's a QBD Handshake, then dont handle the rest of the message
            return;
        }

        // ----------------------------------------------------------------

        // Load the rest of the mgram
        initRemainingMgram(is, secureIs, zc, securityContext, suc);         

    }

    private void initRemainingMgram(InputStream is, ISecureInputStream secureIs, IMessageProtection zc, 
                                    ClientSecurityContext securityContext, StreamUtilCounter suc) 
    throws EMgramVersionMismatch, EMgramFormatError, IOException 
    {
        // load the dynamic header
        m_dynamicHeader = initDynamicHeaderFromStream(is, StaticHeader.isSecure(m_staticHeader),
                                                      zc, this, securityContext);
          
        // load the payload
        m_payload = initPayloadFromStream(is, secureIs, zc, securityContext, m_staticHeader,
                                          m_dynamicHeader, this, suc);

    }

    /**
     * Passes no protection objects, so even a secure payload is read without decryption or MAC
     * check.
     */
    private void initRemainingMgramNonSecure(InputStream is, StreamUtilCounter suc) 
    throws EMgramVersionMismatch, EMgramFormatError, IOException 
    {

        // load the dynamic header
        m_dynamicHeader = initDynamicHeaderFromStream(is, StaticHeader.isSecure(m_staticHeader), null,
                                                      this, null);
          
        // load the payload
        m_payload = initPayloadFromStream(is, null, null, null, m_staticHeader,
                                          m_dynamicHeader, this, suc);

    }

    private void initStaticHeaderFromStream(byte minVersion, InputStream is, 
                                            IMgramStatusListener listener, boolean updateTTE) 
        throws IOException, EMgramVersionMismatch 
    {
        // The static header is always 20 bytes. With minVersion -1 the version byte is read from
        // the stream. Otherwise the caller has already consumed it, and minVersion is written into
        // the header after the other 19 bytes are read.
        int offset = 0;
        // the static header is 20 bytes long
        m_staticHeader = new byte[StaticHeader.LENGTH];

        // a minVersion of -1 means the version byte is read from the stream
        if (minVersion == -1) {
            if (listener != null) {
                listener.setStatus((byte)0);
            }        
            // when reading to min version first we only get one byte
            StreamUtil.readBytes(is, m_staticHeader, offset, 1);
        }

        // The offset is 1 in both cases, so the second read always fills the remaining 19 bytes.
        // Without a stream version byte the first byte stays zero until setVersion() below.
        offset++;

        if (listener != null) {
            listener.setStatus((byte)1);
        }        

        // get the rest of the msg bytes now
        StreamUtil.readBytes(is, m_staticHeader, offset, StaticHeader.LENGTH - offset); 

        if (minVersion != -1) {
            // if we know the minimum version then set it in our static header
            StaticHeader.setVersion(minVersion, m_staticHeader);
        }                

        // If not a QBD Handshake, then check version numbers
        if((StaticHeader.getType(m_staticHeader) != 4) &&
                (StaticHeader.getVersion(m_staticHeader) != 26)) {
            // 26 is the same value as CURR_VERSION (0x1A). A handshake (type 4) is exempt from
            // this check.
            throw new EMgramVersionMismatch(StaticHeader.getVersion(m_staticHeader));
        }

        // If it is a handshake, then store the QBD Client session for future use
        if(StaticHeader.getType(m_staticHeader) == 4) {
            // read session version if present
            if (StaticHeader.hasSessionVer(m_staticHeader))
            {
                m_sessionVer = StreamUtil.readByte(is);
            }

            return; // we don't handle the rest of the mesage in this case
        }

        // With updateTTE the received TTL becomes an absolute expiry at receipt. For example, a
        // TTL of 5000 read at time 1,700,000 becomes 1,705,000.
        if (StaticHeader.hasTTE(m_staticHeader) && updateTTE) {
            // convert the received TTL into an absolute TTE
            StaticHeader.setTTE(StaticHeader.getTTE(m_staticHeader)+System.currentTimeMillis(), m_staticHeader);
            m_isTTE_TTL = false;
        }

    }
  

    public static DynamicHeader initDynamicHeaderFromStream(InputStream is, boolean isSecure, IMessageProtection zc,
            Mgram mgram, ClientSecurityContext securityContext) 
    throws IOException, EMgramVersionMismatch 
    {
        DynamicHeader dh = null;
        
        if (isSecure) {
            dh = new SecureDynamicHeader(mgram, zc);
            dh.initDynamicHeaderFromStream(is, zc, securityContext);
        } else {
            dh = new DefaultDynamicHeader(mgram);
            dh.initDynamicHeaderFromStream(is,zc,securityContext);
        }
        return dh;
    }

    private Payload getPayloadObject(byte type) {
        return MgramCreator.getPayloadObject(type, this);
    }

    /**
     * Pre-secure data is always read from the plain stream, before any decryption. Decryption and
     * MAC checks run only when the header is secure and secureIs, zc and securityContext are all
     * given. Otherwise the payload is read as it is, even under a secure header.
     */
    public static Payload initPayloadFromStream(InputStream is, ISecureInputStream secureIs, IMessageProtection zc, 
                                          ClientSecurityContext securityContext, byte[] staticHeader, 
                                          DynamicHeader dynamicHeader, Mgram mgram, StreamUtilCounter suc) 
    throws EMgramFormatError, IOException 
    {
        // create one
        Payload payload = MgramCreator.getPayloadObject(StaticHeader.getType(staticHeader), mgram);
        
        // let the payload read it's pre-secure space
        payload.readPreSecureData(is);

        // decrypt the mgram if necessary
        if (StaticHeader.isSecure(staticHeader) && secureIs != null && zc != null && securityContext != null) {            
            // Unsecure the payload; prepare the zc and stream for it
            payload = decryptSecurePayload(is, dynamicHeader, payload, secureIs, zc, securityContext, suc);
            // Verify mac
            verifyMacs(zc, securityContext, staticHeader, dynamicHeader, payload);
        } else {
            payload.initPayloadFromStream( is, suc );
        }        
        return payload;
    }

    /**
     * Picks the stream the payload body comes from, according to the security byte. In a
     * message-key mode the message key is first decrypted with the session key and stored back in
     * the dynamic header, where verifyMacs() reads it afterwards. With message-key encryption the
     * body is read through the secure stream keyed with that key. With session-key encryption it
     * is read through the secure stream on the session key. In both cases the stream expects
     * message length plus pad bytes, for example 100 + 12 = 112. Any other mode reads the body
     * from the plain stream.
     */
    private static Payload decryptSecurePayload(InputStream defaultIs, DynamicHeader dynamicHeader, Payload payload, 
                                         ISecureInputStream is, IMessageProtection zc, 
                                         ClientSecurityContext securityContext, StreamUtilCounter suc) 
    throws ESecurityGeneralException, IOException, EMgramFormatError 
    {

        // re-init the cipher with the appropriate key
        byte[] key = null;
        
        byte mySecurity = dynamicHeader.getSecurity();
        
        if (SecurityLogic.isMKeyDigest(mySecurity) || SecurityLogic.isMKeyMacHeader(mySecurity)) {
            key = new byte[zc.getSecretKeyLength()];
            
            byte[] encMessageKey = dynamicHeader.getMessageKey();            
            zc.decryptWithSessionKey( encMessageKey, 0, encMessageKey.length, key, 0 );
            // place the decrypted key back into the dynamic 
            // header so others can use it for further processing of the msg
            dynamicHeader.setMessageKey(key);

            if (SecurityLogic.isMKeyEncryption(mySecurity)) {            
                int keyLen = dynamicHeader.getMessageKey().length;
                // The secure stream gets its own copy of the key, so it never holds the array kept
                // in the dynamic header.
                byte[] keyClone = new byte[keyLen];
                System.arraycopy( dynamicHeader.getMessageKey(), 0, keyClone, 0, keyLen );
                is.setMessageKey( keyClone );            
                is.bytesExpected( dynamicHeader.getMessageLength() + dynamicHeader.getMessagePad() );           
                payload.initPayloadFromStream(is.getInputStream(), suc);
                return payload;
            }
        } else if (SecurityLogic.isSKeyEncryption(mySecurity)) {
            is.useSessionKey();                                  
            is.bytesExpected( dynamicHeader.getMessageLength() + dynamicHeader.getMessagePad() );           
            payload.initPayloadFromStream(is.getInputStream(), suc);
            return payload;
        }
        payload.initPayloadFromStream(defaultIs, suc);
        return payload;
    }

    /**
     * The checks are tried in a fixed order. A session-key digest checks the payload against the
     * context's digest key. A message-key digest checks the payload against the message key. A
     * message-key header MAC checks only the first PROTECTED_HEADER_LEN (8) bytes of the static
     * header. A mismatch throws EIntegrityCompromised, and a security byte with none of these
     * modes is not checked at all.
     */
    private static void verifyMacs(IMessageProtection zc, ClientSecurityContext securityContext, byte[] staticHeader, 
                               DynamicHeader dynamicHeader, Payload payload)
    throws ESecurityGeneralException, EIntegrityCompromised 
    {
        CryptoInfoLinkedList rmacInfoList = null;
        
        byte mySecurity = dynamicHeader.getSecurity();
               
        if (SecurityLogic.isSKeyDigest(mySecurity) || SecurityLogic.isMKeyDigest(mySecurity)) {
            rmacInfoList = createMacInfoLinkedList(payload);
        }
        
        if (SecurityLogic.isSKeyDigest(mySecurity)) {
            byte[] skey = securityContext.getDigestKey();
            if (!zc.verifyMac( skey, 0, skey.length, rmacInfoList, dynamicHeader.getDigest(), 0, 
                    dynamicHeader.getDigest().length )) {
                throw new EIntegrityCompromised();
            }
        } else if (SecurityLogic.isMKeyDigest(mySecurity)) {
            if (!zc.verifyMac( dynamicHeader.getMessageKey(), 0, dynamicHeader.getMessageKey().length, 
                                  rmacInfoList, dynamicHeader.getDigest(), 0, dynamicHeader.getDigest().length)) {
                throw new EIntegrityCompromised();
            }
        } else if (SecurityLogic.isMKeyMacHeader(mySecurity)) {
            if (!zc.verifyMac( dynamicHeader.getMessageKey(), 0, dynamicHeader.getMessageKey().length, staticHeader, 
                                  0, PROTECTED_HEADER_LEN, dynamicHeader.getDigest(), 0, dynamicHeader.getDigest().length)) {
                throw new EIntegrityCompromised();
            }
        }

    }

    public synchronized byte[] calculateMac(byte[] key, IMessageProtection zc) 
    throws ESecurityGeneralException 
    {
        createPayload();
        CryptoInfoLinkedList macInfoList = createMacInfoLinkedList(m_payload);
        byte[] computedMac;
        // the protection object is not thread-safe, so lock it while computing the mac
        synchronized(zc) {
        	computedMac = new byte[zc.getHashSize()];
        	zc.mac(key, 0, key.length, macInfoList, computedMac, 0, computedMac.length);
        }

        return computedMac;
    }

    /**
     * The pad is the cipher output size minus the body length. For example, a 100-byte body with
     * an output size of 112 gives a pad of 12.
     */
    public synchronized void recalculatePad(IMessageProtection zc) {
        createPayload();
        int bodyLen = m_payload.length();
        int totalLen = zc.getOutputSize( bodyLen );
        createDynamicHeader();
        m_dynamicHeader.setMessagePad( totalLen - bodyLen );
    }

    private static CryptoInfoLinkedList createMacInfoLinkedList(Payload payload) {
        return payload.createMacInfoLinkedList();
    }
    
    public synchronized IQueueFlowControlHandle getQueueFlowControlHandle() {

        // make sure payload is synced up
        createPayload();
        return m_payload.getQueueFlowControlHandle();
    }

    public synchronized IFlowControlHandle getFlowControlHandle() {

        // make sure payload is synced up
        createPayload();
        return m_payload.getFlowControlHandle();
    }

    public IPTPFlowControlHandle getPTPFlowControlHandle() {

        // make sure payload is synced up
        createPayload();
        return m_payload.getPTPFlowControlHandle();
    }

    public IBrokerHandle getBrokerHandle() {
        return this;
    }
     
    public synchronized IAckHandle getAckHandle() {
    
        // make sure payload is synced up
        createPayload();
        return m_payload.getAckHandle();
    }

    public synchronized IWindowAckHandle getWindowAckHandle() {
    
        // make sure payload is synced up
        createPayload();
        return m_payload.getWindowAckHandle();
    }

    public synchronized IAckListHandle getAckListHandle() {
        // make sure payload is synced up
        createPayload();
        return m_payload.getAckListHandle();
    }

    public synchronized IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle() {

        // make sure payload is synced up
        createPayload();
        return m_payload.getFailoverStatusNotificationHandle();
    }

    public synchronized IIDRHandle getIDRHandle() {

        // make sure payload is synced up
        createPayload();
        return m_payload.getIDRHandle();
    }
    
    public synchronized IConnectionSyncHandle getConnectionSyncHandle() {
    
        // make sure payload is synced up
        createPayload();
        return m_payload.getConnectionSyncHandle();
    }

    public synchronized ITXNRequestHandle getTXNRequestHandle() {
    
        // make sure payload is synced up
        createPayload();
        return m_payload.getTXNRequestHandle();    
    }

    public synchronized IExtendedTXNRequestHandle getExtendedTXNRequestHandle() {
    
        // make sure payload is synced up
        createPayload();
        return m_payload.getExtendedTXNRequestHandle();    
    }

    public synchronized IErrorHandle getErrorHandle() {
    
        // make sure payload is synced up
        createPayload();
        return m_payload.getErrorHandle();    
    }
    
    public final IMgramConverterHandle getMgramConverterHandle() {
        return this;
    }

    public final synchronized IStateEventHandle getStateEventHandle() {
    
        // make sure payload is synced up
        createPayload();
        return m_payload.getStateEventHandle();
    }
  
    public final synchronized IRoutingHandle getRoutingHandle() {
        // make sure payload is synced up
        createPayload();
        return m_payload.getRoutingHandle();
    }
    
    public final synchronized IReplicatedMgramHandle getReplicatedMgramHandle() {
        // make sure payload is synced up
        createPayload();
        return m_payload.getReplicatedMgramHandle();
    }

    public final synchronized boolean supportsRouting() {
        // make sure payload is synced up
        createPayload();
        return m_payload.supportsRouting();
    }
    
    /**
     * Only operation (25) and batch (27) containers carry sub mgrams. checkSupportsSubMgrams()
     * enforces the same rule.
     */
    public boolean supportsOperationHandle() {
	// operation container (25) or batch container (27)
	if (getType() == 25 ||
	    getType() == 27
	    ) {
	    return true;
	}
	return false;
    }
    
    public final synchronized IMgramConverterHandle.IDynamicHeader getInternalDynamicHeader() {
        
        // make sure dynamic header is synced up
        createDynamicHeader();
        return m_dynamicHeader;
    }

    public final byte[] getInternalStaticHeader() {
        return m_staticHeader;
    }
    
    public final synchronized IMgramConverterHandle.IPayload getInternalPayload() {
        // make sure payload is synced up
        createPayload();
        return m_payload;
    }
    
    public boolean isSecure() {
        return StaticHeader.isSecure(m_staticHeader);
    }

    /**
     * When the guaranteed bit was found wrong on receipt, the public answer is inverted, and
     * getGuarenteedTrackingNum() returns m_dbTracking instead of the payload's number.
     * isGuarenteedInternal() always reports the raw header bit.
     */
    public boolean isGuarenteed() {
        boolean isGuar = StaticHeader.isGuarenteed(m_staticHeader);
        if (m_guarFormatIncorrect) {
            // invert the return value!
            isGuar = !isGuar;
        }
        return isGuar;
    }

    public boolean isGuarenteedInternal() {
        return StaticHeader.isGuarenteed(m_staticHeader);
    }
    
  /**
   * return this message's assigned guaranteed tracking number
   *
   * @return the guaranteed message tracking number
   */
    public synchronized long getGuarenteedTrackingNum() {
        createPayload();
        if (m_guarFormatIncorrect) {
            return m_dbTracking;
        } else {
            return m_payload.getGuarenteedTrackingNum();
        }
    }

    public synchronized void setSuccessor(boolean b) {
        unprotectStaticHeader();
        StaticHeader.setSucessor(b, m_staticHeader);
    }
    
    public synchronized byte getSecurity() {
        createDynamicHeader();
        return m_dynamicHeader.getSecurity();
    }

    public synchronized int getMessageLength() {
        createDynamicHeader();
        return m_dynamicHeader.getMessageLength();
    }

    public synchronized int getBodyLength() {
        createPayload();
        return m_payload.getBodyLength();
    }
    
    public synchronized int getMessagePad() {
        createDynamicHeader();
        return m_dynamicHeader.getMessagePad();
    }

    public synchronized byte[] getMessageKey() {
        createDynamicHeader();
        return m_dynamicHeader.getMessageKey();
    }

    public IMessageProtection getMessageProtection() {
        createDynamicHeader();
        return m_dynamicHeader.getMessageProtection();
    }
    
    public synchronized int getDestinationAddressFormat() {
        return StaticHeader.getDestinationAddressFormat(m_staticHeader);
    }
    
    public int getRequestReplyFieldType() {
        return StaticHeader.getRequestReplyFieldType(m_staticHeader);
    }
    
    public byte getType() {
        return StaticHeader.getType(m_staticHeader);
    }

    public synchronized void setType(byte type) {
        // For a batch container (27) the header type is left alone, so getType() keeps returning
        // 27.
        if ( getType() != 27 ) {
            unprotectStaticHeader();
            // sets the static header accordingly
            StaticHeader.setType(type, m_staticHeader);
        } else {
            // a batch container keeps its type in the payload
            createPayload();
            m_payload.setType(type);
        }

    }
    
    /**
     * Assure that the contents of the dynamic header
     * and the payload are present whether or not they
     * are loaded by a successive instance of Mgram
     * 
     */
    public synchronized void sync() {

        // we are going to cause side affects
        // in our sub structures causing ourself
        // to no longer be protected
        unprotectStaticHeader();

        if (m_dynamicHeader != null) {
            m_dynamicHeader.sync();
        }

        if (m_payload != null) {
            m_payload.sync();
        }

    }

    void resetCachedPayloadMemLen() {
        m_payloadMemLen = -1;
    }

    void resetCachedDynamicHeaderMemLen() {
        m_dynamicHeaderMemLen = -1;
    }

    public boolean hasTxn() {
        return StaticHeader.hasTxn(m_staticHeader);
    }

    public synchronized int getChannel() {
        return StaticHeader.getChannel(m_staticHeader);
    }

    public synchronized void setChannel(int channel) {
        unprotectStaticHeader();
        StaticHeader.setChannel(channel, m_staticHeader);
    }
    
    public boolean isPostSV22() {
        return StaticHeader.isPostSV22(m_staticHeader);
    }

    /**
     * returns true if msg has session version info
     *
     */
    public boolean hasSessionVer() {
        return StaticHeader.hasSessionVer(m_staticHeader);
    }

    /**
     * set the session version header value
     *
     * @param sessionVer session version
     */
    public synchronized void setSessionVer(byte sessionVer)
    {
        // Sets both the value written after a handshake header and the header's own session
        // version.
        m_sessionVer = sessionVer;
	StaticHeader.setSessionVer(sessionVer, m_staticHeader);
    }
    
    // used to set the sender broker ID on a message that originates from a broker
    public void setSenderID(long senderid) { m_senderID = senderid; }

    // return the senderID field with which this message was sent.
    public long getSenderID() {
	return m_senderID;
    }

    public boolean isTargeted() {
        return m_targeted;
    }
    
    public void setTargeted(boolean set) {
        m_targeted = set;
    }

    public void setRedirectAckTarget(long target) {
        m_redirectAckTarget = target;
    }

    public long getRedirectAckTarget() {
        return m_redirectAckTarget;
    }

    public void setProxyRecipsTable(LongHashTable table) {
        m_proxyRecipsTable = table;
    }

    public LongHashTable getProxyRecipsTable() {
        return m_proxyRecipsTable;
    }
    
    public void setAckNoReply(boolean ack_noreply) { m_ack_noreply = ack_noreply; }
    
    public boolean isAckNoReply() { return m_ack_noreply; }

    public boolean isFromDB() { return m_fromDb; }
    public void setFromDB(boolean f) { m_fromDb = f; }

    public boolean isDBSaveRequested() { return m_dbSaveRequested; }
    public void setDBSaveRequested(boolean h) { m_dbSaveRequested = h; }

    public boolean wasDBSaved() { return m_dbSaved; }
    public void setDBSaved(boolean d) { m_dbSaved = d; }
   
    public void addMsgHeaderSaved(long id) {
        if (m_msgHeadersSaved == null) {
            m_msgHeadersSaved = new IndexedList();
        }
        m_msgHeadersSaved.appendNoDup(id, Long.valueOf(id));
    }

    public void addMsgHeadersSaved(long[] ids) {
        for (int i=0; i<ids.length; i++) {
            addMsgHeaderSaved(ids[i]);
        }
    }

    public boolean isMsgHeaderSaved(long id) {
        if (m_msgHeadersSaved != null) {
            return (m_msgHeadersSaved.get(id) != null);
        } else {
            return false;
        }
    }

    public void clearMsgHeader(long id) { 
        if (m_msgHeadersSaved != null) {
            m_msgHeadersSaved.remove(id);
            // The list is dropped when the last id is removed, so isMsgHeaderSaved() then returns
            // false without a lookup.
            if (m_msgHeadersSaved.count() == 0) {
                m_msgHeadersSaved = null;
            }
        }
    }

    /**
     * Stores the local queue name inside the mgram.
     * The value may be null.
     */
    public void setLocalQueueName(String name) { 
        m_localQName = name; 
    }
    
    /**
     * This gets the local queue name set for this object.
     *
     * It may be null, see setLocalQueueName.
     *
     */
    public String getLocalQueueName() { return m_localQName; }
    
    public boolean isReply() {
        return StaticHeader.isReply(m_staticHeader);
    }

    public boolean isRequest() {
        return StaticHeader.isRequest(m_staticHeader);
    }

    public boolean isSend() {
        return StaticHeader.isSend(m_staticHeader);
    }

    public byte getPriority() {
        return StaticHeader.getPriority(m_staticHeader);
    }

    public int getRouteLimit() { 
        return StaticHeader.getRouteLimit(m_staticHeader); 
    }
    
    public synchronized void setRouteLimit(int limit) { 
        unprotectStaticHeader();
        StaticHeader.setRouteLimit(limit, m_staticHeader);
    }
    
    public boolean isSuccessor() {
        return StaticHeader.isSucessor(m_staticHeader);
    }

    public boolean isJMSPersistent() {
        return StaticHeader.isJMSPersistent(m_staticHeader);
    }

    public boolean isNonPersistentReplicated() {
        createPayload();
        return m_payload.isNonPersistentReplicated();
    }

    public boolean hasUndeliveredDestination() {
        createPayload();
        return m_payload.hasUndeliveredDestination();
    }

    public boolean requiresXOnceDelivery() {
        if (isJMSPersistent() || isNonPersistentReplicated()) {
            return true;
        } else {
            return false;
        } 
    }

    public boolean isPubSub() {
        // A batch container asks its payload. An operation container whose operation type is
        // itself 25 answers from its first sub mgram, which must exist.
        if (getType() == 2) { 
            return true; 
        } else if (getType() == 27) {
            createPayload();
            return m_payload.isPubSub();
        } else if ( getType() == 25 &&
		    getOperationHandle().getOperationType() == 25
		    ) {
            // if this is an operation container of operation container
            // we need to check on some more
            return ((IMgram)getOperationHandle().getMgramList().
                    getFirst()).isPubSub();
        } else { 
            return false; 
        }
    }

    public boolean isPTP() { 
        if (getType() == 12) { 
            return true; 
        } else if (getType() == 27) {
            createPayload();
            return m_payload.isPTP();
        } else if (getType() == 25 && getOperationHandle().getOperationType() == 25) {
            // if this is an operation container of operation container
            // we need to check on some more
            return ((IMgram)getOperationHandle().getMgramList().getFirst()).isPTP();            
        } else { 
	    return false; 
        }
    }
    
    /**
     * this method returns true if msg has a local queue name
     *
     */
    public boolean isQueueMessage() 
    {
	if(getLocalQueueName() != null)
	    return true;
	else
	    return false;
    }
    
    public synchronized int getReplyPriority() {
        createPayload();
        return m_payload.getReplyPriority();
    }
    
    public synchronized void setReplyPriority(int priority) {
        createPayload();
        m_payload.setReplyPriority(priority);
    }

    public boolean isTTE() { 
        return StaticHeader.hasTTE(m_staticHeader); 
    }
    
    public synchronized long getTTE() {
        convertTTE();
        return m_tte;
    }
    
    /**
     * An m_tte of 0 means the value has not yet been read from the header. A TTL held in the
     * header is turned into an absolute time once and written back. For example, a TTL of 30000
     * read at 2,000,000 becomes 2,030,000, so later calls return the same value. Without the TTE
     * bit, getTTE() returns m_tte as it stands, which removeTTE() resets to 0.
     */
    private void convertTTE() {
        if (StaticHeader.hasTTE(m_staticHeader)) {
            synchronized (this) { // we don't want someone reading the TTE while we change it from TTL -> TTE
                if ((m_tte == 0) || m_isTTE_TTL) { // no get / set race
                    m_tte = StaticHeader.getTTE(m_staticHeader);
                    if (m_isTTE_TTL) {
                        m_tte = System.currentTimeMillis() + m_tte;
                        m_isTTE_TTL = false;
                        StaticHeader.setTTE(m_tte, m_staticHeader);
                    }
                }
            }
        }
        // if doesn't have TTE, then TTE is assumed to be 0
    }
    
    void setTTE_TTL(boolean isTTE_TTL) {
        m_isTTE_TTL = isTTE_TTL;
    }
    
    /**
     * Clearing the TTL flag means the given value is used as an absolute expiry and is never
     * shifted by the current time.
     */
    public synchronized void setTTE(long tte) {
        unprotectStaticHeader();
        StaticHeader.setTTE(tte, m_staticHeader);
        m_tte = tte;
        m_isTTE_TTL = false;
    }
    
    /**
     * The TTL flag is left alone. Without the TTE bit, convertTTE() never looks at it.
     */
    public synchronized void removeTTE() {
        unprotectStaticHeader();
        StaticHeader.enableTTE(false, m_staticHeader);
        m_tte = 0;
    }

    public synchronized void setDiscardable(boolean isDiscardable) {
        // The header is touched only when the bit really changes, so a call that changes nothing
        // keeps sharing a protected header.
        if (isDiscardable != isDiscardable()) {
            // you need to unprotect because you're about to modify the static header
            unprotectStaticHeader();
            StaticHeader.setDiscardable(isDiscardable,m_staticHeader);
        }
    }
    
    public boolean isDiscardable() 
    {
        return StaticHeader.isDiscardable(m_staticHeader);
    }

    public final synchronized void setRejectable(boolean isRejectable) {
        // As in setDiscardable(), an unchanged bit leaves a shared header uncopied.
        if (isRejectable != StaticHeader.isRejectable(m_staticHeader)) {
            // you need to unprotect because you're about to modify the static header
            unprotectStaticHeader();
            StaticHeader.setRejectable(isRejectable,m_staticHeader);
        }
    }
    
    public final synchronized boolean isRejectable() 
    {
        // Also true when the bit was set on receipt and cleared from the header at that point.
        return m_wasRejectable || StaticHeader.isRejectable(m_staticHeader);
    }
    
    public synchronized void setJMSPersistent(boolean b) {
        unprotectStaticHeader();
        StaticHeader.setJMSPersistent(b, m_staticHeader);
    }

    public void setNonPersistentReplicated(boolean b) {
        // Turning replication on also makes the mgram JMS persistent. Turning it off leaves
        // persistence as it was.
        if (b == true) {
            setJMSPersistent(true);
        }
        createPayload();
        m_payload.setNonPersistentReplicated(b);
    }

    public void setUndeliveredDestination(boolean b) {
        createPayload();
        m_payload.setUndeliveredDestination(b);
    }

    public synchronized void setSecurityAttribute(byte security) {
        createDynamicHeader();
        m_dynamicHeader.setSecurityAttributeByte(security);
    }

    public synchronized void setMgramSecure(IMessageProtection zc) {
        // unprotect the basic header, the mutator is about to succeed
        unprotectStaticHeader();
        createDynamicHeader();
        StaticHeader.setMgramSecure(true, m_staticHeader);
        createDynamicHeader();
        m_dynamicHeader = m_dynamicHeader.getSecureDynamicHeader(zc);
    }

    public synchronized void setMessageKey(byte[] messageKey) {
        createDynamicHeader();
        m_dynamicHeader.setMessageKey(messageKey);
    }

    public synchronized void setMgramNonSecure() {
        unprotectStaticHeader();
        createDynamicHeader();
        StaticHeader.setMgramSecure(false, m_staticHeader);
        createDynamicHeader();
        m_dynamicHeader = m_dynamicHeader.getNonSecureDynamicHeader();
    }

    public synchronized void setPriority(byte priority) {
        unprotectStaticHeader();
        StaticHeader.setPriority(priority, m_staticHeader);
    }
    
    public synchronized boolean hasSubject() {
        createPayload();
        ISubject subject = getSubject();
        return ((subject != null) && subject.isSubjectSet());
    }
    
    public synchronized ISubject getSubject() {
        // format 4: the subject is kept in the dynamic header
        if (getSubjectFormat() == 4) {
            createDynamicHeader();
            return m_dynamicHeader.getSubject();
        } else {
            createPayload();
            return m_payload.getSubject();
        }
    }

    public int getSubjectFormat() {
        return StaticHeader.getDestinationAddressFormat(m_staticHeader);
    }
    
    public synchronized void setSubject(ISubject subject, int subjectFormat) {
        boolean setSubjectFormat = false;
        // The format is rewritten only when it changes, and setSubjectFormat tells the payload so.
        // Format 4 keeps the subject in the dynamic header and clears the payload's. Every other
        // format does the opposite, so a subject is never held in both.
        if (StaticHeader.getDestinationAddressFormat(m_staticHeader) != subjectFormat) {
            unprotectStaticHeader();
            StaticHeader.setDestinationAddressFormat(subjectFormat, m_staticHeader);
            setSubjectFormat = true;
        }

        switch (subjectFormat) {
        case 4:
            createDynamicHeader();
            m_dynamicHeader.setSubject(subject);

            createPayload();
            m_payload.setSubject(null, setSubjectFormat);
            break;
        default:
            createPayload();
            m_payload.setSubject(subject, setSubjectFormat);

            // delete the replysubject if one was set
            createDynamicHeader();
            m_dynamicHeader.setSubject(null);
            break;
        }
    }

    public synchronized boolean hasBody() {
        createPayload();
        return m_payload.hasBody();
    }
        
    public void setBody(byte[] body) {
        if ( body != null ) {
            setBody(body, body.length);
        } else {
            setBody( body, 0);
        }
    }

    public synchronized void setBody(byte[] body, int bodyLen) {
        createPayload();
        m_payload.setBody(body, bodyLen);
    }

       
    public synchronized int getPayloadLength() { 
        if (m_payload == null) {
            return m_payloadCache.length;
        } else {
            return m_payload.length(); 
        }
    }

    public synchronized void setSidebandData(ISidebandData sidebandData) {
        createPayload();
        m_payload.setSidebandData(sidebandData);
    }

    public synchronized ISidebandData getSidebandData() {
        createPayload();
        return m_payload.getSidebandData();
    }

    public synchronized ISidebandData getSidebandDataReadOnly() {
        createPayload();
        return m_payload.getSidebandDataReadOnly();
    }

    public synchronized boolean hasSidebandData() {
        createPayload();
        return m_payload.hasSidebandData();
    }

    public synchronized void createSidebandDataIfNeeded() {
        createPayload();
        m_payload.createSidebandDataIfNeeded();
    }

    public synchronized String getRouting() {
        return getRoutingHandle().getRouting();
    }
    
    public synchronized boolean forRemoteNode(String node) {
        String rHop = getRouting();
        // True only for a non-empty route that names a node other than the given one.
        if((rHop != null) && (!rHop.equals(node)) && (!rHop.equals("")))
            return true;
        return false;
    }

    public String getCorrectedRemoteNode(String host) {
        createPayload();
        if (m_payload.supportsRouting()) {
            IRoutingHandle rh = m_payload.getRoutingHandle();
            // For multi-hop routing the hop for host is removed first, which changes the payload's
            // routing. The remaining route is returned unless it is empty or names host itself.
            if (rh.isMultiHopRouting()) {
                rh.removeNextRouting(host);
            }
            String retval = getRouting();
            if ((retval == null) || (retval.length()==0) || (retval.equals(host))) {
                retval = null;
            }
            return retval;
        }
        return null;
    }

    public synchronized byte[] getRawBody() {
        // bodies are not processed yet
        createPayload();    
        // return the parsed body buffer data
        return m_payload.getRawBodyBuffer();
    }

    public boolean hasID() {
        return StaticHeader.hasID(m_staticHeader);
    }
    
    public synchronized void setID(byte[] id) {
        unprotectStaticHeader();
        createPayload();
        StaticHeader.enableID(m_staticHeader);
        m_payload.setID(id);
    }

    public synchronized byte[] getID() {
        createPayload();
        return m_payload.getID();
    }
    
    public synchronized long getSequenceNumber() {
	return m_sequenceNumber;
    }

    public void setSequenceNumber(long seqnum) {
	m_sequenceNumber = seqnum;
    }

    public synchronized void clearID() {
        createPayload();
        m_payload.clearID();
    }
    
    public synchronized void setRequestReplySend() {
        unprotectStaticHeader();
        StaticHeader.setRequestReplyType(Mgram.RRS_SEND, m_staticHeader);
    }
    
    public synchronized void setRequestReplyReply() {
        unprotectStaticHeader();
        StaticHeader.setRequestReplyType(Mgram.RRS_REPLY, m_staticHeader);    
    }

    /**
     * Clearing the inversion makes the header bit and the tracking number agree again.
     * setReliable() does the same.
     */
    public synchronized void setGuarenteed(long guarenteedTracking) {
        unprotectStaticHeader();
        createPayload();
        // in case previously set
        m_guarFormatIncorrect = false;
        StaticHeader.setGuarenteed(true, m_staticHeader);
        m_payload.setGuarenteed(guarenteedTracking);
    }

    public synchronized void setReliable() {
        unprotectStaticHeader();
        createPayload();
        // in case previously set
        m_guarFormatIncorrect = false;
        StaticHeader.setGuarenteed(false, m_staticHeader);
        m_payload.setGuarenteed(0);
    }
    
    public synchronized void setTxn(int txnId) {
        unprotectStaticHeader();
        createPayload();
        StaticHeader.setTxn(true, m_staticHeader);
        m_payload.setTxn(txnId);
    }
    
    public synchronized void setTxnPublish(int tid, int seqno) {
        unprotectStaticHeader();
        StaticHeader.setTxnPublish(true, m_staticHeader);
	m_txnpublish_tid = tid;
        m_txnpublish_tidseq = seqno;
    }
    
    public void setBatchedPublish(boolean isBatched) {        
        m_batchedPublished = isBatched;
    }

    public boolean isBatchedPublish() {
        return m_batchedPublished;
    }
    
    public void setBatchId(long id) {
        m_batchId = id;
    }

    public long getBatchId() {
        return m_batchId;
    }

    public int getTxnPublishTid() { return m_txnpublish_tid; }

    public int getTxnPublishTidSeqNo() { return m_txnpublish_tidseq; }

    public synchronized int getTxnId() {
        createPayload();
        return m_payload.getTxnId();
    }

    public synchronized void removeTxn() {
        unprotectStaticHeader();
        createPayload();
        StaticHeader.setTxn(false, m_staticHeader);        
        m_payload.removeTxn();
    }

    public synchronized void setRequest(long xid, String clientId) {
        unprotectStaticHeader();
        StaticHeader.setRequestReplyType(Mgram.RRS_REQUEST, m_staticHeader);
        createPayload();
        m_payload.setRequest((int)xid, clientId);
    }

    public synchronized int memoryLength() 
    {      
        // the cached lengths are recomputed only when the
        // dynamic header or payload are dirty
        boolean dirty1 = false;
        boolean dirty2 = false;

        if (m_dynamicHeader != null) {
            dirty1 = m_dynamicHeader.isDirty();
        }
        
        if (m_payload != null) {
            dirty2 = m_payload.isDirty();
        }
        
        // Dirty flags are sampled before sync(). A cached length is reused only when its part was
        // clean at that point and had already been measured.
        sync();

        // When a part is held only as a byte cache, its cache length is used, and only if nothing
        // was measured before.
        if ((m_dynamicHeader != null) && (dirty1 || m_dynamicHeaderMemLen == -1)) {
            m_dynamicHeaderMemLen = m_dynamicHeader.memoryLength();
        } else if (m_dynamicHeaderMemLen == -1 && m_dynamicHeaderCache != null) {
            m_dynamicHeaderMemLen = m_dynamicHeaderCache.length;
        }
        
        if ((m_payload != null) && (dirty2 || m_payloadMemLen == -1)) {
            m_payloadMemLen = m_payload.memoryLength();
        } else if (m_payloadMemLen == -1 && m_payloadCache != null) {
            m_payloadMemLen = m_payloadCache.length;
        }

        // Containers (25, 27) add the memory of their sub mgrams. For example, a 40-byte dynamic
        // header, a 100-byte payload and 300 bytes of sub mgrams give s_mgramMemSize + 20 + 40 +
        // 100 + 300.
        int subMgramMemLen = 0;
        if (supportsOperationHandle()) {
            IOperationHandle opHandle = getOperationHandle();
            subMgramMemLen = opHandle.getMgramListMemoryLength();
        }
	
        // 20 bytes of static header
        return (s_mgramMemSize + 
                StaticHeader.LENGTH + 
                m_dynamicHeaderMemLen + 
                m_payloadMemLen + subMgramMemLen);
    }
    
    public synchronized void saveMemory() {
        // save memory to the best of our ability by
        // destroying and subobject that can be reconstructed
        // and cache everything back into byte arrays
        if (m_dynamicHeader != null) {
            m_dynamicHeader.saveMemory();
        }
        if (m_payload != null) {
            m_payload.saveMemory();
        }
    }

    public synchronized int networkLength() {
        // 20 header bytes plus the dynamic header and payload, each taken from the parsed object
        // when present and otherwise from its byte cache, plus sub mgrams for containers (25, 27).
        int subMgramLen = 0;
        if (supportsOperationHandle()) {
            IOperationHandle opHandle = getOperationHandle();
            subMgramLen = opHandle.getMgramListNetworkLength();
        }
        // 20 bytes of static header
        return (StaticHeader.LENGTH + 
                ((m_dynamicHeader != null) ? 
                 m_dynamicHeader.length() : m_dynamicHeaderCache.length) + 
                ((m_payload != null) ? m_payload.length() : m_payloadCache.length) + 
                subMgramLen);
    }

    // split into macMessageWithMessageKey() and macPrimaryMessageWithMessageKey()
    // so that the sub mgrams of a container are macced as well
    public synchronized void macMessageWithMessageKey(IMessageProtection zc) 
    throws ESecurityGeneralException
    {
        // The primary mgram is MACed first, then the sub mgrams of an operation (25) or batch (27)
        // container.
        macPrimaryMessageWithMessageKey(zc);
        if (supportsOperationHandle()) {
            IOperationHandle operationHandle = getOperationHandle();
            operationHandle.macMgramListMessagesWithMessageKey(zc);
        }
    }

    synchronized void macPrimaryMessageWithMessageKey(IMessageProtection zc)
    throws ESecurityGeneralException {

        createDynamicHeader();
        byte[] msgDigest = calculateMac( m_dynamicHeader.getMessageKey(), zc);
        m_dynamicHeader.setMessageDigest(msgDigest);
    }

    public ISubject getReplySubject()
    {
        createPayload();
        return m_payload.getReplySubject();
    }

    public final synchronized int getReplyFormat()
    {
        createPayload();
        return m_payload.getReplyFormat();
    }
    
    public synchronized void setReplyFormat(int replyFormat)
    {
        createPayload();
        m_payload.setReplyFormat(replyFormat);
    }
    
    public synchronized void setReply(IMgram request)
    {
        unprotectStaticHeader();
        createPayload();
        StaticHeader.setRequestReplyType(Mgram.RRS_REPLY, m_staticHeader);
        // Replies always use subject format 5, with a protected clone of the request's reply
        // subject. The request must carry a reply subject.
        setSubject(request.getReplySubject().protectedClone(), 5);
    }

    public synchronized void setRequestReplyType(int requestReplyType) {
        unprotectStaticHeader();
        StaticHeader.setRequestReplyType(requestReplyType, m_staticHeader);
    }

    public synchronized int getReplyTracking() throws ENoTrackingNum {
        createPayload();
        // Both the header and the payload must allow reply tracking. The result is the subject's
        // tracking value narrowed to int.
        if (StaticHeader.canHaveReplyTracking(m_staticHeader) && m_payload.canHaveReplyTracking()) {
            return (int)m_payload.getSubject().getSubjectTracking();
        }
        throw new ENoTrackingNum();
    }

    public void writeMgramToNetworkStream(OutputStream os, ClientSecurityContext sc, 
                                          ISecureOutputStream secureStream, IMessageProtection zc, MgramDeliveryContext context)
    throws IOException {
        writeMgramToStream(os, -1, sc, secureStream, zc, true, context);
    }

    public void writeMgramToNetworkStream(OutputStream os, int maxversion, ClientSecurityContext sc, 
                                          ISecureOutputStream secureStream, IMessageProtection zc, MgramDeliveryContext context)
    throws IOException
    {
        writeMgramToStream(os, maxversion, sc, secureStream, zc, true, context);
    }

    public void writeMgramToStream(OutputStream os, boolean updateTTE)
    throws IOException {
        // will do conversions from TTE -> TTL based on updateTTE
        writeMgramToStream(os, -1, null, null, null, updateTTE, null);
    }

    public void writeMgramToStream(OutputStream os)
    throws IOException {
        // no conversion TTE -> TTL
        writeMgramToStream(os, -1, null, null, null, false, null);
    }
 
    public void writeMgramToStreamNonSecure(OutputStream os, boolean updateTTE, MgramDeliveryContext context)
    throws IOException {
        // will do conversions from TTE -> TTL based on updateTTE
        writeMgramToNetworkStreamNonSecure(os, -1, updateTTE, context);
    }

    public void writeMgramToStream(OutputStream os, ClientSecurityContext sc, ISecureOutputStream secureStream, 
                                   IMessageProtection zc, boolean updateTTE)
    throws IOException
    {
        writeMgramToStream(os, -1, sc, secureStream, zc, updateTTE);
    }

    public void writeMgramToStream(OutputStream os, int maxversion, ClientSecurityContext sc, ISecureOutputStream secureStream, 
            IMessageProtection zc, boolean updateTTE)
    throws IOException
    {
        writeMgramToStream(os, maxversion, sc, secureStream, zc, updateTTE, null);
    }


    private void writeMgramToStream(OutputStream os, int maxversion, ClientSecurityContext sc, ISecureOutputStream secureStream, 
                                   IMessageProtection zc, boolean updateTTE, MgramDeliveryContext context)
    throws IOException 
    {
        writeStaticHeaderToStream(os, maxversion, updateTTE);

        if((m_staticHeader != null) && (StaticHeader.getType(m_staticHeader) == 4)) {
            // can't do anything else on a QBD handshake message
            return;
        }

        writeDynamicHeaderToStream(os, sc, zc, context);
        writePayloadToStream(os, secureStream);
    }

    public void writeMgramToNetworkStreamNonSecure(OutputStream os, int maxversion, boolean updateTTE, MgramDeliveryContext context)
    throws IOException
    {
        writeStaticHeaderToStream(os, maxversion, updateTTE);

        if((m_staticHeader != null) && (StaticHeader.getType(m_staticHeader) == 4)) {
            // can't do anything else on a QBD handshake message
            return;
        }

        writeDynamicHeaderToStream(os, (ClientSecurityContext) null, null, context);
        
        // set pad to 0 if it is a secure msg.
        if (isSecure()) {
            m_dynamicHeader.setMessagePad(0);
        }
        
        writePayloadToStream(os, null);
    }

    public void writeStaticHeaderToStream(OutputStream os, boolean updateTTE) throws IOException 
    {
        writeStaticHeaderToStream(os, -1, updateTTE);
    }   
    
    public void writeStaticHeaderToStream(OutputStream os, int maxversion, boolean updateTTE) throws IOException 
    {
        convertTTE(); // will set TTE based on TTL if necessary
        StaticHeader.writeToStream(os, m_staticHeader, maxversion, updateTTE);

        // write our session version on a QBD handshake message that carries one
        if(getType() == 4)
        {
            // Mirrors initStaticHeaderFromStream(): a handshake carries one session version byte
            // after the 20 header bytes when the header says so.
            if (StaticHeader.hasSessionVer(m_staticHeader))
            {
                os.write(m_sessionVer);
            }
        }
    }

    public void writeDynamicHeaderToStream(OutputStream os, 
					   ClientSecurityContext securityContext, IMessageProtection zc,
					   MgramDeliveryContext context
					   )
	throws IOException 
    {
        writeDynamicHeaderToStream(os, securityContext == null ? null : securityContext.getDigestKey(), zc, context);
    }   
    
    private void writeDynamicHeaderToStream(OutputStream os, byte[] digestKey, IMessageProtection zc,
					    MgramDeliveryContext context
    					    )
    throws IOException 
    {
    	if (isSecure() && zc != null) {
            createDynamicHeader();

            // Only session-key digest mode is MACed here, with the digest key. The pad is
            // recomputed on every secure write, so the header written next carries the current
            // pad.
            if (SecurityLogic.isSKeyDigest(getSecurity())) {
                byte[] messageDigest = calculateMac(digestKey, zc);
                m_dynamicHeader.setMessageDigest(messageDigest);
            }
            recalculatePad(zc);
            m_dynamicHeader.writeToStream(os, zc, context);
        } else {
            DynamicHeader dhm = null;
            byte[] dhc = null;
            
            // this is necessary for wild concurrencies
            // and so make sure this synchronizes for
            // message internal data
            synchronized (this) {
                // Both fields are read together under the lock because createDynamicHeader() and
                // setDynamicHeaderCache() swap them. The write itself runs outside the lock on
                // this snapshot.
                dhm = m_dynamicHeader;
                dhc = m_dynamicHeaderCache;
            }
            
            if (dhm != null) {
                dhm.writeToStream( os, context );
            } else {
                os.write(dhc);
            }
        }
    }  

    public void writePayloadToStream(OutputStream os, ISecureOutputStream ecos) throws IOException 
    {
        if (isSecure()) {
            createPayload();
            // let payload write pre-secure space
            m_payload.writePreSecureData(os);
            if (SecurityLogic.isSKeyEncryption(getSecurity()) && ecos != null) {
                OutputStream payloadOs = ecos.getOutputStream();
                m_payload.writeToStream(payloadOs);
                payloadOs.flush(); // this avoids non-cipher block data loss
            } else {
                m_payload.writeToStream(os);
            }
        } else {
            Payload pyld = null;
            byte[] pc = null;
            
            // this is necessary for wild concurrency
            // and so make sure this synchronizes for
            // message internal data
            synchronized (this) {
                // Same snapshot as for the dynamic header. createPayload() and setPayloadCache()
                // swap these two fields.
                pyld = m_payload;
                pc = m_payloadCache;
            }
            
            if (pyld != null) {
                pyld.writePreSecureData(os);
                pyld.writeToStream(os);
            } else {
                os.write(pc);
            }
        }
    }
 
    public synchronized int serializedLength() {
        // assumes a valid dynamic header and payload for performance 
        // reasons, will then calculate the corresponding information
        // adding them to the fixed length areas

        sync();  // set local values in dynamic header and payload.
        // Sum of the parts counted for serialize(): the header block, the payload either field by
        // field or whole, 8 bytes for a transactional publish tid and sequence, and 4 for an
        // enqueued size. Containers add their sub mgrams' serialized length.
        createDynamicHeader();
        createPayload();

        int length = 
            calcSerializedHeaderLength() + 
            (isEncrypted() ? calcEncryptedSerializedLength() : calcUnencryptedSerializedLength()) +
            (isTransactionalPublish() ? 8 : 0) + 
	    (isEnqueuedSizeSet() ? 4 : 0);

        if (supportsOperationHandle()) {
            IOperationHandle opHandle = getOperationHandle();
            length += opHandle.getMgramListSerializedLength();
        }
        return length;
    }

        // helper method
    private int calcSerializedHeaderLength() {
        
        // For example, a 20-byte static header and a 36-byte dynamic header give 4 + 20 + 36 = 60,
        // or 64 when secure.
        int length = 
            4 + // add int for static header length
            m_staticHeader.length + 
            m_dynamicHeader.length();

        if (isSecure()) {
            length += 4; // plus one int for security pad length
        }

        return length;
    }

        // helper method
    private int calcUnencryptedSerializedLength() {
        int length = m_payload.length(); 

        if (isSecure()) {
            length += getMessagePad();
        }
        return length;
    }
        
        // helper method
    private int calcEncryptedSerializedLength() {
        int subjectLength = 0;
            
        if (hasSubject()) {
            // Formats 0 and 4 add no subject bytes, matching serialize(), which writes only the
            // flag for them.
            switch (getSubjectFormat()) {
            case 0:
            case 4:
                // it is assumed that the flag is on in which case 
                // 0 additional bytes are added
                break;
            case 5:
                subjectLength = getSubject().getSerializedLength();
                break;
            default:
                subjectLength = getSubject().getSubjectUTFLength();
            }
        }
        // Fixed part: 8 + 8 + 4 + 4 + 1 = 25 bytes for sender ID, sequence number, reply format,
        // reply priority and subject flag. Sideband data counts as two blocks of its serialized
        // length plus two length ints, or a single 4-byte marker when absent.
        int length = 
            8 +                         // for SenderID
            8 +                         // for SequenceNumber
            4 +                         // for ReplyFormat
            4 +                         // for ReplyPriority
            1 +                         // for Subject Flag
            subjectLength +             // subjectLength                       
            (isGuarenteedInternal() ? 8 : 0) +
            // sideband and prebody etc..
            (getSidebandData() == null ? 
             4 : 
             2 * m_payload.getSidebandData().getSerializedLength() + 4 + 4) + 
	    4 + m_payload.getPreBodyLength() +         // for preBodyLength
	    4 + m_payload.getBodyLength() +           // for bodyLen
            4 + 
	    (m_payload.getPadBuffer() == null ? 0 : m_payload.getPadBuffer().length) + // for padLen
            1 +
            (m_payload.getRoutingHandle().getRouting() == null ? 0 : // for routing
             (1 + StringUtil.lengthUTF( m_payload.getRoutingHandle().getAllRoutingString())));
        return length;
    }

    /**
     * this method is used to write a mgram to 
     * a byte stream. It is not a true network serialization; it 
     * is designed create a representation which can be optimally
     * rehydrated back into an mgram.
     * @throws IOException
     */
    public synchronized void serialize(OutputStream os, boolean updateTTE) throws IOException 
    {
        // Writes a local form meant for unserialize(), not the network format. The order is:
        // CURR_VERSION, secure flag, encrypted flag, enqueued-size flag (plus the size when set),
        // and pad length (only when secure). Then come the static header, the dynamic header
        // without protection, the payload, and the transactional publish tid and sequence. Any
        // change here must be made in unserialize() in the same order.
        createDynamicHeader();
        createPayload();
        
        sync();

        // this is so mgram version mismatches can be detected
        os.write(CURR_VERSION);

	StreamUtil.writeBoolean(isSecure(), os);
	StreamUtil.writeBoolean(m_payload.isEncrypted(), os);
	StreamUtil.writeBoolean(isEnqueuedSizeSet(), os);
	if (isEnqueuedSizeSet()) {
	    StreamUtil.writeInt(m_enqueuedSize, os);
	}

	// pad length
	int padLen = 0;
	if (isSecure()) {
	    padLen = getMessagePad();
	    StreamUtil.writeInt(padLen, os);
	}

	writeStaticHeaderToStream(os, updateTTE);
	
        m_dynamicHeader.writeToStream(os, null);
        
	// For an encrypted payload the parsed fields are written one by one.
	// calcEncryptedSerializedLength() counts the same fields, so both must change together.
	if (m_payload.isEncrypted()) {
	    StreamUtil.writeLong(getSenderID(), os);
	    StreamUtil.writeLong(getSequenceNumber(), os);
	    StreamUtil.writeInt(getReplyFormat(),os);
	    StreamUtil.writeInt(getReplyPriority(),os);
	    
            // Write subjectFlag and (optionally) subject
	    if (hasSubject()) {
		switch (getSubjectFormat()) {
		case 0:
		case 4:
		    StreamUtil.writeBoolean(false, os);
		    break;
		case 5:
		    StreamUtil.writeBoolean(true, os);
                    getSubject().writeToStream(os);
		    break;
		default:
		    StreamUtil.writeBoolean(true, os);
                    os.write(getSubject().getSubjectUTF());
		    break;
		}
	    } else {
		StreamUtil.writeBoolean(false, os);
	    }

            if (isGuarenteedInternal()) {
                StreamUtil.writeLong(m_payload.getGuarenteedTrackingNum(), os );
            }
            
	    // get sideband data, if any  -----------------------------------
            ISidebandData sbd = m_payload.getSidebandData();
	    // Two sideband blocks follow, each prefixed by its length. The first is the sideband
	    // object's byte array, whose length is read from its own first four bytes. The second is
	    // the raw sideband buffer of getSerializedLength() bytes. A length of -1 marks no sideband
	    // data.
	    if (sbd != null) {
		byte[] sbbuf = sbd.getNewByteArray();
                int sidebandLen = ArrayUtil.readInt(sbbuf, 0);
		StreamUtil.writeInt(sidebandLen, os);
		os.write(sbbuf, 0, sidebandLen);
                sbbuf = m_payload.getRawSidebandBuffer();
                sidebandLen = m_payload.getSidebandData().getSerializedLength();
		StreamUtil.writeInt(sidebandLen, os);
		os.write(sbbuf, 0, sidebandLen);
	    } else {
		StreamUtil.writeInt(-1, os);
	    }
	    // parsed data
            byte[] preBodyBytes = m_payload.getRawPreBody();
            int preBodyLen = m_payload.getPreBodyLength();
            StreamUtil.writeInt(preBodyLen, os);
            os.write(preBodyBytes);            
            // body data
            if (m_payload.hasBody()) {
                byte[] bodyBytes = m_payload.getRawBodyBuffer();
                int bodyLen = m_payload.getBodyLength();
                StreamUtil.writeInt(bodyLen, os);        
                os.write(bodyBytes);
            } else {
                StreamUtil.writeInt(0, os);
            }
            // the pad is written here since the unencrypted
            // payload doesn't carry it
            if (padLen > 0) {
                os.write(m_payload.getPadBuffer(), 0, padLen);
            }
	    // Bit 0x01 marks routing. unserialize() also reads 0x02 as GSA publication, 0x04 as
	    // non-persistent replicated and 0x08 as undelivered destination. Only the routing string
	    // adds bytes to the stream.
	    int bitField1 = m_payload.getBitField1();
	    StreamUtil.writeInt(m_payload.getBitField1(), os);
	    // conditionals
	    if ((bitField1 & 0x01) > 0) {
		StreamUtil.writeUTF(getRoutingHandle().getAllRoutingString(), os);
	    }

        // Written last in each branch, so unserialize() reads it after the payload in both
        // layouts.
        if (isTransactionalPublish()) {
            StreamUtil.writeInt(getTxnPublishTid(), os);
            StreamUtil.writeInt(getTxnPublishTidSeqNo(), os);
        }
	} else {
	    // write the body unencrypted
	    m_payload.writeToStream(os);

        if (isTransactionalPublish()) {
            StreamUtil.writeInt(getTxnPublishTid(), os);
            StreamUtil.writeInt(getTxnPublishTidSeqNo(), os);
        }
	}
    }

    /**
     * Rebuilds an mgram written by serialize(). The leading version
     * byte is expected to have been consumed already.
     * @throws IOException
     */
    public static IMgram unserialize(InputStream is, boolean updateTTE) throws IOException 
    {
	// Reads back what serialize() writes, after the leading version byte, which the caller has
	// already consumed. The order is: secure flag, encrypted flag, enqueued-size flag with an
	// optional int, and the pad length when secure. Then come the static header and the dynamic
	// header. After those, the payload arrives either field by field or in its own stream form.
	// Last come the transactional publish tid and sequence when that header bit is set. A version
	// mismatch or format error is rethrown as an IOException, and no mgram is returned.
	Mgram msg = new Mgram(false); // default-create
	try {
            // extract secure+encrypted information
            boolean isSecure = StreamUtil.readBoolean(is);
            boolean isEncrypted = StreamUtil.readBoolean(is);
            
            boolean hasEnqueued = StreamUtil.readBoolean(is);
            if (hasEnqueued) {
                msg.setEnqueuedSize(StreamUtil.readInt(is));
            }
            
            // read the pad if any
            int padLen = 0;
            if (isSecure) {
                padLen = StreamUtil.readInt(is);
            }
	    
            // The dynamic header is attached before the static header is read. For a secure mgram
            // it is replaced by a secure header without a protection object, and it takes the pad
            // length read above.
            DynamicHeader dh = new DefaultDynamicHeader(msg);

            if (isSecure) {
                // get a secure dynamic header
                dh = dh.getSecureDynamicHeader(null);
                // set the pad
                dh.setMessagePad(padLen);
            }

            // set the dynamic header onto the mgram
            msg.setDynamicHeader(dh);
    
            // get static header
            msg.initStaticHeaderFromStream((byte)-1, is, null, updateTTE);
            
            // get dynamic header fields
            dh.initDynamicHeaderFromStream(is, null, null);
            
            // now dispatch to a payload type depending on the type indicated in the static header
            byte type = msg.getType();
            Payload payload = null;
            // The payload class follows the static header type. Types 3, 14 and 36 share
            // AckPayload, 28 uses AckListPayload, batch containers (27) use BatchPayload, and all
            // others use DefaultPayload.
            switch (type) {
            case 3:
            case 14:
            case 36:
                payload = new AckPayload(msg);
                break;
            case 28:
                payload = new AckListPayload(msg);
                break;
            case 27:
                payload = new BatchPayload(msg);
                break;
            default:
                payload = new DefaultPayload(msg);
                break;
            }
            msg.setPayload(payload);
    
            // extract fields
            if (!isEncrypted) {
                // payload already knows how to do this
                payload.initPayloadFromStream(is);
            } else {
                // The encrypted layout is read into a DefaultPayload, so it requires a type
                // outside 3, 14, 36, 28 and 27.
                DefaultPayload dp = (DefaultPayload)payload;
            
                // senderID
                msg.setSenderID(StreamUtil.readLong(is));
                // sequenceNum
                msg.setSequenceNumber(StreamUtil.readLong(is));
                // replyFormat
                msg.setReplyFormat(StreamUtil.readInt(is));
                // replyPriority 
                msg.setReplyPriority(StreamUtil.readInt(is));
                // subject    
                boolean hasSubject = StreamUtil.readBoolean(is);
                if (hasSubject) {
                    switch (msg.getSubjectFormat()) {
                    case 0:
                    case 4:
                        // it is assumed that the flag is on in which case 
                        // 0 additional bytes are added
                        break;
                    case 5:
                        // the subject is inited from the stream
                        msg.setSubject(Subject.createFromStream(is), msg.getSubjectFormat());
                        break;
                    default:
                        // the bytes are handed over to the subject to decode on demand
			Subject s = new Subject();
			s.initSubjectUTF( StreamUtil.readUTFString(is) );
                        msg.setSubject( s, msg.getSubjectFormat() );
                        break;
                    }
                }
    
                // guarenteedtracking
                if (msg.isGuarenteedInternal()) {
                    msg.setGuarenteed(StreamUtil.readLong(is));
                }
                    
                // sidebandData     
                int sidebandLen = StreamUtil.readInt(is); 
                // -1 means no sideband data. Otherwise two length-prefixed blocks follow: the
                // first is parsed into SidebandData, and the second is kept as the raw sideband
                // buffer.
                if (sidebandLen != -1) {
                    byte[] sidebandBytes = new byte[sidebandLen]; 
                    StreamUtil.readBytes(is, sidebandBytes, 0, sidebandLen);
                    
                    SidebandData sd = new SidebandData();
                    sd.fromByteArray(sidebandBytes, 0);
                    msg.setSidebandData(sd);
                    
                    sidebandLen = StreamUtil.readInt(is); 
                    sidebandBytes = new byte[sidebandLen]; 
                    StreamUtil.readBytes(is, sidebandBytes, 0, sidebandLen);
                    dp.setSidebandBuffer(sidebandBytes);
                }
                // prebody    
                int preBodyLen = StreamUtil.readInt(is);
                byte[] pbb = new byte[preBodyLen];
                StreamUtil.readBytes(is, pbb, 0, preBodyLen);
                dp.setPreBodyBuffer(pbb);
              
                // body
                int bodyLen = StreamUtil.readInt(is);
                byte[] body = null;
                // A body length of 0 leaves the body null, while setBody() still receives the
                // length 0.
                if (bodyLen > 0) {
                    body = new byte[bodyLen];
                    StreamUtil.readBytes(is, body, 0, bodyLen);
                }
                payload.setBody(body, bodyLen);
                
                // pad
                if (padLen > 0) {
                    // get the pad data
                    byte[] padBuf = new byte[padLen];
                    StreamUtil.readBytes(is, padBuf, 0, padLen);
                    dp.setPadBuffer(padBuf);
                }
                // bitField1    
                int bitField1 = StreamUtil.readInt(is); 
                // Same bit layout serialize() writes from getBitField1().
                boolean hasRouting = ((bitField1 & 0x01) > 0);
                boolean gsaPub = ((bitField1 & 0x02) > 0);
                boolean nonPersReplicated = ((bitField1 & 0x04) > 0);
                boolean undelivDest = ((bitField1 & 0x08) > 0);
                
                // routing
                if (hasRouting) {
                    dp.setRouting(StreamUtil.readUTF(is));
                }
                dp.setGSAPublication(gsaPub);
                dp.setNonPersistentReplicated(nonPersReplicated);
                dp.setUndeliveredDestination(undelivDest);
                // any dirty bits that get set will rebuildPrebody, we don't want 
                // to rebuild the field from scratch when we have it
                dp.unsetDirtyFlagInPrebody();
                
                // need to set the encrypted flag, this so it doesn't decrypt
                dp.setEncrypted();
    
                // Same status the constructor already set. The unencrypted path relies on that
                // one.
                msg.setStatus(Mgram.PAYLOAD_INITIALIZED);
            }
    
            if (msg.isTransactionalPublish()) {
                // Java evaluates arguments left to right, so the tid is read before the sequence
                // number, matching the order serialize() writes them.
                msg.setTxnPublish(StreamUtil.readInt(is), StreamUtil.readInt(is));
            }
            // The TTE now in the header is taken as absolute, so getTTE() will not add the current
            // time to it.
            msg.setTTE_TTL(false);

        } catch (EMgramVersionMismatch emv) {
            throw new IOException(emv);
        } catch (EMgramFormatError emfe) {
            throw new IOException(emfe);
        }

	return msg;
    }
    
    
    
    /**
     * Write all the fields out into a single byte buffer.
     * @return byte[] the byte array
     */
    public synchronized byte[] toByteArray() {
        // Sync dynamic header and payload.
        createDynamicHeader();
        createPayload();

        // Layout is static header, dynamic header, payload, the same order the byte[] constructor
        // reads back.
        byte[] sh = m_staticHeader;
        byte[] dh = m_dynamicHeader.toByteArray();
        byte[] p = m_payload.toByteArray();
            
        byte[] byteArray = 
            new byte[sh.length + dh.length + p.length];
        
        int offset = 0;
        System.arraycopy(sh, 0, byteArray, offset, sh.length);
        offset += sh.length;
        System.arraycopy(dh, 0, byteArray, offset, dh.length);
        offset += dh.length;
        System.arraycopy(p, 0, byteArray, offset, p.length);
        
        return byteArray;
    }

    public byte getVersion() {
        return StaticHeader.getVersion(m_staticHeader);
    }

    public byte getSessionVersion()
    {
        return m_sessionVer;
    }

    public void setPostV22() {
        StaticHeader.setPostV22(true, m_staticHeader);
    }


    public Object getLogEvent() { return m_logEvent; }
    public void setLogEvent(Object logEvent) {
        m_logEvent = logEvent;
    }

    public boolean isFromLog() {
        if (m_logEvent != null) {
            return true;
        }
        return false;
    }

    synchronized void setVersion(byte version) {
        unprotectStaticHeader();
        StaticHeader.setVersion(version, m_staticHeader);    
    }

    public void setStatus(int status) {
        m_status = status;
    }

    public int getStatus() {
        return m_status;
    }

    public void setDynamicHeaderCache(byte[] dynamicCache) {
        m_dynamicHeaderCache = dynamicCache;
        m_dynamicHeader = null;
    }
    
    public void setPayloadCache(byte[] payloadCache) {
        m_payloadCache = payloadCache;
        m_payload = null;
    }

    /**
     * Parses the dynamic header from m_dynamicHeaderCache on first use, then drops the cache, so
     * afterwards only the object is held. A secure mgram cannot be rebuilt this way and fails with
     * EAssertFailure. An IOException is printed, not rethrown. Callers must run this before
     * reading m_dynamicHeader.
     */
    synchronized void createDynamicHeader() {        
        if (m_dynamicHeader == null) {
            
            ByteArrayInputStream dynamicis = new ByteArrayInputStream(m_dynamicHeaderCache);
            
            try {
                if (isSecure()) {
                    throw new EAssertFailure( prAccessor.getString("INVALID_OPERATION") );
                } else {
                    m_dynamicHeader = new DefaultDynamicHeader(this);
                    m_dynamicHeader.initDynamicHeaderFromStream( dynamicis, null, null );
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            m_dynamicHeader.syncDynamicHeader();
            m_dynamicHeaderCache = null;
        }
    }
    
    /**
     * Same lazy rebuild for the payload, whose class is chosen from the static header type. Format
     * and IO errors are printed, not rethrown, and the cache is dropped afterwards.
     */
    synchronized void createPayload() {        
        if (m_payload == null) {                        
            ByteArrayInputStream payloadis = new ByteArrayInputStream(m_payloadCache);
            m_payload = getPayloadObject(getType());     
            try {
                m_payload.initPayloadFromStream( payloadis );
            } catch (EMgramFormatError mfe) {
                mfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } 
            m_payload.syncPayload();
            m_payloadCache = null;
        }
    }

    public boolean isFromRemoteBroker() { return m_fromRemoteBroker; }
    public void setFromRemoteBroker(boolean isRemote) { m_fromRemoteBroker = isRemote; }

    public synchronized void clearTransactionPublish() {
        unprotectStaticHeader();
        StaticHeader.setTxnPublish(false, m_staticHeader);
    }
    
    public boolean isTransactionalPublish() { return StaticHeader.isTxnPublish(m_staticHeader); }
    public boolean isTxnPublishFromLog() { return m_txnPublishFromLog; }
    public void setTxnPublishFromLog(boolean isFromLog) {
        m_txnPublishFromLog = isFromLog;
    }
    
    public synchronized void placeMessageKey(IMessageProtection zc, byte[] sid) {
        // sid is overwritten with fresh random bytes and must be at least getSecretKeyLength()
        // long. The message key is its leading bytes, for example the first 16 of 24 for a 16-byte
        // key.
        ProgressSecureRandom.theSecureRandom().nextBytes(sid);
                                                                    
        // create the message key from the session id
        byte[] messageKey = new byte[zc.getSecretKeyLength()];
        System.arraycopy(sid, 0, messageKey, 0, zc.getSecretKeyLength());
        setMessageKey(messageKey);
    }

    public synchronized void macHeaderWithMessageKey(IMessageProtection zc) 
    throws ESecurityGeneralException 
    {
        // Same order as macMessageWithMessageKey(): the primary header first, then the container's
        // sub mgrams.
        macPrimaryHeaderWithMessageKey(zc);
        if (supportsOperationHandle()) {
            IOperationHandle operationHandle = getOperationHandle();
            operationHandle.macMgramListHeadersWithMessageKey(zc);
        }
    }

    synchronized void macPrimaryHeaderWithMessageKey(IMessageProtection zc)
    throws ESecurityGeneralException {
        createDynamicHeader();

        byte[] mgramHeader = getInternalStaticHeader();
        byte[] messageKey = m_dynamicHeader.getMessageKey();

        // Covers only the first PROTECTED_HEADER_LEN (8) bytes of the static header, the same
        // range verifyMacs() checks on receipt.
        byte[] msgDigest = macByteArray(mgramHeader, PROTECTED_HEADER_LEN, messageKey, messageKey.length, zc);
        m_dynamicHeader.setMessageDigest(msgDigest);            
    }       

    public synchronized byte[] macByteArray(byte[] msgbytes, int msgbyteslength, byte[] key, int keylength, 
					    IMessageProtection zc)
	throws ESecurityGeneralException
    {    
	int hashSize = zc.getHashSize();
	byte[] computedMac = new byte[hashSize];
	zc.mac(key, 0, keylength, msgbytes, 0, msgbyteslength, computedMac, 0, hashSize);

	return computedMac;
    }

    public boolean isTxnEOFMarker() { 
	return getType() == -2; 
    }
    
    public boolean isTxnSavePointMarker() { 
	return getType() == -3; 
    }
    
    public synchronized boolean isEncrypted() {
        createPayload();
        return m_payload.isEncrypted();

    }
    public synchronized void encryptMessageKey(byte[] encryptKey, IMessageProtection zc) throws ESecurityGeneralException {
        // encryptKey must hold at least the message key's length. The key is copied in and then
        // encrypted in place with the session key.
        System.arraycopy(getMessageKey(), 0, encryptKey, 0, getMessageKey().length);
        zc.encryptWithSessionKey( encryptKey,0, getMessageKey().length, encryptKey, 0);
        
    }
    
    public synchronized void encryptMessageWithMessageKey(IMessageProtection zc) 
    throws ESecurityGeneralException 
    {
        createPayload();        
        m_payload.encryptMessageWithMessageKey(zc);
    }
    public synchronized void decryptMessageWithMessageKey(IMessageProtection zc) 
    throws ESecurityGeneralException 
    {
        createPayload();
        m_payload.decryptMessageWithMessageKey(zc);
    }

    // for txn relation support
    public void setNextInTxn(IMgram next) {
        m_nextInTxn = next;
    }
    
    public IMgram getNextInTxn() {
        return m_nextInTxn;
    }
    
    // once set, getEnqueuedSize() returns this size instead of the limiter size
    public synchronized void setEnqueuedSize(int enqueuedSize) {
        m_enqueuedSizeSet = true;
        m_enqueuedSize = enqueuedSize;
    }
    
    public synchronized void setTrackedSize(int trackedSize) {
        m_trackedSizeSet = true;
        m_trackedSize = trackedSize;
    }

    public synchronized int getTrackedSize() {
        // Without an explicit size, falls back to serializedLength(), which is computed afresh on
        // each call.
        if (m_trackedSizeSet == true) {
            return m_trackedSize;
        } else {
            return serializedLength();
        }
    }

    public synchronized boolean isTrackedSizeSet() {
        return m_trackedSizeSet;
    }

    public boolean isDbTrackingSet() {
        return isGuarenteed() || m_dbTrackingSet;
    }

    public long getDbTracking() {
        // Valid only for a guaranteed mgram or after setDbTracking(). A guaranteed mgram reports
        // its guaranteed tracking number even when setDbTracking() was also called.
        if (this.isDbTrackingSet() == false) {
            throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
        }
        return isGuarenteed() ? getGuarenteedTrackingNum() : m_dbTracking;
    }

    public void setDbTracking(long dbTracking) {
        m_dbTracking = dbTracking;
        m_dbTrackingSet = true;
    }

    public boolean isGuarFormatIncorrect() {
        return m_guarFormatIncorrect;
    }

    public void setGuarFormatIncorrect(boolean v) {
        m_guarFormatIncorrect = v;
    }

    public boolean isEnqueuedSizeSet() { 
	return m_enqueuedSizeSet; 
    }
    
    public synchronized void removeEnqueuedSize() { 
        m_enqueuedSizeSet = false; 
    }

    public synchronized int getEnqueuedSize() {
        if (m_enqueuedSizeSet)
            return m_enqueuedSize;
        else
            return getLimiterSize();
    }

    public synchronized void markLimiterSize() {
        // Measured once. Later changes to the mgram do not change the limiter size.
        if (m_limiterSize == -1) {
            m_limiterSize = memoryLength();
        }
    }

    public int getLimiterSize() {
        if (m_limiterSize == -1) {
            markLimiterSize();
        }
        return m_limiterSize;
    }

    /**
     * this method is used on queue but not sub 
     *
     */
    public synchronized void acknowledgeAndForward(IMessageProtection zc, IMgram overrideMsg) 
    {
        // turn this message into a PTP send message     
        setType((byte)12);
        
        // The type is set to 12 before anything else. Then fields are copied from overrideMsg: TTE
        // only when it has one, and the security byte only when this mgram is secure.
        getRoutingHandle().setGSAPublication(false);

        setPriority(overrideMsg.getPriority());
        setJMSPersistent(overrideMsg.isJMSPersistent());

        if (overrideMsg.isTTE()) {
            setTTE(overrideMsg.getTTE());
        }
        
        if (isSecure()) {
            setSecurityAttribute(overrideMsg.getSecurity());
        }
    
        // set the subject-format on my message and set subject in overridemsg
        setSubject(overrideMsg.getSubject(), overrideMsg.getSubjectFormat());
    
        // set the rh-format requested and set the routing field in our own message
        getRoutingHandle().setRouting(overrideMsg.getRoutingHandle().getRouting());
    }

    public boolean contains(Object o) {
        if (o instanceof Mgram) {
            Mgram mgram = (Mgram)o;
            if (mgram.equals(this)) {
                return true;
            } else {
                createPayload();
                if (m_payload.contains(mgram)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * This method is used on sub and not queue.
     *
     */
    public synchronized void acknowledgeAndForward(IMgram prevHop)
    {
        // here we are going to do an acknowledgement
        // so now lets forward the ack to the senders
        // proxyrecipient
        setLogEvent(null);      

        // The log event was cleared above, so isFromLog() is false for this ack. Sender ID and
        // guaranteed tracking number come from the previous hop.
        setSenderID(prevHop.getBrokerHandle().getSenderID());
        setGuarenteed(prevHop.getGuarenteedTrackingNum());
    }

    public static Mgram createMgram( InputStream is, ISecureInputStream secureIs, 
                                     IMessageProtection zc, ClientSecurityContext securityContext,
                                     boolean updateTTE)
    throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        return Mgram.createMgram( is, secureIs, zc, securityContext, (IMgramStatusListener)null, null, updateTTE );
    }
    
    public static Mgram createMgram(byte minVersion, InputStream is, ISecureInputStream secureIs, IMessageProtection zc, 
                                    ClientSecurityContext securityContext, boolean updateTTE) 
    throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        return Mgram.createMgram( minVersion, is, secureIs, zc, securityContext, (IMgramStatusListener)null, null, updateTTE );
    }

    public static Mgram createMgram(byte minVersion, InputStream is, ISecureInputStream secureIs, IMessageProtection zc, 
                                    ClientSecurityContext securityContext, StreamUtilCounter suc, boolean updateTTE) 
    throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        return Mgram.createMgram( minVersion, is, secureIs, zc, securityContext, (IMgramStatusListener)null, suc, updateTTE );
    }

    public static Mgram createMgram( InputStream is, ISecureInputStream secureIs, IMessageProtection zc, 
                                     ClientSecurityContext securityContext,
                                     IMgramStatusListener listener, StreamUtilCounter suc, boolean updateTTE )
    throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        Mgram m = new Mgram(false);
        m.setStatusListener(listener);
        m.initMgramFromStream((byte)-1, is, secureIs, zc, securityContext, updateTTE, suc);
        return m;
    }

    public static Mgram createMgram( byte minVersion, InputStream is, ISecureInputStream secureIs, IMessageProtection zc, 
                                     ClientSecurityContext securityContext, 
                                     IMgramStatusListener listener, StreamUtilCounter suc, boolean updateTTE )
    throws IOException, EMgramVersionMismatch, EMgramFormatError 
    {
        Mgram m = new Mgram(false);
        m.setStatusListener(listener);
	    m.initMgramFromStream(minVersion, is, secureIs, zc, securityContext, updateTTE, suc);
        return m;
    }

    public final static Mgram createMgramNonSecure(InputStream is, IMgramStatusListener listener, 
                                                   StreamUtilCounter suc, boolean updateTTE) 
    throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        Mgram m = new Mgram(false);
        m.setStatusListener(listener);
        m.initMgramFromStream((byte)-1, is, null, null, null, updateTTE, suc);        
        return m;
    }

    public static Mgram createMgramNonSecure(byte minVersion, InputStream is, IMgramStatusListener listener,
            StreamUtilCounter suc, boolean updateTTE)
        throws IOException, EMgramVersionMismatch, EMgramFormatError 
    {
        Mgram m = new Mgram(false);
        m.setStatusListener(listener);
        m.initMgramFromStream(minVersion, is, null, null, null, updateTTE, suc);
        return m;
    }

    public void dump()
    {
        PrintStream out = SessionConfig.getLog();

        try
        {
            // The log stream is locked so the lines of one dump stay together. Any failure is
            // printed instead of thrown.
            synchronized(out)
            {
                out.println("==========");
                out.println("Mgram Dump");
                out.println("==========");

                StaticHeader.dump(m_staticHeader);
                if (getType() != 4) {
                    createDynamicHeader();
                    m_dynamicHeader.dump();
                    createPayload();
                    m_payload.dump();
                    if (m_isTTE_TTL) {
                        out.println("TTE value is TTL");
                    } else {
                        out.println("TTE value is TTE");
                    }
                }
                out.println("==========");
            }
        }
        catch(Throwable e)
        {
            out.println("Error dumping mgram: " + e.toString());
        }
    }

    public synchronized ObjectInput getPayloadInputStreamHandle() {
        createPayload();
        return m_payload.getPayloadInputStreamHandle();
    }

    public synchronized ObjectOutput getPayloadOutputStreamHandle() {
        createPayload();
        return m_payload.getPayloadOutputStreamHandle();
    }

    public final synchronized IOperationHandle getOperationHandle() {    

	// this is just an assertion
	checkSupportsSubMgrams();

	// make sure payload is synced up
	createPayload();

	return m_payload.getOperationHandle();
   }

    public final synchronized IBatchHandle getBatchHandle() {
        // make sure payload is synced up
        createPayload();
        return m_payload.getBatchHandle();
    }

    void checkSupportsSubMgrams() {
	// only operation (25) and batch (27) containers hold sub mgrams
	if (getType() == 25 ||
	    getType() == 27
	    ) {
	    return;
	}
	// Any type other than 25 or 27 reaching here is rejected with EAssertFailure.
	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IJMSClientHandle getJMSClientHandle() { return this; }

    public ISaverOpHandle getSaverOpHandle() {
        createPayload();
        return m_payload.getSaverOpHandle();
    }

    public boolean isJMSAsynchronous() {
        return m_isJMSAsynchronous;
    }

    public void setJMSAsynchronous(boolean isAsynch) {
        m_isJMSAsynchronous = isAsynch;
    }


    public void setPerMsgEncrypted(boolean isPerMsgEncrypted) {
        m_isPerMsgEncrypted = isPerMsgEncrypted;
    }

    public boolean isPerMsgEncrypted() {
        return m_isPerMsgEncrypted;
    }

    public void setConnection(Connection zConnection) {
        m_zConnection = zConnection;
    }

    public Connection getConnection() {
        return m_zConnection;
    }

    // Sequenced Subscription support
    public void addSubjectFilter(long subjectIndex, ISubjectFilter filter) {
        if (m_subjectFilters == null) {
            m_subjectFilters = new LongHashTable();
        }
        m_subjectFilters.put(subjectIndex, filter);
    }

    public ISubjectFilter getSubjectFilter( long subjectIndex ) {
        if (m_subjectFilters != null) {
            return (ISubjectFilter)m_subjectFilters.get(subjectIndex);
        } else {
            return null;
        }
    }

    public LongHashTable getSubjectFilters() {
        return m_subjectFilters;
    }

    public void setSubjectFilters(LongHashTable v) {
        m_subjectFilters = v;
    }
    
    public void assignSubjectTrackingNumbers(long subSeq) {
        ISubject subject = getSubject();
        setSubject(subject.assignTrackingNumbers( subSeq, (byte)3), 
                   getSubjectFormat());
    }

    public boolean hasStreamVersion() {
        return StaticHeader.hasStreamVersion(m_staticHeader);
    }
    
    public byte getStreamVersion() {
        return StaticHeader.getStreamVersion(m_staticHeader);
    }

    public byte getStreamFlags() {
        return StaticHeader.getStreamFlags(m_staticHeader);
    }

    public void setStreamVersion(byte b) {
        StaticHeader.setStreamVersion( b, m_staticHeader );
    }

    public void setStreamFlags(byte b) {
        StaticHeader.setStreamFlags(b, m_staticHeader);
    }

    public void setNoOutqueueExpire(boolean noOutqueueExpire) 
    {
        m_noOutqueueExpire = noOutqueueExpire;
    }
        
    public boolean getNoOutqueueExpire() { return m_noOutqueueExpire; }

    // This is always null except on the sender side:
    public RejectionTracker getRejectionTracker() { return m_rejectionTracker; }
    public final void setRejectionTracker( RejectionTracker v ) { m_rejectionTracker = v; }

}
