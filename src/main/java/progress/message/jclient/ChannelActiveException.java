package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A transaction could not commit because a channel it carries is still active.
 */
public class ChannelActiveException extends JMSException
{
    private final long m_time;

    /**
     * @param reason the reason
     * @param time how long the channel is expected to stay active, in milliseconds
     */
    public ChannelActiveException(String reason, long time)
    {
        super(reason);
        m_time = time;
    }

    public long getTime()
    {
        return m_time;
    }
}
