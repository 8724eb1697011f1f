package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * An mgram on the send queue of a connection, with what the queue and the flow control need to
 * know of it. Guaranteed ones stay pending under their tracking number until the broker acks.
 */
public class PayloadWrapper implements INackable
{
    public final IMgram m_payload;
    public final long m_trackingNum;
    private final byte m_priority;
    private final long m_expiration;
    private final String m_routing;
    private final ISubject m_subject;
    private final boolean m_asyncDelivery;
    private final int m_size;
    /** A control mgram of the connection (ack, ping, ...), which flow control never holds. */
    private boolean m_control = false;

    public PayloadWrapper(IMgram payload, byte priority, long trackingNum, long expiration, String routing,
        ISubject subject, boolean asyncDelivery)
    {
        m_payload = payload;
        m_priority = priority;
        m_trackingNum = trackingNum;
        m_expiration = expiration;
        m_routing = routing;
        m_subject = subject;
        m_asyncDelivery = asyncDelivery;
        m_size = payload.networkLength();
    }

    /** A wrapper of a control mgram: no tracking, routing or expiration of its own. */
    public PayloadWrapper(IMgram payload, byte priority)
    {
        this(payload, priority, payload.isGuarenteed() ? payload.getGuarenteedTrackingNum() : -1, 0, null,
            payload.hasSubject() ? payload.getSubject() : null, false);
        m_control = true;
    }

    public boolean isControl()
    {
        return m_control;
    }

    public IMgram getPayload()
    {
        return m_payload;
    }

    public long getGuarenteedTrackingNum()
    {
        return m_trackingNum;
    }

    public int getLimiterSize()
    {
        return m_size;
    }

    public byte getPriority()
    {
        return m_priority;
    }

    public String getRouting()
    {
        return m_routing;
    }

    public ISubject getSubject()
    {
        return m_subject;
    }

    public int getType()
    {
        return m_payload.getType();
    }

    public boolean isDiscardable()
    {
        return m_payload.isDiscardable();
    }

    public boolean isQueueMessage()
    {
        return m_payload.isPTP() || m_payload.getType() == 11;
    }

    public boolean isPubSub()
    {
        return !isQueueMessage();
    }

    public boolean isPersistent()
    {
        return m_payload.isJMSPersistent();
    }

    public boolean isTransacted()
    {
        return m_payload.hasTxn();
    }

    public boolean isAsyncDelivery()
    {
        return m_asyncDelivery;
    }
}
