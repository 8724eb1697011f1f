package progress.message.msg;

/**
 * Read access to an ack (types 3, 14, 36): the acknowledged tracking number, the storage/client sequence and the error code.
 */
public interface IAckHandle
{
    public long getTrackingNumber();
    public long getClientID();
    public int getErr();
}
