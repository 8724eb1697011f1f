package progress.message.zclient;

import java.io.OutputStream;

/**
 * The thread that writes the mgrams of a connection to the socket. run() calls threadMain().
 * Mgrams are announced through m_enqueuedLock / m_msgEnqueued; the sender reports through
 * m_dequeuedLock / m_allDequeued when everything taken has been written.
 */
public abstract class Sender extends DebugThread
{
    /** The stream the mgrams are written to. */
    protected OutputStream m_out = null;

    /** Guards m_msgEnqueued and m_canDelayFlush; notified when mgrams are enqueued. */
    protected final Object m_enqueuedLock = new Object();
    /** Guards m_allDequeued; notified when all taken mgrams are written. */
    protected final Object m_dequeuedLock = new Object();

    protected boolean m_msgEnqueued = false;
    protected boolean m_allDequeued = true;
    protected boolean m_canDelayFlush = true;

    protected Sender(String name, Connection conn)
    {
        super(name, conn);
    }

    /** Sets the lowest priority the broker accepts now on the channel. */
    public abstract void setMinSendPriority(int minPriority, int channel);

    /** Wakes the sender thread so that it looks at its queues again. */
    public void notifySender()
    {
        synchronized (m_enqueuedLock) {
            m_msgEnqueued = true;
            m_enqueuedLock.notifyAll();
        }
    }

    /** Switches the debug output of this thread on or off. */
    public void debug(boolean on)
    {
        DEBUG = on;
    }
}
