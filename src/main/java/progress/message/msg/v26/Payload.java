package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IAckListHandle;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.IReplicatedMgramHandle;
import progress.message.msg.IRoutingHandle;
import progress.message.msg.ISaverOpHandle;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.prAccessor;

/**
 * The payload of an mgram, after the dynamic header. Each mgram type has its own payload class
 * (MgramCreator.getPayloadObject) that writes its fields with writeFields and reads them back with
 * readFields; the payload is self-delimiting, and its length is the message length of the dynamic
 * header. This base holds the encoded form and answers the members that a type does not have:
 * no handle, no subject, no body. Changing something a type does not carry is an EAssertFailure.
 */
public abstract class Payload implements IMgramConverterHandle.IPayload, Cloneable
{
    protected Mgram m_mgram;

    // guaranteed tracking number and transaction id; the types that carry them write them
    protected long m_guarTracking;
    protected int m_txnId;

    // encoded form; null when a field changed since it was built
    private byte[] m_bytes;
    protected boolean m_protected;

    protected Payload(Mgram mgram) {
        m_mgram = mgram;
    }

    protected abstract void writeFields(DataOutputStream out) throws IOException;

    protected abstract void readFields(DataInputStream in) throws IOException, EMgramFormatError;

    /**
     * A new payload of the same class, belonging to mgram, with the same fields, not protected and
     * not yet encoded. A type whose fields are changed in place overrides this to copy them.
     */
    protected Payload copy(Mgram mgram) {
        try {
            Payload p = (Payload)super.clone();
            p.m_mgram = mgram;
            p.m_bytes = null;
            p.m_protected = false;
            return p;
        } catch (CloneNotSupportedException e) {
            throw new EAssertFailure(e);
        }
    }

    protected final void changed() {
        m_bytes = null;
        if (m_mgram != null)
            m_mgram.resetCachedPayloadMemLen();
    }

    protected static EAssertFailure invalid() {
        return new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    // ----- encoding -----

    public byte[] toByteArray() {
        if (m_bytes == null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
                DataOutputStream out = new DataOutputStream(bos);
                writeFields(out);
                out.flush();
                m_bytes = bos.toByteArray();
            } catch (IOException e) {
                // a ByteArrayOutputStream does not fail
                throw new IllegalStateException(e);
            }
        }
        return m_bytes;
    }

    public int length() { return toByteArray().length; }

    public int memoryLength() { return length(); }

    public boolean isDirty() { return m_bytes == null; }

    public void sync() { toByteArray(); }

    public void syncPayload() { toByteArray(); }

    /** Drops the encoded form, which the fields rebuild. */
    public void saveMemory() { m_bytes = null; }

    public void protect() { m_protected = true; }

    public void writeToStream(OutputStream os) throws IOException {
        os.write(toByteArray());
    }

    /**
     * Nothing of the payloads here travels outside the secured part: the pre-secure data is empty.
     */
    public void writePreSecureData(OutputStream os) throws IOException {
    }

    public void readPreSecureData(InputStream is) throws IOException {
    }

    public void initPayloadFromStream(InputStream is) throws IOException, EMgramFormatError {
        initPayloadFromStream(is, null);
    }

    public void initPayloadFromStream(InputStream is, StreamUtilCounter suc) throws IOException, EMgramFormatError {
        readFields(new DataInputStream(is));
        changed();
        if (suc != null)
            suc.addCount(length());
    }

    public Object clone(Mgram mgram) { return copy(mgram); }

    public Payload shallowClone(Mgram mgram) {
        Payload p = copy(mgram);
        p.m_protected = m_protected;
        return p;
    }

    /** Fields are never changed in place, so a protected copy may share them. */
    public Payload protectedClone(Mgram mgram) {
        Payload p = copy(mgram);
        p.m_protected = true;
        m_protected = true;
        return p;
    }

    public void setType(byte type) { throw invalid(); }

    public boolean contains(Mgram mgram) { return false; }

    // ----- guaranteed delivery and transactions -----

    public long getGuarenteedTrackingNum() { return m_guarTracking; }
    public void setGuarenteed(long tracking) { m_guarTracking = tracking; changed(); }
    public void setGuarenteed(int tracking) { setGuarenteed((long)tracking); }

    public int getTxnId() { return m_txnId; }
    public void setTxn(int txnId) { m_txnId = txnId; changed(); }
    public void removeTxn() { m_txnId = 0; changed(); }

    // ----- what only DefaultPayload carries -----

    public ISubject getSubject() { return null; }
    public void setSubject(ISubject subject, boolean formatChanged) {
        if (subject != null)
            throw invalid();
    }
    public ISubject getReplySubject() { return null; }
    public int getReplyFormat() { return 0; }
    public void setReplyFormat(int format) { throw invalid(); }
    public int getReplyPriority() { return 0; }
    public void setReplyPriority(int priority) { throw invalid(); }
    public void setRequest(int tracking, String clientId) { throw invalid(); }
    public boolean canHaveReplyTracking() { return false; }

