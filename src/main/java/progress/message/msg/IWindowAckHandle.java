package progress.message.msg;

/**
 * Read access to a window ack (type 33).
 */
public interface IWindowAckHandle
{
    public long getReceiptTrackingNumber();
    public long getStorageTrackingNumber();
    public int getTxnId();
    public short getErr();
    public String windowAckSummaryString();
}
