package progress.message.zclient;

/**
 * Reports the rejection of a message that was sent without waiting to a rejection listener,
 * at most once. The sender may cancel it instead (when it sees the failure itself).
 */
public class RejectionTracker
{
    private final IRejectionListener m_listener;
    private final Envelope m_envelope;
    private boolean m_reported = false;
    private boolean m_cancelled = false;

    public RejectionTracker(IRejectionListener listener, Envelope envelope)
    {
        m_listener = listener;
        m_envelope = envelope;
    }

    /**
     * Tells the listener that the message was rejected for the reason given, unless the tracker
     * was cancelled or has reported already.
     */
    public void processRejection(Exception reason)
    {
        synchronized (this) {
            if (m_reported || m_cancelled)
                return;
            m_reported = true;
        }
        if (m_listener != null)
            m_listener.onRejection(m_envelope, reason);
    }

    /**
     * Cancels the tracker; false when the rejection has already been reported to the listener.
     */
    public synchronized boolean cancel()
    {
        if (m_reported)
            return false;
        m_cancelled = true;
        return true;
    }
}
