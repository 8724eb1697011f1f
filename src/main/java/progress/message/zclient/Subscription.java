package progress.message.zclient;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;

/**
 * A subscription of the connection to a subject at the broker. Setting its delivery label sends
 * the subscribe request (subscribeP28 or subscribe, Session.buildSubscribeRequest) and waits for
 * the broker's reply, an int status (0 = subscribed); cancel sends the unsubscribe request.
 * Status: INACTIVE, ACTIVE, or FAILED while a failed subscribe is being undone. A connection keeps
 * one Subscription per subject, counted by its users.
 */
public class Subscription
{
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;
    public static final int FAILED = 3;

    private final Connection m_conn;
    private final ISubject m_subject;
    private int m_count = 1;
    private int m_status = INACTIVE;
    private Label m_label = null;
    private String m_selector = null;
    private boolean m_selectorAtBroker = false;
    private boolean m_durableStrictMessageOrder = false;
    private int m_flowToDisk = 0;
    private boolean m_jmsDurable = false;
    private String m_name = null;

    public Subscription(Connection conn, ISubject subject)
    {
        m_conn = conn;
        m_subject = subject;
    }

    public ISubject getSubject()
    {
        return m_subject;
    }

    public synchronized void incrementCount()
    {
        m_count++;
    }

    /** One user less; returns the users left. */
    public synchronized int decrementCount()
    {
        return --m_count;
    }

    public synchronized int getStatus()
    {
        return m_status;
    }

    public synchronized void setStatus(int status)
    {
        m_status = status;
    }

    /**
     * Sets the delivery label and subscribes at the broker with it. A refused or failed subscribe
     * leaves the status FAILED and throws.
     */
    public void setDeliveryLabel(Label label) throws EGeneralException
    {
        Message req;
        synchronized (this) {
            m_label = label;
            req = m_conn.getDefaultSession().buildSubscribeRequest(m_subject, label, m_selector,
                m_selectorAtBroker, m_durableStrictMessageOrder, m_flowToDisk, m_jmsDurable);
        }
        int status;
        try {
            Message reply = m_conn.getDefaultSession().requestAdmin(req, Session.SYNC, m_conn);
            status = reply.readInt();
        } catch (EGeneralException e) {
            setStatus(FAILED);
            throw e;
        } catch (IOException e) {
            setStatus(FAILED);
            throw new EGeneralException(104);
        }
        if (status != 0) {
            setStatus(FAILED);
            if (status == -1)
                throw new EInvalidSubjectSyntax(m_subject.getSubjectString());
            throw new EGeneralException(status);
        }
    }

    /** Sets the label as the broker reported it, without subscribing. */
    public synchronized void setDeliveryLabelInternal(Label label)
    {
        m_label = label;
    }

    /**
     * One user of the subscription is done with it; the last one unsubscribes at the broker.
     */
    public void cancel() throws EGeneralException
    {
        synchronized (m_conn.getSubscriptionMutex()) {
            synchronized (this) {
                if (m_count > 1) {
                    m_count--;
                    return;
                }
            }
        }
        cancel(true);
    }

    /**
     * Unsubscribes at the broker; with removeLocal the connection also forgets one user of it.
     */
    public void cancel(boolean removeLocal) throws EGeneralException
    {
        Message req = m_conn.getDefaultSession().buildUnsubscribeRequest(m_subject);
        Message reply = m_conn.getDefaultSession().requestAdmin(req, Session.SYNC, m_conn);
        int status;
        try {
            status = reply.readInt();
        } catch (IOException e) {
            throw new EGeneralException(104);
        }
        setStatus(INACTIVE);
        if (removeLocal) {
            synchronized (m_conn.getSubscriptionMutex()) {
                m_conn.removeSubscription(m_subject);
            }
        }
        if (status != 0)
            throw new EGeneralException(status);
    }

    public synchronized void setMessageSelector(String selector)
    {
        m_selector = selector;
    }

    public synchronized void setSelectorAtBroker(boolean atBroker)
    {
        m_selectorAtBroker = atBroker;
    }

    public synchronized void setDurableStrictMessageOrder(boolean strict)
    {
        m_durableStrictMessageOrder = strict;
    }

    public synchronized void setFlowToDisk(int flowToDisk)
    {
        m_flowToDisk = flowToDisk;
    }

    public synchronized void setJMSDurable(boolean jms)
    {
        m_jmsDurable = jms;
    }

    public synchronized void setSubscriptionName(String name)
    {
        m_name = name;
    }

    public String toString()
    {
        return "Subscription[" + m_subject + ", status " + getStatus() + "]";
    }
}
