/*
 * Holds two lists of ack mgrams, queue acks and pub/sub acks, that are added one at a time and
 * serialized as one payload. Each add builds a complete ack mgram through MgramCreator with error
 * code 0 and then calls changed(). writeFields writes the queue list before the pub/sub list,
 * followed by the guaranteed flag and tracking, and readFields must read them back in that same
 * order.
 */
package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.msg.IAckListHandle;
import progress.message.msg.IMgram;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

/**
 * The payload of an ack list (type 28): the queue acks, then the pub/sub acks, each list an int
 * count and that many ack mgrams (types 3, 14, 36) in their stream form; byte flags (0x01
 * guaranteed), [long guaranteed tracking].
 */
public class AckListPayload extends Payload implements IAckListHandle
{
    /**
     * Holds the queue acks from addQAck; this list goes on the stream first.
     */
    private LinkedList m_ptpList = new LinkedList();
    /**
     * Holds the plain and split delivery acks; this list goes on the stream second.
     */
    private LinkedList m_pubSubList = new LinkedList();

    public AckListPayload(Mgram mgram) {
        super(mgram);
    }

    private static void writeList(DataOutputStream out, LinkedList l) throws IOException {
        // The count goes first so the reader knows how many mgrams follow; an empty list writes
        // only a zero count.
        out.writeInt(l.size());
        for (Iterator it = l.iterator(); it.hasNext(); )
            ((Mgram)it.next()).writeMgramToStream(out);
    }

    /**
     * Reads the count, then that many mgrams without security; a zero or negative count yields an
     * empty list.
     */
    private static LinkedList readList(DataInputStream in) throws IOException, EMgramFormatError {
        LinkedList l = new LinkedList();
        int n = in.readInt();
        try {
            for (int i = 0; i < n; i++)
                l.add(Mgram.createMgramNonSecure(in, null, null, false));
        } catch (EMgramVersionMismatch e) {
            // A version mismatch in any embedded ack is reported as a format error, so callers
            // handle one failure type.
            throw new EMgramFormatError(e.getMessage());
        }
        return l;
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        writeList(out, m_ptpList);
        writeList(out, m_pubSubList);
        // a synchronous ack list (Session.sendBatchedAcks) is guaranteed: the broker acks its tracking
        boolean guar = m_mgram != null && m_mgram.isGuarenteedInternal();
        out.writeByte(guar ? 0x01 : 0);
        if (guar)
            out.writeLong(m_guarTracking);
    }

    protected void readFields(DataInputStream in) throws IOException, EMgramFormatError {
        m_ptpList = readList(in);
        m_pubSubList = readList(in);
        // Only bit 0x01 is tested. With that bit clear, the guaranteed tracking is reset to 0
        // rather than left at its old value.
        m_guarTracking = (in.readByte() & 0x01) != 0 ? in.readLong() : 0;
    }

    protected Payload copy(Mgram mgram) {
        // The lists are copied so that adds on the copy leave the original untouched; the ack
        // mgrams inside them are shared, not duplicated.
        AckListPayload p = (AckListPayload)super.copy(mgram);
        p.m_ptpList = new LinkedList(m_ptpList);
        p.m_pubSubList = new LinkedList(m_pubSubList);
        return p;
    }

    public IAckListHandle getAckListHandle() { return this; }

    public void addAck(long trackingNum, int ch) {
        // Supplies the defaults: storage -1, not guaranteed, guaranteed tracking 0, not a request
        // and sequence 0.
        addAck(trackingNum, -1, false, 0, false, 0, ch);
    }

    public void addAck(long trackingNum, long storageTrackingNum, boolean isGuar, long guarTrackingNum,
                       boolean isRequest, int txSequenceNum, int ch) {
        m_pubSubList.add(MgramCreator.buildAck(trackingNum, storageTrackingNum, (short)0, isGuar, guarTrackingNum,
                                               isRequest, txSequenceNum, ch));
        changed();
    }

    public void addQAck(long trackingNum, long storageTrackingNum, boolean isGuar, long guarTrackingNum,
                        boolean isRequest, int txSequenceNum, int ch) {
        m_ptpList.add(MgramCreator.buildQAck(trackingNum, storageTrackingNum, (short)0, isGuar, guarTrackingNum,
                                             isRequest, txSequenceNum, ch));
        changed();
    }

    public void addSplitDeliveryAck(long trackingNum, int ch, short splitDeliveryType) {
        // Supplies the same defaults as the short addAck.
        addSplitDeliveryAck(trackingNum, -1, false, 0, false, 0, ch, splitDeliveryType);
    }

    public void addSplitDeliveryAck(long trackingNum, long storageTrackingNum, boolean isGuar, long guarTrackingNum,
                                    boolean isRequest, int txSequenceNum, int ch, short splitDeliveryType) {
        m_pubSubList.add(MgramCreator.buildSplitDeliveryAck(trackingNum, storageTrackingNum, (short)0, isGuar,
                                                            guarTrackingNum, isRequest, txSequenceNum, ch,
                                                            splitDeliveryType));
        changed();
    }

    /**
     * Returns the live list, not a copy.
     */
    public Collection getPtpList() { return m_ptpList; }

    public Collection getPubSubList() { return m_pubSubList; }

    /**
     * Lists only tracking numbers, comma separated. One queue ack 5 and pub/sub acks 7 and 8 give
     * PTP[5],PUBSUB[7,8], and empty lists give PTP[],PUBSUB[]. Every listed mgram must have an ack
     * handle.
     */
    public String summaryString() {
        StringBuffer sb = new StringBuffer("PTP[");
        for (Iterator it = m_ptpList.iterator(); it.hasNext(); )
            sb.append(((IMgram)it.next()).getAckHandle().getTrackingNumber()).append(it.hasNext() ? "," : "");
        sb.append("],PUBSUB[");
        for (Iterator it = m_pubSubList.iterator(); it.hasNext(); )
            sb.append(((IMgram)it.next()).getAckHandle().getTrackingNumber()).append(it.hasNext() ? "," : "");
        return sb.append(']').toString();
    }
}
