package progress.message.zclient;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EMessageNotSent;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotImplemented;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.jclient.DeliveryMode;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.Hex;

public final class Envelope
        implements Cloneable {
    private static final boolean DEBUG_SECURITY = false;

    private static final String SEP = ":";

    private IMessage m_message;

    private byte m_Protection;
    private byte m_RequestProtection;

    boolean DEBUG1 = false;

    private Label m_label;
    private boolean m_trackHandlers;

    private MessageSorter m_msgSorter;
    private int m_handlerCount;
    private int m_guarHandlerCount;
    private boolean m_noMoreHandlers;

    private boolean m_acked;
    private boolean m_releasedQueueMemory;
    private boolean m_acknowledgeAndForward;
    private boolean m_pubSubMsgAckedAsQMsg;

    private boolean m_explicitAck;
    private Envelope m_parentEnv;
        
    private boolean m_splitDeliveryPart = false;
    private int m_unackedSplitDeliveryCount = 0;
    private boolean m_splitDelivery = false;
    public boolean m_subject_ok=true;
    private IMgram m_mgram = null;
    // PERF: We take a copy of the label every time the user accesses it 
    // for unprotected use. This enables us to return the internal reference
    // which is good perf when the getLabel is used for a 'get' operation.
    // but if the user just sets a field in the label we are always keeping
    // our copy current. After user access we mark the label as not protected.
    private boolean m_labelProtected=false;
        
    public boolean isAsyncDelivery()
    {
        return m_mgram.getJMSClientHandle().isJMSAsynchronous();
    }
    public void setAsyncDelivery(boolean isasync)
    {
        m_mgram.getJMSClientHandle().setJMSAsynchronous(isasync);
    }
    
    public final void setRejectionTracker(RejectionTracker tracker)
    {
        m_mgram.getJMSClientHandle().setRejectionTracker(tracker);
    }
    
    public final RejectionTracker getRejectionTracker()
    {
        return m_mgram.getJMSClientHandle().getRejectionTracker();
    }
     
    public final void setRejectable(boolean rej)
    {
        m_mgram.setRejectable(rej);
    }
        
    private IAckCommitListener m_ackCommitListener;
    
    /**
     * Get the ackCommitListener for this message.
     * 
     * @return the ack commit listener, or null if none is set
     */
    public IAckCommitListener getAckCommitListener() {
        return m_ackCommitListener;
    }

    /**
     * Set the ack commit listener for this message. It is notified with the
     * guaranteed tracking number once the message has been user acked.
     * 
     * @param ackCommitListener
     */
    public void setAckCommitListener(IAckCommitListener ackCommitListener) {
        m_ackCommitListener = ackCommitListener;
    }
     
    private boolean m_isUserAcked = false;
        
    /**
     * Accepts only these three types; anything else throws EAssertFailure.
     */
    public void setPtp(byte type)
    {
            if (type != 12 
            && type != 13 
            && type != 11)
            {
                throw new EAssertFailure("Illegal set of a non-PTP type");
            }
            m_mgram.setType(type);
    }
        
    public void ptpToPubsub()
    {
            // Only queue messages are retyped; any other type is left as it is.
            if (isQueueMessage())
            {
                m_mgram.setType((byte) 2);
            }
    }
        
    public boolean isQueueMessage()
    {
            return(m_mgram.isPTP() || m_mgram.getType() == 11);
    }
     
    public Envelope(IMessage msg)
    {
        m_message = msg;
        m_mgram = MgramFactory.getMgramFactory().createMgram(true);
        m_Protection =0x00;
    }

    public Envelope(IMessage msg, Label label)
    {
        m_message = msg;
        m_label = label;
        m_mgram = MgramFactory.getMgramFactory().createMgram(true);
        m_Protection =0x00;
    }

    public Message getMessage()
    {
        return (Message) m_message;
    }

    public boolean isRequest()
    {
        return m_mgram.isRequest();
    }

    public long getId() throws EGeneralException, EMessageNotSent
    {
        throw new ENotImplemented("getId()");
    }

    /**
     * Never returns null. A reference kept from an earlier call is the shared object and is not
     * replaced by a later unprotect.
     */
    public Label getLabel()
    {
        // we protect the label and return a reference to the internal field so that
        // we do not need to go through an indirection for the gets done below. the user
        // usually just access the label for read/modify operations and because its cheap
        // to re-sync, we do the re-sync of the label and clear the protected flag. this
        // last step makes sure that subsequent modifies are reflected in the envelope. 
        
        unprotectLabel();
        // ensure this object is never null!
        if (m_label == null) {
            m_label = new Label();
            m_labelProtected = false;
        } 
        return m_label;
    }

    /**
     * Takes the caller's label without copying, so the caller's later changes show in this
     * envelope.
     */
    public void setLabel(Label label)
    {
        // drop the flag here
        m_labelProtected = false;
        m_label = label;
    }


    public void setMessage(IMessage msg)
    {
        m_message = msg;
    }

    Envelope()
    {
        m_mgram = MgramFactory.getMgramFactory().createMgram(true);
    }

    /**
     * Shares every reference: message, label, mgram, parent and sorter. Callers replace whatever
     * must be copied. The split delivery fields, the cached length and the ack commit listener are
     * not copied and start at their defaults.
     */
    private Envelope (Envelope e)
    {
        m_message = e.m_message;
        m_Protection = e.m_Protection;
        m_RequestProtection = e.m_RequestProtection;
        DEBUG1 = e.DEBUG1;
        m_label = e.m_label;
        m_trackHandlers = e.m_trackHandlers;
        m_msgSorter = e.m_msgSorter;
        m_handlerCount = e.m_handlerCount;
        m_guarHandlerCount = e.m_guarHandlerCount;
        m_noMoreHandlers = e.m_noMoreHandlers;
        m_acked = e.m_acked;
        m_releasedQueueMemory = e.m_releasedQueueMemory;
        m_acknowledgeAndForward = e.m_acknowledgeAndForward;
        m_pubSubMsgAckedAsQMsg = e.m_pubSubMsgAckedAsQMsg;
        m_explicitAck = e.m_explicitAck;
        m_parentEnv = e.m_parentEnv;
        m_subject_ok = e.m_subject_ok;
        m_mgram = e.m_mgram;
        m_labelProtected = e.m_labelProtected;
        m_isUserAcked = e.m_isUserAcked;
        m_timestamp = e.m_timestamp;
        m_timestampCached = e.m_timestampCached;
        m_timestampDirty = e.m_timestampDirty;
    }

    public Envelope(IMgram mgram,boolean createMsg,
                    Connection conn,IMessageProtection mp
                   ) throws UTFDataFormatException, ESecurityGeneralException
    {
       this(mgram, createMsg, conn, mp, -1);
    }

    /**
     * Wraps a received mgram. m_label is still null here, so getLabel creates a fresh label, and
     * the fields are then copied from the mgram. With createMsg, a null connection throws
     * EAssertFailure. On a connection with QOP security enabled, an insecure mgram throws
     * EIntegrityCompromised before anything is copied.
     */
    public Envelope(IMgram mgram,boolean createMsg,
                    Connection conn,IMessageProtection mp,
                    int cachedLength)
        throws ESecurityGeneralException
    {
        m_mgram = mgram;
        Label label = getLabel();
                
        if (createMsg)
        {
                    
            if (conn == null)
            {
                throw new EAssertFailure("conn == null");
            }
            ClientSecurityContext scc = conn.getSecurityContext();
                                                        
            if(scc.isQopSecurityEnabled())
            { 
                if(!m_mgram.isSecure())
                {
                    throw new EIntegrityCompromised();
                }
            }
        }
        label.setRouteLimit(m_mgram.getRouteLimit());
        // A non-persistent replicated mgram never shows as persistent in the label, even with its
        // JMS persistent flag set.
        label.setPersistent(m_mgram.isJMSPersistent() && !m_mgram.isNonPersistentReplicated());
        if (m_mgram.isRequest() )
        {
            label.setReplyPriority((byte) m_mgram.getReplyPriority());
        }
        if (m_mgram.isTTE())
        {
            label.setExpirationTime(m_mgram.getTTE());
        }
        label.setPriority(m_mgram.getPriority());
        // wrap the mgram's subject and body (when present) in a message
        Message msg = new Message();
        if(m_mgram.hasSubject())
        {
            msg.setSubject(m_mgram.getSubject());
        }
        if(m_mgram.hasBody())
        {
            byte[] body = m_mgram.getRawBody(); // avoids the copy
            msg.setBody(body);
        }
        m_message = msg;   // we just wrap the in. mgram
                
        // separate off so we don't do invoke if not needed
        if (cachedLength != -1)
        {
            m_cachedLength = cachedLength;
        }                
    }
        
    /**
     * m_mgram.sync() runs last so it sees every field set by the three steps before it.
     */
    public void syncAll(Connection conn,IMessageProtection imp) throws IOException
    {
        syncEnvelopeData();
        syncConnection(conn);
        syncSecurity(conn,imp);
        m_mgram.sync();          
    }
           
    public void syncConnection(Connection conn)
    {
        m_mgram.setChannel(conn.getChannel());
    }
        
    /**
     * With QOP security on, a reply takes its protection from the request's protection, copied in
     * setReply. Other mgrams use fixed attributes when per-message encryption is requested, or
     * else the connection's QOP for the message subject. With security off, the mgram is marked
     * non-secure and protection reset to 0.
     */
    public void syncSecurity(Connection conn,IMessageProtection imp) throws IOException
    {
        ClientSecurityContext scc = conn.getSecurityContext();
        if (scc.isQopSecurityEnabled())
        {         
            
            m_mgram.setMgramSecure(imp);
            byte tmp = 0;
            if (m_mgram.isReply())
            {
                    m_Protection =
                        SecurityLogic.AttribsFromPrivate(
                            (byte) 3,
                            m_RequestProtection);
                    m_mgram.setSecurityAttribute(m_Protection);
            }
            else
            {
                tmp =
                    (m_mgram.getJMSClientHandle().isPerMsgEncrypted())?
                    SecurityLogic.AttribsFromPublic(
                    (byte) 1,
                    (byte) 2):
                    conn.getInternalQop(
                        m_message.getSubject());
                m_Protection = tmp;
                    m_mgram.setSecurityAttribute(m_Protection);
                // batch mgram
                if (m_mgram.getType() == 27)
                {
                    m_mgram.getBatchHandle().syncBatchSecurity();

                    m_mgram.getBatchHandle().syncPerMsgEnc(scc, imp);
                }
            }
        }
        else
        {
            setNonSecure();
        }
    }

    public void setNonSecure() throws IOException
    {
        m_mgram.setMgramNonSecure();
        m_Protection = 0x0;
    }

    /**
     * Pushes label and message state into the mgram before sending. A missing label or a negative
     * expiration removes the TTE. A missing label also gives priority 0 and route limit 7.
     */
    public void syncEnvelopeData()
    {
        // batch mgrams only get their subject synced
        if (m_mgram.getType() != 27)
        {
            if (m_label != null && m_label.getExpirationTime() >= 0)
            {
                m_mgram.setTTE(m_label.getExpirationTime());
            }
            else
            {
                // We must clear the TTE sideband, since we are not an incoming
                // msg with the TTE flag clear
                m_mgram.removeTTE();
            }

            if (m_label != null && m_label.isPersistent())
            {
                m_mgram.setJMSPersistent(true);
            }
            else if(!m_mgram.isNonPersistentReplicated()) 
            // nonpersistenlabel may not be present at broker after replication
            {
                m_mgram.setJMSPersistent(false);
            }
            if (m_label ==null)
            {
                m_mgram.setPriority((byte)0);
                m_mgram.setRouteLimit(7);
            }else{
                m_mgram.setPriority(m_label.getPriority());
                m_mgram.setRouteLimit(m_label.getRouteLimit());
            }
            if (m_mgram.isRequest() && m_label != null)
            {
                m_mgram.setReplyPriority(m_label.getReplyPriority());
            }

            // Only a timestamp set through setTimestamp is written. Otherwise the sideband
            // timestamp is left untouched.
            if (m_timestampDirty) {
                m_mgram.createSidebandDataIfNeeded();
                m_mgram.getSidebandData().setTimestamp(m_timestamp);
                m_timestampDirty = false;
            }

            // we simple set to whatever the user has set it to
            // it is the caller's responcability to ensure stream is positioned at 0
            // to avoid unecessary copies, we just keep a byte[] in the message.
            m_mgram.setBody(m_message.getRawBody(),(m_message.getRawBodyLength()));

        }
        // we clone the subject so that as the envelope is routed, the subject will not be
        // cracked once (and the resulting fields will be irrelavant to the msg we are sending)
        // this could happen if the user decided to sync' the same message twice. // we create the subject anew each time.
        m_mgram.setSubject(m_message.getSubject().protectedClone(), 5);
    }

    /**
     * Unlike syncEnvelopeData, this leaves priority and route limit unchanged when there is no
     * label, sets the subject without cloning it, and always stamps the current time.
     */
    public void syncEnvelopeBatch()
    {

        if (m_label != null && m_label.getExpirationTime() >= 0)
        {
            m_mgram.setTTE(m_label.getExpirationTime());
        }
        else
        {
            // We must clear the TTE sideband, since we are not an incoming
            // msg with the TTE flag clear
            m_mgram.removeTTE();
        }

        if (m_label != null && m_label.isPersistent())
        {
            m_mgram.setJMSPersistent(true);
        }
        // nonpersistenlabel may not be present at broker after replication
        else if(!m_mgram.isNonPersistentReplicated()) 
        { 
            m_mgram.setJMSPersistent(false);
        }
        if (m_label !=null){
            m_mgram.setPriority(m_label.getPriority());
            m_mgram.setRouteLimit(m_label.getRouteLimit());
        }

        // we simple set to whatever the user has set it to
        // it is the caller's responcability to ensure stream is positioned at 0
        // to avoid unecessary copies, we just keep a byte[] in the message.
        m_mgram.setBody(m_message.getRawBody(),(m_message.getRawBodyLength()));
          
        m_mgram.setSubject(m_message.getSubject(), 5);
        long timestamp = System.currentTimeMillis();
        m_mgram.getSidebandData().setTimestamp(timestamp);
        // Keeps the cached value equal to what was written and marks it dirty, so a later
        // syncEnvelopeData writes the same value again.
        setTimestamp(timestamp);
    }

    public void setTxnBatchable(int numt)
    {
        m_mgram = MgramFactory.getMgramFactory().buildTxnBatchMgram(m_mgram,numt);
    }

    public void setPerMsgEncrypted(boolean shouldEnc)
    {
        m_mgram.getJMSClientHandle().setPerMsgEncrypted(shouldEnc);

    }

    public void addToBatch(Envelope msg)
    {
        m_mgram.getOperationHandle().addMgram(msg.getMgram());
    }

    void clearSysFields()
    {
        m_mgram.clearID();
        m_mgram.setRequestReplySend();
        m_parentEnv = null;
    }

    void setGuaranteed(long guarTrk)
    {
        m_mgram.setGuarenteed(guarTrk);
    }

       public void setDiscardable(boolean isDiscardable)
       {
           m_mgram.setDiscardable(isDiscardable);  
       }
    /** 
     * Set the Delivery mode in the envelope
     * @param deliveryMode - managed client delivery mode
     */
    public void setDeliveryMode(int deliveryMode)
    {
        // Only delivery mode 2 makes the label persistent; discardable and non-persistent
        // replicated are mgram flags. Every call sets all three, so choosing one mode clears the
        // others.
        boolean isPersistent = (deliveryMode == 2);
        boolean isDiscardable = (deliveryMode == DeliveryMode.DISCARDABLE);
        boolean npr = (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED);
        if (m_label == null)
            m_label = new Label();
        m_label.setPersistent(isPersistent);
        setDiscardable(isDiscardable);
        m_mgram.setNonPersistentReplicated(npr);
    }

    /**
     * Enables or disables undelivered destination delivery on this message.
     * 
     * @param flag <code>true</code> to enable undelivered destination delivery
     *        on this message, <code>false</code> to disable it
     */
    public void setUndeliveredDestination(boolean flag) {
        m_mgram.setUndeliveredDestination(flag);
    }
            
    /**
     * Set the priority in the envelope
     * <p>@param priority the priority 0-9
     */
    public void setPriority(byte priority)
    {
        if (m_label == null)
            m_label = new Label();
        m_label.setPriority(priority);
    }

    /**
     * Get the priority in the envelope
     * <p>@return the priority 0-9
     */
    public byte getPriority()
    {
        if (m_label == null)
            m_label = new Label();
        return m_label.getPriority();
    }

    /**
     * Get the messages expiration time
     * <p>@return expiration time
     */
    public long getExpirationTime()
    {
        // A missing label and a cleared (negative) expiration both read as 0.
        if (m_label == null) return 0;
        long time = m_label.getExpirationTime();
        if (time < 0) time = 0;
        return time;
    }

    /**
     * Set the message expiration time
     * <p>@param time expiration time; values not above zero clear it
     */
    public void setExpirationTime(long time)
    {
        if (m_label == null)
            m_label = new Label();
        // is there any facility to translate a relative time??
        if (time <= 0)
            time = -1;

        m_label.setExpirationTime(time);
    }

    public boolean isPersistent()
    {
        if (m_label == null)
            m_label = new Label();
        return m_label.isPersistent();
    }

    public boolean isNonPersistentReplicated() 
    {
        return m_mgram.isNonPersistentReplicated();
    }

    public boolean isDiscardable()
    {
        return m_mgram.isDiscardable();
    }

    void setTxn(int tn)
    {
        m_mgram.setTxn(tn);
    }

    public void removeTxn()
    {
        m_mgram.removeTxn();
    }

    public void setRequest(int trackingNum, String destination)
    {
        m_mgram.setRequest(trackingNum,destination);
    }

    public IMgram getMgram()
    {
        return m_mgram;
    }

    /**
     * Only a request can be replied to. The request's reply priority goes into this label, and its
     * protection into m_RequestProtection for syncSecurity.
     */
    public void setReply(Envelope msg) throws EEnvelopeIsNotRequest
    {
        if (!msg.isRequest())
            throw new EEnvelopeIsNotRequest();
        m_mgram.setReply(msg.getMgram());
        // if we do this, the subject will get cracked, so be aware of the peformance
        getMessage().setSubject(m_mgram.getSubject());
        m_RequestProtection = msg.m_RequestProtection;
        getLabel().setPriority(msg.getLabel().getReplyPriority());
    }

    public int getReplyTracking() throws ENoTrackingNum
    {
        return m_mgram.getReplyTracking();
    }

    public ISubject getReplySubject(){
            return (m_mgram.getReplySubject());
    }

    public ISubject getSubject()
    {
        return m_mgram.getSubject();
    }

    public boolean isReply()
    {
        return m_mgram.isReply();
    }

    public boolean isGuaranteed()
    {
        return m_mgram.isGuarenteed();
    }

    public boolean isSuccessor() {
        return m_mgram.isSuccessor();
    }

    public long getGuarTracking()
    {
        return m_mgram.getGuarenteedTrackingNum();
    }
        
    public void setSuccessor(boolean successor) {
        m_mgram.setSuccessor(successor);
    }
        
    public void unprotectSuccessor() {
        m_mgram.unprotectSuccessor();
    }      
        
    /**
     * Either side may be null; the subject is set on whichever exists.
     */
    public void setSubject(ISubject subject, int encodingMode)
    {
    	if(m_mgram != null)	m_mgram.setSubject(subject, encodingMode);
    	if(m_message != null)	((Message)m_message).setSubject(subject);
    }

    //
    // Guarenteed message sorting partial order protocol
    //

    void setTrackHandlers(MessageSorter msgSorter)
    {
        m_trackHandlers = true;
        m_msgSorter = msgSorter;
    }

    synchronized void clearTrackHandlers()
    {
        m_trackHandlers = false;
        m_parentEnv = null;
    }

    public void clearInternalBodyData()
    {
        // called when a client accesses a getXXX method from MessageImpl. The
        // class must then fault in the body and we remove the references to
        // the byte[] here.
        getMgram().setBody(null);
        getMessage().setBody(null);
    }

    /**
     * Counts only when handler tracking is on. A handler on hold for a guaranteed message is
     * counted in both counters, so handlerDone must get the same onHold value to keep them
     * balanced.
     */
    synchronized void addHandler(boolean onHold)
    {
        if (m_trackHandlers)
        {
            m_handlerCount++;
            if (onHold && m_mgram.isGuarenteed())
            {
                ++m_guarHandlerCount;
            }
        }
    }

     public void handlerDone(boolean onHold)
     {
             handlerDone(onHold, false);
     }
        
    /**
     * Handler completion. A child envelope forwards the completion to its parent first. Only a
     * split delivery part of a guaranteed message then decides, under its own lock, whether to
     * send its own split delivery ack. A root envelope that tracks handlers decrements its counts
     * and may send the ack and release queue memory. An envelope that is neither does nothing.
     */
    public void handlerDone(boolean onHold, boolean explicit_ack)
    {

        // checking for m_parentEnv outside sync'd block insures we are either getting
        // m_parentEnv or ourselve, but never processing a null parentEnv during sync'd block
        // MUST not call parentEnv.handlerDone inside the sync, else possible deadlock for
        // multithreaded clients that user client threads to process the rcv'd message.

        if (m_parentEnv != null)
        {
            if (DEBUG1 && m_splitDeliveryPart)
            {
                System.out.println(
                    "Handler Done for split delivery: " +
                    " Subject: " + m_mgram.getSubject().getSubjectString() +
                    " Guar: " + m_mgram.isGuarenteed() +
                    ", explicitAck: " + explicit_ack +
                    ", parent Acked: " + m_parentEnv.isAcked() +
                    ", trk: " + m_mgram.getGuarenteedTrackingNum() +
                    ", s trk: " + m_mgram.getSubject().getSubjectTracking() +
                    ", handlerCount: " + m_parentEnv.m_handlerCount);
            }
            m_parentEnv.handlerDone(onHold, explicit_ack);
            boolean sendAck = false;
            if (m_splitDeliveryPart && m_mgram.isGuarenteed())
            {
                synchronized (this)
                {
                    // An explicit ack is sticky. Once any completion reports one, this part never
                    // sends the automatic split delivery ack.
                    if (explicit_ack)
                        m_explicitAck = true;
                    if (!m_parentEnv.isAcked()
                        && !m_acked
                        && !m_explicitAck
                        && m_mgram.isGuarenteed())
                    {

                        if (DEBUG1)
                        {
                            System.out.println(
                                "Sending handler done split delivery ack for: " +
                                " Subject: " + m_mgram.getSubject().getSubjectString() +
                                " Guar: " + m_mgram.isGuarenteed() +
                                ", explicitAck: " + explicit_ack +
                                ", parent Acked: " + m_parentEnv.isAcked() +
                                ", trk: " + m_mgram.getGuarenteedTrackingNum() +
                                ", s trk: " + m_mgram.getSubject().getSubjectTracking());
                        }
                        // m_acked is set in the same locked step as the decision, so concurrent
                        // completions send this part's ack at most once. The send itself runs
                        // after the lock is released.
                        sendAck = true;
                        m_acked = true;
                    }
                }
                if (sendAck)
                {
                    m_msgSorter.sendSyncSplitDeliveryAck(
                        m_mgram.getGuarenteedTrackingNum(),
                        (short) getSubject().getSubjectTracking());
                }
            }
        }
        else if (m_trackHandlers)
        {

            boolean sendAck = false;
            boolean freeMem = false;
            synchronized (this)
            {
                if (explicit_ack)
                {
                    m_explicitAck = true;
                }
                // The counts can drop below zero if completions outnumber addHandler calls. Inside
                // the broker this is only logged. The checks below require exactly zero, so a
                // negative count never triggers an ack or a release.
                m_handlerCount--;
                if (m_handlerCount < 0 && SessionConfig.IN_BROKER)
                {                   
SessionConfig.logMessage((new StringBuffer()).append("Negative Handler Count: len= ").append(length()).toString(), SessionConfig.getLevelWarning());
                }

                if (onHold && m_mgram.isGuarenteed())
                {
                    m_guarHandlerCount--;
                    if (m_guarHandlerCount < 0 && SessionConfig.IN_BROKER)
                    {
SessionConfig.logMessage((new StringBuffer()).append("Negative guarHandler Count: len= ").append(length()).toString(), SessionConfig.getLevelWarning());
                    }
                    // The ack is only considered on a guaranteed completion that was on hold,
                    // matching the increment in addHandler.
                    sendAck = checkSendAck();
                }
                freeMem = checkFreeQueueMemory();
            }
            // Both actions run outside the lock. The flags computed inside it make each one happen
            // at most once.
            if (sendAck)
            {
                m_msgSorter.sendAck(m_mgram.getGuarenteedTrackingNum());
            }

            if (freeMem)
            {
                m_msgSorter.freeQueueMemory(length(),getLabel().getPriority());
            }

            if (DEBUG1)
            {
                if (sendAck || freeMem)
                {
                    System.out.println("handlerDone "+length()+ " m_handlerCount "+m_handlerCount+" sendAck= "+ sendAck+" m_guarHandlerCount "+m_guarHandlerCount+" freemem= "+freeMem+" m_explicitAck= " +m_explicitAck);
                }
            }
        }

    }

    /**
     * Closes handler registration. Until this runs, neither the ack nor the queue memory release
     * can fire, even with a handler count of zero. A child envelope forwards to its parent.
     */
    void noMoreHandlers()
    {
        if (m_parentEnv != null)
        {
            m_parentEnv.noMoreHandlers();
            return;
        }

        if (m_trackHandlers)
        {
            boolean ack,free;

            synchronized (this)
            {
                m_noMoreHandlers = true;
                ack = checkSendAck();
                free = checkFreeQueueMemory();
            }

            if (ack)
            {
                m_msgSorter.sendAck(m_mgram.getGuarenteedTrackingNum());
            }
            if (free)
            {
                m_msgSorter.freeQueueMemory(length(),getLabel().getPriority());
            }

            if (DEBUG1)
            {
                if (ack || free)
                {
                    System.out.println("noMoreHandlers "+length()+" m_handlerCount "+m_handlerCount+" m_guarHandlerCount "+m_guarHandlerCount +" sendAck= "+ack+" freemem= "+free);
                }
            }
        }
    }

    // Acknowledges the message. A split delivery part acks its parent and
    // sends its own split delivery ack; other child envelopes delegate to
    // their parent.
    final void acknowledge(Connection conn, boolean conditional, boolean noSynchAck)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        // A split delivery part acknowledges its parent while the part itself is not yet acked.
        // The parent's count of unacked parts is decremented first.
        if (m_splitDeliveryPart)
        {
            boolean sendAck = false;
            
            if (DEBUG1)
            {
                System.out.println(
                    "Acknowledge for split delivery: " +
                    " Subject: " + m_mgram.getSubject().getSubjectString() +
                    " Guar: " + m_mgram.isGuarenteed() +
                    ", explicitAck: " + m_explicitAck +
                    ", skipAckSend: " + noSynchAck +
                    ", parent Acked: " + m_parentEnv.isAcked() +
                    ", trk: " + m_mgram.getGuarenteedTrackingNum() +
                    ", s trk: " + m_mgram.getSubject().getSubjectTracking() +
                    ", handlerCount: " + m_parentEnv.m_handlerCount);
            }
            synchronized (this) {
                if (!m_acked) {
                    sendAck = true;
                }
            }
            if (sendAck) {
                // The count must drop before the parent is acknowledged, because the parent only
                // acks once m_unackedSplitDeliveryCount is zero.
                m_parentEnv.decrementSplitDeliveryAckCount();
                m_parentEnv.acknowledge(conn, conditional, noSynchAck);
            }
            if (m_mgram.isGuarenteed())
            {
                synchronized (this)
                {
                    // The part's own split delivery ack is not sent once the parent is acked.
                    if (!m_parentEnv.isAcked() && !m_acked)
                    {

                        sendAck = true;
                        m_acked = true;
                    }
                    else
                    {
                        sendAck = false;
                    }
                }
                // With noSynchAck the part is still marked acked, but nothing goes on the wire.
                if (sendAck && !noSynchAck)
                {
                    if (DEBUG1)
                    {
                        System.out.println("Split delivery ack being sent for: " +
                            " trk " + m_mgram.getGuarenteedTrackingNum() +
                            " s trk " + m_mgram.getSubject().getSubjectTracking());
                    }
                    if (conditional)
                    {
                        conn.sendSplitDeliveryAck(
                            m_mgram.getGuarenteedTrackingNum(),
                            (short) getSubject().getSubjectTracking());
                    }
                    else
                    {
                        conn.sendSyncSplitDeliveryAck(
                            m_mgram.getGuarenteedTrackingNum(),
                            false,
                            0,
                            conn,
                            (short) getSubject().getSubjectTracking());
                    }
                }
            }
            return;
        }
        else if (m_parentEnv != null)
        {
            m_parentEnv.acknowledge(conn, conditional, noSynchAck);
            return;
        }

        // Only an acknowledge through a connection whose sorter matches the one given to
        // setTrackHandlers can ack here. Any other connection's acknowledge does nothing.
        if (m_trackHandlers && conn.getMsgSorter() == m_msgSorter)
        {
            // this is either a split delivery parent message or
            // a non-split delivery message!

            if (DEBUG1)
            {
                if (m_splitDelivery)
                {
                    System.out.println("Split Delivery parent ack for trk: " +
                        m_mgram.getGuarenteedTrackingNum() + "m_unackedSplitDeliveryCount: "
                            + m_unackedSplitDeliveryCount  +
                        "m_acked: " + m_acked);
                }
            }
            boolean sendAck = false ;
            synchronized (this)
            {
                // check for split delivery if it is acked
                sendAck =
                    m_mgram.isGuarenteed()
                        && !m_acked
                        && m_unackedSplitDeliveryCount == 0;
                if (sendAck == true)
                    m_acked = true;
            }

            // As for parts, noSynchAck marks the envelope acked without sending.
            if (sendAck && !noSynchAck)
            {
                if (conditional)
                {
                    // The conditional ack returns the sent mgram, which the connection info
                    // records as an acked guaranteed message.
                    IMgram imgram =
                        conn.sendAck(m_mgram.getGuarenteedTrackingNum());
                    conn.getConnectionInfo().guarMsgAcked(imgram);
                }
                else
                {
                    conn.sendSynchronousAck(
                        m_mgram.getGuarenteedTrackingNum(),
                        false,
                        0,
                        conn);
                }
            }
        }
    }

    /**
     * Queue memory is released once, after all handlers are done, registration is closed and
     * nothing was released before. Unless the client acks explicitly, a guaranteed message must
     * also be acked already. A true result sets m_releasedQueueMemory, so callers hold the lock
     * and must act on it.
     */
    private boolean checkFreeQueueMemory()
    {
        boolean rc =
            (m_handlerCount == 0 && m_noMoreHandlers && !m_releasedQueueMemory);
        // if the client specified explicit acks, we do not need to go through guar resync
        // and the msg can be treated as a non-guar msg in some ways.
        if (!m_explicitAck)
        {
            rc = rc && !(m_mgram.isGuarenteed() && !m_acked);
        }
        if (rc) {
            m_releasedQueueMemory = true;
        }
        if (DEBUG1 && (m_splitDelivery || m_splitDeliveryPart) && rc) {
            System.out.println("Free q memory for: " +
                m_mgram.getSubject().getSubjectString() + " trk: " + m_mgram.getGuarenteedTrackingNum());

        }
        return rc;
    }

    /**
     * Automatic ack condition; it is never true after an explicit ack. A true result sets m_acked,
     * so a second call returns false. Callers hold the lock.
     */
    private boolean checkSendAck()
    {
        boolean rc = (!m_explicitAck && m_mgram.isGuarenteed() && m_guarHandlerCount == 0 && m_noMoreHandlers && !m_acked);
        if (rc)
        {
            m_acked = true;
        }
        return rc;
    }

    /**
     * A child counts as acked when its parent is; a split delivery part also needs its own ack. A
     * plain clone's own m_acked is not consulted.
     */
    boolean isAcked()
    {
        if (m_parentEnv != null)
        {
            return
                m_parentEnv.isAcked()
                    && (!m_splitDeliveryPart || m_acked);
        }
        else
        {
            return m_acked;
        }
    }

    public boolean isUserAcked()
    {
        if (m_parentEnv != null)
        {
            return m_parentEnv.isUserAcked();
        }
        return m_isUserAcked;
    }

    /**
     * User ack propagates up the parent chain, and a split delivery part forwards only on its
     * first call. On a split delivery root the flag is only set once no unacked parts remain. For
     * example, with 3 parts it stays false while the count is 3, 2 or 1.
     */
    public void setUserAcked()
    {
        if (m_parentEnv != null)
        {
            if (m_splitDeliveryPart)
            {
                boolean sendAck = false;
                synchronized (this)
                {
                    if (!m_isUserAcked)
                        sendAck = true;
                    m_isUserAcked = true;
                }
                if (sendAck) {
                    m_parentEnv.setUserAcked();
                }
            }
            else
            {
                m_parentEnv.setUserAcked();
            }
        }
        else
        {
            if (m_splitDelivery)
            {
                synchronized (this)
                {
                    // need to check here if delivery done
                    if (m_unackedSplitDeliveryCount <= 0)
                        m_isUserAcked = true;
                }
            }
            else
            {
                m_isUserAcked = true;
            }
            // The listener is told on every call that finds the flag set, so a repeated
            // setUserAcked on a plain root notifies again.
            if (m_ackCommitListener != null && m_isUserAcked) {
                m_ackCommitListener.ackCommitted(getGuarTracking());
            }
        }
    }

    int getUnackedSplitDeliveryCount()
    {
        if (m_parentEnv != null) {
            return m_parentEnv.getUnackedSplitDeliveryCount();
        }
        else {
            return m_unackedSplitDeliveryCount;
        }
    }

    Envelope getSplitDeliveryParent()
    {
        if (m_splitDeliveryPart)
        {
            return m_parentEnv;
        }
        if (m_parentEnv != null)
        {
            return m_parentEnv.getSplitDeliveryParent();
        }
        return null;
    }

    /**
     * Shares message and label; only the mgram is shallow-cloned. A clone of a root gets that root
     * as parent, and a clone of a child keeps the child's parent, so every clone points directly
     * at a root.
     */
    public Object clone()
    {
        Envelope copy = new Envelope(this);
        try {
            copy.m_mgram = (IMgram) copy.m_mgram.shallowClone();
            // set the parent
            if (copy.m_parentEnv ==null) copy.m_parentEnv=this;
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new EAssertFailure(e.toString(),e);
        }
    }

    /**
     * The flag is set before copying, so this envelope and the copy both mark their shared label
     * protected. The next getLabel on either one clones it first, so an edit through one is not
     * seen by the other.
     */
    public Object protectedClone() 
    {
        // the user will not be allowed to modify the copy
        m_labelProtected = true;
        Envelope copy = new Envelope(this);
        try {
            copy.m_message = (IMessage) ((Message)copy.m_message).protectedClone();
            if (copy.m_parentEnv ==null) copy.m_parentEnv=this;
            copy.m_mgram = (IMgram) m_mgram.protectedClone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new EAssertFailure(e.toString(),e);
        }        
    }
    
    /**
     * Registers this part as a handler on its parent, counted as on hold when guaranteed. The
     * parent's ack then waits for this part's handlerDone. m_parentEnv must already be set, for
     * example by clone.
     */
    public final void setSplitDeliveryPart()
    {
        m_splitDeliveryPart = true;
        // we have a handler here;  the decrement is checked before decremnt
        m_parentEnv.addHandler(m_mgram.isGuarenteed());
    }

    final boolean isSplitDeliveryPart()
    {
        return
            m_splitDeliveryPart
                || (m_parentEnv != null && m_parentEnv.isSplitDeliveryPart());
    }

    /**
     * handlerCount is the number of parts that must acknowledge before this parent acks or reports
     * user acked.
     */
    public final void setSplitDelivery(int handlerCount)
    {
        m_splitDelivery = true;
        m_unackedSplitDeliveryCount = handlerCount;
    }

    private final synchronized void decrementSplitDeliveryAckCount()
    {
        m_unackedSplitDeliveryCount--;
    }

    /**
     * Copy on access. The clone happens once per protection; afterwards the flag is false and
     * later calls return the same object.
     */
    private void unprotectLabel() 
    {
        if(m_labelProtected && m_label != null) {
            m_label = (Label) m_label.clone();
            m_labelProtected = false;
        }
    }
    
    /**
     * Message and label are cloned and the mgram is shallow-cloned, so the copy shares no label
     * with this envelope.
     */
    public Object deepClone()
    {
        Envelope copy = new Envelope(this);
        try {
            copy.m_message = (IMessage) ((Message)copy.m_message).clone();
            if (m_label != null) copy.m_label = (Label)m_label.clone();
            if (copy.m_parentEnv ==null) copy.m_parentEnv=this;
            copy.m_mgram = (IMgram) copy.m_mgram.shallowClone();
            copy.m_labelProtected = false;
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new EAssertFailure(e.toString(),e);
        }
    }

    public String getOriginalMessageID()
    {
        // Walks up to the root envelope, so every clone reports the root's ID, built with an empty
        // prefix.
        if (m_parentEnv == null)
        {
            return getMessageID("");
        }
        return m_parentEnv.getOriginalMessageID();
    }

    // the length is computed once and cached for later reads
    private int m_cachedLength = -1;

    /**
     * Computed once. Later changes to the message or label are not seen unless overrideLength is
     * called. -1 marks the value as not yet computed.
     */
    public int length()
    {
        if (m_cachedLength == -1)
        {
            m_cachedLength = trueLength();
        }
        return m_cachedLength;
    }

    public int trueLength()
    {
        // For example, a 100-byte message with a label gives 100 + Label.length() + 4 + 1.
        return ((m_message == null) ? 0 : m_message.length())
            + ((m_label == null) ? 0 : Label.length())
            + 4  // for guar track num/env
            + 1; // for acked boolean
    }

    public void overrideLength(int length)
    {
        m_cachedLength = length;
    }

    // *******************************************************************
    // convenience methods to support JMS MessageImpl interface (and SimpleMessage)
    // *******************************************************************

    public short getBodyType()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getBodyType();
    }

    public void setBodyType(short bodyType)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setBodyType(bodyType);
    }

    public String getType()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getType();
    }

    public void setType(String type)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setType(type);
    }

    public void setMessageID(long brokerID, long connectionAndLocalID, String provider)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setMessageID(brokerID, connectionAndLocalID, provider);
    }

    public String getMessageID(String prefix)
    {
        return buildMessageID(prefix, getBrokerID(), getConnectionAndLocalID(), getTimestamp());
    }

    private static String buildMessageID(String prefix, long brokerID, long connectionAndLocalID, long timestamp)
    {
        // Format: optional prefix, then the broker ID, the connection-and-local ID and the
        // timestamp in hex, joined by ":".
        StringBuffer buf = new StringBuffer(256);
        if (prefix != null && prefix.length() > 0)
        {
            buf.append(prefix);
        }
        Hex.longToHexString(brokerID,buf, false);
        buf.append(SEP);
        Hex.longToHexString(connectionAndLocalID, buf, false);
        buf.append(SEP);
          Hex.longToHexString(timestamp,buf, true);
        return buf.toString();
    }

    
    /**
     * Builds a message id from IMgram
     * Note: authority is currently not set.
     * @param mgram IMgram
     * @return message id based on mgram's sideband ID data
     */
    public static String getMessageID(IMgram mgram)
    {
        // Returns null when the mgram has no sideband data. It never creates sideband data and
        // never adds a prefix.
        String messageID = null;
        final ISidebandData sideband = mgram.getSidebandDataReadOnly();
        if (sideband != null)
        {
            messageID = buildMessageID(null, sideband.getBrokerID(), sideband.getConnectionAndLocalID(), sideband.getTimestamp());
        }
        return messageID;
    }
    
    public String getCorrelationID()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getCorrelationID();
    }

    public void setCorrelationID(String sID)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setCorrelationID(sID);
    }

    public String getReplyTo()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getReplyTo();
    }

    public void setReplyTo(String str)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setReplyTo(str);
    }

    public String getRouting()
    {
        return m_mgram.getRoutingHandle().getRouting();
    }

    public Vector getAllRouting()
    {
        return m_mgram.getRoutingHandle().getAllRouting();
    }
      
        public String getAllRoutingString()
        {
                return(m_mgram.getRoutingHandle().getAllRoutingString());
        }
     
    /**
     * Like the other routing accessors, this goes straight to the mgram's routing handle and keeps
     * no copy in the envelope.
     */
    public void setRouting(String destination)
    {
        m_mgram.getRoutingHandle().setRouting(destination);
    }



    private long m_timestamp = -1;
    private boolean m_timestampDirty = false;
    private boolean m_timestampCached = false;

    public long getTimestamp()
    {
        // Read from the sideband once and cached. Later changes made directly on the mgram's
        // sideband are not seen. Clones inherit the cached value.
        if (!m_timestampCached)
        {
            m_mgram.createSidebandDataIfNeeded();
            m_timestamp =  m_mgram.getSidebandDataReadOnly().getTimestamp();
            m_timestampCached = true;
        }
        return m_timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        m_timestamp = timestamp;
        m_timestampDirty = true;
        m_timestampCached = true;
    }

    public Hashtable getProperties()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandData().getProperties();
    }

    public Object getProperty(String name)
    {
        m_mgram.createSidebandDataIfNeeded();
        return  m_mgram.getSidebandDataReadOnly().getProperty(name);
    }

    public void setProperties(Hashtable properties)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setProperties(properties);
    }

    public long getBrokerID()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getBrokerID();
    }

    public long getConnectionAndLocalID()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getConnectionAndLocalID();
    }

    public void setAcknowledgeAndForward()
    {
        m_acknowledgeAndForward = true;
    }

    public boolean forwardAcknowledged()
    {
        return m_acknowledgeAndForward;
    }

    public void setPubSubMsgAckedAsQMsg()
    {
        m_pubSubMsgAckedAsQMsg = true;
    }

    public boolean pubSubMsgAckedAsQMsg()
    {
        return m_pubSubMsgAckedAsQMsg;
    }


    // *******************************************************************
    // methods to support EJB JMS MessageImpl interface (and SimpleMessage)
    // *******************************************************************

    /**
     * Returns the extended type of the message
     *
     * @return the extended type of the message
     */
    public String getExtendedType()
    {
        return (String)getProperty("JMS_SonicMQ_ExtendedType");
    }

    /**
     * Sets the extended type to the message instance
     *
     * @param extType the extended type
     */
    public void setExtendedType(String extType)
    {
        getProperties().put("JMS_SonicMQ_ExtendedType", extType);
    }
}
