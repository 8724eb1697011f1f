/*
 * Declares how an ack list is filled and read. In AckListPayload, queue acks go to the PTP list,
 * and plain and split delivery acks go to the pub/sub list; the two collections are read back
 * separately.
 */
package progress.message.msg;

import java.util.Collection;

/**
 * Builds and reads an ack list (type 28): pub/sub and queue acks collected into one mgram.
 */
public interface IAckListHandle
{
    /**
     * This short form stands for an ack with no storage tracking number (-1), not guaranteed and
     * not a request; AckListPayload passes these defaults on.
     */
    public void addAck(long trackingNum, int ch);
    public void addAck(long trackingNum, long storageTrackingNum, boolean isGuar, long guarTrackingNum, boolean isRequest, int txSequenceNum, int ch);
    public void addQAck(long trackingNum, long storageTrackingNum, boolean isGuar, long guarTrackingNum, boolean isRequest, int txSequenceNum, int ch);
    public void addSplitDeliveryAck(long trackingNum, int ch, short splitDeliveryType);
    public void addSplitDeliveryAck(long trackingNum, long storageTrackingNum, boolean isGuar, long guarTrackingNum, boolean isRequest, int txSequenceNum, int ch, short splitDeliveryType);
    public Collection getPubSubList();
    public Collection getPtpList();
    public String summaryString();
}
