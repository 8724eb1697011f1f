package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import progress.message.msg.IAckHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.util.ArrayUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * The payload of an ack (3), queue ack (14), window ack (33) and split delivery ack (36). Layout:
 * <pre>
 *  0-7    ack ID: the tracking number acknowledged
 *  8-15   ack sequence: storage tracking number, or the client ID; -1 for none
 *  16-17  subtype: the error code, 0 for success
 *  18     flags: 0x01 guaranteed, 0x02 request (in a transaction), 0x04 split delivery
 *  19-26  guaranteed tracking number of the ack itself
 *  27-30  transaction sequence number
 *  [31-32 split delivery type]
 * </pre>
 */
public class AckPayload extends Payload implements IAckHandle
{
    static final int LENGTH = 31;
    private static final int F_GUAR = 0x01;
    private static final int F_REQUEST = 0x02;
    private static final int F_SPLIT = 0x04;

    private long m_ackID;
    private long m_ackSeq = -1;
    private short m_subType;
    private boolean m_isGuar;
    private boolean m_isRequest;
    private boolean m_isSplit;
    private short m_splitDeliveryType;

    public AckPayload(Mgram mgram) {
        super(mgram);
    }

    private static byte[] create(long ackID, long ackSeq, short subType, boolean isGuar, long guarTrackingNum,
                                 boolean isRequest, int txSequenceNum, boolean split, short splitType) {
        byte[] b = new byte[split ? LENGTH + 2 : LENGTH];
        ArrayUtil.writeLong(b, 0, ackID);
        ArrayUtil.writeLong(b, 8, ackSeq);
        ArrayUtil.writeShort(b, 16, subType);
        b[18] = (byte)((isGuar ? F_GUAR : 0) | (isRequest ? F_REQUEST : 0) | (split ? F_SPLIT : 0));
        ArrayUtil.writeLong(b, 19, guarTrackingNum);
        ArrayUtil.writeInt(b, 27, txSequenceNum);
        if (split)
            ArrayUtil.writeShort(b, LENGTH, splitType);
        return b;
    }

    public static byte[] createPayload(long ackID, long ackSeq, short subType, boolean isGuar, long guarTrackingNum,
                                       boolean isRequest, int txSequenceNum) {
        return create(ackID, ackSeq, subType, isGuar, guarTrackingNum, isRequest, txSequenceNum, false, (short)0);
    }

    public static byte[] createWindowAckPayload(long ackID, long ackSeq, short subType, boolean isGuar, long guarTrackingNum,
                                                boolean isRequest, int txSequenceNum) {
        return create(ackID, ackSeq, subType, isGuar, guarTrackingNum, isRequest, txSequenceNum, false, (short)0);
    }

    public static byte[] createSplitDeliveryPayload(long ackID, long ackSeq, short subType, boolean isGuar,
                                                    long guarTrackingNum, boolean isRequest, int txSequenceNum,
                                                    short splitDeliveryType) {
        return create(ackID, ackSeq, subType, isGuar, guarTrackingNum, isRequest, txSequenceNum, true, splitDeliveryType);
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        out.write(create(m_ackID, m_ackSeq, m_subType, m_isGuar, m_guarTracking, m_isRequest, m_txnId,
                         m_isSplit, m_splitDeliveryType));
    }

    protected void readFields(DataInputStream in) throws IOException, EMgramFormatError {
        m_ackID = in.readLong();
        m_ackSeq = in.readLong();
        m_subType = in.readShort();
        int flags = in.readUnsignedByte();
        m_guarTracking = in.readLong();
        m_txnId = in.readInt();
        m_isGuar = (flags & F_GUAR) != 0;
        m_isRequest = (flags & F_REQUEST) != 0;
        m_isSplit = (flags & F_SPLIT) != 0;
        m_splitDeliveryType = m_isSplit ? in.readShort() : 0;
    }

    /** The ack itself is guaranteed when its header says so (Mgram sets the header first). */
    public void setGuarenteed(long tracking) {
        m_isGuar = m_mgram != null ? m_mgram.isGuarenteedInternal() : tracking != 0;
        super.setGuarenteed(tracking);
    }

    public IAckHandle getAckHandle() { return this; }
    /** A view of this ack as a window ack (its getErr differs in type from IAckHandle's). */
    public IWindowAckHandle getWindowAckHandle() {
        return new IWindowAckHandle() {
            public long getReceiptTrackingNumber() { return m_ackID; }
            public long getStorageTrackingNumber() { return m_ackSeq; }
            public int getTxnId() { return m_txnId; }
            public short getErr() { return m_subType; }
            public String windowAckSummaryString() {
                return "receipt=" + m_ackID + ",storage=" + m_ackSeq + ",tid=" + m_txnId + ",err=" + m_subType;
            }
        };
    }

    public long getTrackingNumber() { return m_ackID; }
    public long getClientID() { return m_ackSeq; }
    public int getErr() { return m_subType; }

    public boolean isRequest() { return m_isRequest; }
}
