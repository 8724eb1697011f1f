package progress.message.jimpl;

import java.util.LinkedList;

import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.jclient.JMSAsynchronousDeliveryException;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.Envelope;
import progress.message.zclient.IRejectionListener;

/**
 * Hands the messages the broker rejected after asynchronous sends to the connection's rejection
 * listener, one at a time on its own thread, so that the thread that reads from the broker never
 * waits for the application. Without a rejection listener, the rejection goes to the exception
 * listener.
 */
public class RejectionProcessor implements IRejectionListener, Runnable
{
    private final Connection m_jconnection;
    private final LinkedList m_pending = new LinkedList();
    private RejectionListener m_listener = null;
    private Thread m_thread = null;
    private boolean m_busy = false;
    private boolean m_shutdown = false;

    public RejectionProcessor(Connection conn)
    {
        m_jconnection = conn;
    }

    /** The connection is up: rejections are handed out from now on. */
    public synchronized void onConnected(Connection conn)
    {
        if (m_thread == null && !m_shutdown) {
            m_thread = new Thread(this, "JMS Rejection Processor");
            m_thread.setDaemon(true);
            m_thread.start();
        }
    }

    public synchronized void setRejectionListener(RejectionListener listener)
    {
        m_listener = listener;
    }

    public synchronized boolean hasRejectionListener()
    {
        return m_listener != null;
    }

    /** A rejection reported by a zclient connection that has no session of its own. */
    public void onRejection(Envelope env, Exception ex)
    {
        Message msg = null;
        try {
            msg = Message.createMessage(env);
        } catch (JMSException e) {
            // the message cannot be shown; the rejection is still reported
        }
        JMSException jmse = JMSExceptionUtil.createJMSException(prAccessor.getString("MESSAGE_REJECTED"), ex);
        handleRejection(new JMSAsynchronousDeliveryException(jmse, msg, null), msg, false);
    }

    /**
     * @param sync true to call the listener on this thread, else it is queued for the processor's
     */
    public void handleRejection(JMSAsynchronousDeliveryException e, Message msg, boolean sync)
    {
        if (sync) {
            deliver(e, msg);
            return;
        }
        synchronized (this) {
            if (!m_shutdown && m_thread != null) {
                m_pending.addLast(new Object[] { e, msg });
                notifyAll();
                return;
            }
        }
        // not started or shut down: nobody else will hand it out
        deliver(e, msg);
    }

    private void deliver(JMSAsynchronousDeliveryException e, Message msg)
    {
        RejectionListener l;
        synchronized (this) {
            l = m_listener;
        }
        try {
            if (l != null)
                l.onRejectedMessage(msg, e);
            else
                m_jconnection.onException(e);
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
    }

    public void run()
    {
        while (true) {
            Object[] next;
            synchronized (this) {
                while (m_pending.isEmpty() && !m_shutdown) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
                if (m_pending.isEmpty())
                    return;
                next = (Object[]) m_pending.removeFirst();
                m_busy = true;
            }
            try {
                deliver((JMSAsynchronousDeliveryException) next[0], (Message) next[1]);
            } finally {
                synchronized (this) {
                    m_busy = false;
                    notifyAll();
                }
            }
        }
    }

    /** Waits until every queued rejection was handed out (not when called by the processor itself). */
    public synchronized void waitForRejectionProcessing()
    {
        if (Thread.currentThread() == m_thread)
            return;
        while (m_thread != null && m_thread.isAlive() && (!m_pending.isEmpty() || m_busy)) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Hands out what is queued, then stops the processor. */
    public void shutdown()
    {
        synchronized (this) {
            m_shutdown = true;
            notifyAll();
        }
        waitForRejectionProcessing();
    }
}
