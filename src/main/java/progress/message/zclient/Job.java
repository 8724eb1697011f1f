package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ETimeout;

/**
 * Something a caller waits on until the broker answers: a publication waiting for its ack, a
 * request waiting for its reply, a synchronous ack waiting for the broker's ack of it. The job
 * runs while its status is SENT, CREATED or HELD; any other status completes it: 0 is success,
 * other values are the error code (e.g. -5 when the connection dropped). The waiter sees an
 * error as the exception of its code (buildException).
 */
public class Job implements IJob
{
    /** Completed without error. */
    public static final int DONE = 0;
    /** The job's mgram is on the send queue. */
    public static final int SENT = 1;
    /** The job is registered; nothing sent yet. */
    public static final int CREATED = 2;
    /** The job's mgram is held back (e.g. an AAF publication before it is queued). */
    public static final int HELD = 3;

    private final IJobResolver m_resolver;
    private int m_status = CREATED;
    private boolean m_done = false;
    private String m_errText = null;
    private boolean m_unrecoverable = false;
    private IJobCompletionListener m_completionListener = null;

    public Job(IJobResolver resolver)
    {
        m_resolver = resolver;
    }

    public synchronized int getStatus()
    {
        return m_status;
    }

    public void setStatus(int status)
    {
        setStatus(status, null);
    }

    /**
     * Sets the status; a status other than SENT, CREATED or HELD completes the job and wakes the
     * waiters. errText tells more of an error.
     */
    public void setStatus(int status, String errText)
    {
        IJobCompletionListener l = null;
        synchronized (this) {
            m_status = status;
            if (status == SENT || status == CREATED || status == HELD)
                return;
            m_errText = errText;
            m_done = true;
            l = m_completionListener;
            notifyAll();
        }
        if (l != null)
            l.onJobComplete(this);
    }

    public synchronized boolean isRunning()
    {
        return !m_done;
    }

    public synchronized void setJobCompletionListener(IJobCompletionListener l)
    {
        m_completionListener = l;
    }

    /**
     * Waits until the job completes; an error status is thrown as its exception.
     */
    public synchronized void join() throws EGeneralException
    {
        try {
            while (!m_done)
                wait();
        } catch (InterruptedException e) {
            throw new EInterrupted();
        }
        checkStatus();
    }

    /**
     * Waits at most millis ms for the job to complete; ETimeout if it has not.
     */
    public synchronized void joinMillis(long millis) throws EGeneralException
    {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!m_done) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new ETimeout();
                wait(left);
            }
        } catch (InterruptedException e) {
            throw new EInterrupted();
        }
        checkStatus();
    }

    /** Throws the exception of an error status. */
    protected void checkStatus() throws EGeneralException
    {
        if (m_status != DONE)
            throw buildJobException(m_status, m_errText);
    }

    /** The exception a waiter gets for an error status. */
    protected EGeneralException buildJobException(int status, String errText)
    {
        return Publication.buildException(status, null, errText);
    }

    /** Resolves the job after a reconnect through its resolver (e.g. sends its mgram again). */
    public void resolve()
    {
        if (m_resolver != null)
            m_resolver.resolveJob(this);
    }

    public synchronized boolean getUnrecoverable()
    {
        return m_unrecoverable;
    }

    public synchronized void setUnrecoverable(boolean unrecoverable)
    {
        m_unrecoverable = unrecoverable;
    }
}