    public boolean hasBody() { return false; }
    public byte[] getRawBodyBuffer() { return null; }
    public int getBodyLength() { return 0; }
    public void setBody(byte[] body, int len) { throw invalid(); }
    public int getPreBodyLength() { return 0; }
    public byte[] getRawPreBody() { return new byte[0]; }
    public byte[] getPadBuffer() { return null; }

    public byte[] getID() { return null; }
    public void setID(byte[] id) { throw invalid(); }
    /** Only the types that carry an ID have one to clear. */
    public void clearID() { }

    public boolean hasSidebandData() { return false; }
    public ISidebandData getSidebandData() { return null; }
    public ISidebandData getSidebandDataReadOnly() { return null; }
    public void setSidebandData(ISidebandData sbd) { throw invalid(); }
    public void createSidebandDataIfNeeded() { throw invalid(); }
    public byte[] getRawSidebandBuffer() { return null; }

    public int getBitField1() { return 0; }
    public boolean supportsRouting() { return false; }
    public boolean isNonPersistentReplicated() { return false; }
    public void setNonPersistentReplicated(boolean b) { throw invalid(); }
    public boolean hasUndeliveredDestination() { return false; }
    public void setUndeliveredDestination(boolean b) { throw invalid(); }
    public boolean isPubSub() { return false; }
    public boolean isPTP() { return false; }

    public ObjectInput getPayloadInputStreamHandle() { throw invalid(); }
    public ObjectOutput getPayloadOutputStreamHandle() { throw invalid(); }

    // ----- per message encryption -----

    public boolean isEncrypted() { return false; }

    public CryptoInfoLinkedList createMacInfoLinkedList() {
        CryptoInfoLinkedList l = new CryptoInfoLinkedList();
        byte[] b = toByteArray();
        l.add(b, 0, b.length);
        return l;
    }

    public void encryptMessageWithMessageKey(IMessageProtection zc) throws ESecurityGeneralException { throw invalid(); }
    public void decryptMessageWithMessageKey(IMessageProtection zc) throws ESecurityGeneralException { throw invalid(); }

    // ----- handles: a payload type answers its own -----

    public IAckHandle getAckHandle() { return null; }
    public IWindowAckHandle getWindowAckHandle() { return null; }
    public IAckListHandle getAckListHandle() { return null; }
    public IBatchHandle getBatchHandle() { return null; }
    public IConnectionSyncHandle getConnectionSyncHandle() { return null; }
    public IErrorHandle getErrorHandle() { return null; }
    public IExtendedTXNRequestHandle getExtendedTXNRequestHandle() { return null; }
    public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle() { return null; }
    public IFlowControlHandle getFlowControlHandle() { return null; }
    public IIDRHandle getIDRHandle() { return null; }
    public IOperationHandle getOperationHandle() { return null; }
    public IPTPFlowControlHandle getPTPFlowControlHandle() { return null; }
    public IQueueFlowControlHandle getQueueFlowControlHandle() { return null; }
    public IReplicatedMgramHandle getReplicatedMgramHandle() { return null; }
    public IRoutingHandle getRoutingHandle() { return null; }
    public ISaverOpHandle getSaverOpHandle() { return null; }
    public IStateEventHandle getStateEventHandle() { return null; }
    public ITXNRequestHandle getTXNRequestHandle() { return null; }

    // ----- the mgrams an operation or batch container carries (null: none) -----

    protected static int getMgramListMemoryLength(List l) {
        int len = 0;
        if (l != null)
            for (Iterator it = l.iterator(); it.hasNext(); )
                len += ((IMgram)it.next()).memoryLength();
        return len;
    }

    /** The sub mgrams and the count before them. */
    protected static int getMgramListNetworkLength(List l) {
        int len = 4;
        if (l != null)
            for (Iterator it = l.iterator(); it.hasNext(); )
                len += ((IMgram)it.next()).networkLength();
        return len;
    }

    protected static int getMgramListSerializedLength(List l) {
        int len = 4;
        if (l != null)
            for (Iterator it = l.iterator(); it.hasNext(); )
                len += ((Mgram)it.next()).serializedLength();
        return len;
    }

    protected static void macMgramListHeadersWithMessageKey(List l, IMessageProtection zc) throws ESecurityGeneralException {
        if (l != null)
            for (Iterator it = l.iterator(); it.hasNext(); )
                ((Mgram)it.next()).macHeaderWithMessageKey(zc);
    }

    protected static void macMgramListMessagesWithMessageKey(List l, IMessageProtection zc) throws ESecurityGeneralException {
        if (l != null)
            for (Iterator it = l.iterator(); it.hasNext(); )
                ((Mgram)it.next()).macMessageWithMessageKey(zc);
    }

    public void dump() {
        PrintStream out = SessionConfig.getLog();
        out.println(getClass().getName() + ": length=" + length() + " guarTracking=" + m_guarTracking + " txnId=" + m_txnId);
    }
}
