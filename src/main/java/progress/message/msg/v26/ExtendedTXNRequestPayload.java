/*
 * Encodes and decodes the fields of an XA transaction request for the Payload base. The base calls
 * writeFields to build and cache the encoded form, and readFields when an mgram arrives. Each
 * setter calls changed(), so the cached bytes are rebuilt on the next toByteArray. writeFields and
 * readFields must keep the same field order.
 */
package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.xa.XidImpl;

/**
 * The payload of an XA transaction request (type 26). Layout: int op, byte flags (0x01 xonce,
 * 0x02 chained, 0x04 XID), int tid, int reply tracking, long client ID, [XID as XidImpl writes it].
 */
public class ExtendedTXNRequestPayload extends Payload implements IExtendedTXNRequestHandle
{
    private int m_op;
    private boolean m_xonce;
    private boolean m_chained;
    private int m_tid;
    private int m_replyTracking;
    private long m_clientId;
    private XidImpl m_xid;

    public ExtendedTXNRequestPayload(Mgram mgram) {
        super(mgram);
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(m_op);
        // The three booleans share one byte: xonce set, chained clear and an XID present give
        // 0x01|0x04 = 0x05. The 0x04 bit is what tells readFields whether an XID follows.
        out.writeByte((m_xonce ? 0x01 : 0) | (m_chained ? 0x02 : 0) | (m_xid != null ? 0x04 : 0));
        out.writeInt(m_tid);
        out.writeInt(m_replyTracking);
        out.writeLong(m_clientId);
        if (m_xid != null)
            m_xid.writeToStream(out);
    }

    protected void readFields(DataInputStream in) throws IOException {
        m_op = in.readInt();
        // Read as unsigned so the bit tests below see a value from 0 to 255; any bits other than
        // the three known ones are ignored.
        int flags = in.readUnsignedByte();
        m_xonce = (flags & 0x01) != 0;
        m_chained = (flags & 0x02) != 0;
        m_tid = in.readInt();
        m_replyTracking = in.readInt();
        m_clientId = in.readLong();
        // The XID is built from the stream only when bit 0x04 was set, because writeFields writes
        // none otherwise, so a null XID round-trips as null.
        m_xid = (flags & 0x04) != 0 ? new XidImpl(in) : null;
    }

    public IExtendedTXNRequestHandle getExtendedTXNRequestHandle() { return this; }

    public int getOp() { return m_op; }
    public void setOp(int op) { m_op = op; changed(); }
    public void setXonce(boolean xonce) { m_xonce = xonce; changed(); }
    public void setChained(boolean chained) { m_chained = chained; changed(); }
    public int getTID() { return m_tid; }
    public void setTID(int tid) { m_tid = tid; changed(); }
    public int getReplyTracking() { return m_replyTracking; }
    public void setReplyTracking(int replyTracking) { m_replyTracking = replyTracking; changed(); }
    public long getClientId() { return m_clientId; }
    public void setClientId(long clientId) { m_clientId = clientId; changed(); }
    public XidImpl getXid() { return m_xid; }
    public void setXid(XidImpl xid) { m_xid = xid; changed(); }

    public String opStr() {
        return "XA_OP_" + m_op;
    }

    /**
     * For op 3, tid 7, reply tracking 0 and client ID 42 with no XID, this gives
     * XA_OP_3,tid=7,tr=0,cid=42.
     */
    public String summaryString() {
        return opStr() + ",tid=" + m_tid + ",tr=" + m_replyTracking + ",cid=" + m_clientId
            + (m_xid != null ? ",xid=" + m_xid : "");
    }
}
