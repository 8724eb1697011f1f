package progress.message.client;

/**
 * A transaction failed because its channel is still active. It carries the earliest time
 * (milliseconds since the epoch) at which the client may connect again.
 */
public class EChannelTransactionFailure extends ETransactionFailure
{
    private long m_time;

    public EChannelTransactionFailure(int errorId, String msg)
    {
        super(errorId, msg);
    }

    public void setTime(long time)
    {
        m_time = time;
    }

    public long getTime()
    {
        return m_time;
    }
}
