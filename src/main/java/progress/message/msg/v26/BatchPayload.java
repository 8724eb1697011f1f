package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IRoutingHandle;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;

/**
 * The payload of a batch container (type 27): byte type of the batched mgrams, int tid (0 for a
 * batch outside a transaction), byte flags (0x01 guaranteed), [long guaranteed tracking]. The
 * batched mgrams follow the container on the stream (MgramCreator.deliver). A batch with a tid is
 * atomic: delivered all or nothing.
 */
public class BatchPayload extends Payload implements IBatchHandle, IOperationHandle
{
    private byte m_batchType = 2;
    private int m_tid;
    private LinkedList m_mgramList = new LinkedList();

    public BatchPayload(Mgram mgram) {
        super(mgram);
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeByte(m_batchType);
        out.writeInt(m_tid);
        boolean guar = m_mgram != null && m_mgram.isGuarenteedInternal();
        out.writeByte(guar ? 0x01 : 0);
        if (guar)
            out.writeLong(m_guarTracking);
    }

    protected void readFields(DataInputStream in) throws IOException {
        m_batchType = in.readByte();
        m_tid = in.readInt();
        m_guarTracking = (in.readByte() & 0x01) != 0 ? in.readLong() : 0;
    }

    protected Payload copy(Mgram mgram) {
        BatchPayload p = (BatchPayload)super.copy(mgram);
        p.m_mgramList = new LinkedList(m_mgramList);
        return p;
    }

    public void setFirstMgram(IMgram m) {
        m_mgramList.clear();
        m_mgramList.add(m);
        m_batchType = m.getType();
        changed();
    }

    public void setTid(int tid) { m_tid = tid; changed(); }

    public int getTxnId() { return m_tid; }

    /** The container keeps type 27; the type given is that of the batched mgrams. */
    public void setType(byte type) { m_batchType = type; changed(); }

    public boolean isPubSub() { return m_batchType == 2; }
    public boolean isPTP() { return m_batchType == 12; }

    public boolean contains(Mgram mgram) { return m_mgramList.contains(mgram); }

    /** A batch holds the mgrams of one destination: its routing and subject are theirs. */
    public IRoutingHandle getRoutingHandle() {
        return m_mgramList.isEmpty() ? null : ((IMgram)m_mgramList.getFirst()).getRoutingHandle();
    }

    public ISubject getSubject() {
        return m_mgramList.isEmpty() ? null : ((IMgram)m_mgramList.getFirst()).getSubject();
    }

    /** The batched mgrams carry the subject (Envelope.syncEnvelopeBatch): nothing more to keep. */
    public void setSubject(ISubject subject, boolean formatChanged) { }

    // ----- IBatchHandle -----

    public IBatchHandle getBatchHandle() { return this; }

    public int getBatchSize() { return m_mgramList.size(); }

    public Iterator getBatchIterator() { return Collections.unmodifiableList(m_mgramList).iterator(); }

    public boolean isAtomic() { return m_tid != 0; }

    /** Brings every batched mgram up to date. */
    public void syncBatch() {
        for (Iterator it = m_mgramList.iterator(); it.hasNext(); )
            ((IMgram)it.next()).sync();
    }

    /** The batched mgrams take the security of the container. */
    public void syncBatchSecurity() {
        for (Iterator it = m_mgramList.iterator(); it.hasNext(); ) {
            IMgram m = (IMgram)it.next();
            if (m_mgram.isSecure()) {
                m.setMgramSecure(m_mgram.getMessageProtection());
                m.setSecurityAttribute(m_mgram.getSecurity());
            } else {
                m.setMgramNonSecure();
            }
        }
    }

    /** The batched mgrams take the per message encryption setting of the container. */
    public void syncPerMsgEnc(ClientSecurityContext csc, IMessageProtection mp) {
        boolean enc = m_mgram.getJMSClientHandle().isPerMsgEncrypted();
        for (Iterator it = m_mgramList.iterator(); it.hasNext(); )
            ((IMgram)it.next()).getJMSClientHandle().setPerMsgEncrypted(enc);
    }

    // ----- IOperationHandle -----

    public IOperationHandle getOperationHandle() { return this; }

    public int getOperationType() { return 27; }

    public void setOperationType(int opType) { throw invalid(); }

    public void addMgram(IMgram m) { m_mgramList.add(m); }

    public LinkedList getMgramList() { return m_mgramList; }

    public int getMgramListMemoryLength() { return getMgramListMemoryLength(m_mgramList); }
    public int getMgramListNetworkLength() { return getMgramListNetworkLength(m_mgramList); }
    public int getMgramListSerializedLength() { return getMgramListSerializedLength(m_mgramList); }

    public void macMgramListHeadersWithMessageKey(IMessageProtection zc) throws ESecurityGeneralException {
        macMgramListHeadersWithMessageKey(m_mgramList, zc);
    }

    public void macMgramListMessagesWithMessageKey(IMessageProtection zc) throws ESecurityGeneralException {
        macMgramListMessagesWithMessageKey(m_mgramList, zc);
    }
}
