/*
 * The topic-session form of XASession: it makes one XA resource for itself on first request, and
 * returns itself as both its plain session and its topic session while it is not closing.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A topic session whose work joins the global transactions of its XA resource.
 */
public class XATopicSession extends TopicSession implements javax.jms.XATopicSession
{
    private XAResource m_xaResource = null;

    public XATopicSession(Connection conn) throws JMSException
    {
        super(conn, false, javax.jms.Session.AUTO_ACKNOWLEDGE, true);
        setEnforceLocallyTransactedOnXAEnlistment(true);
    }

    /**
     * Synchronized so that concurrent first callers share one XAResource.
     */
    public synchronized javax.transaction.xa.XAResource getXAResource()
    {
        if (m_xaResource == null)
            m_xaResource = new XAResource(this);
        return m_xaResource;
    }

    public javax.jms.Session getSession() throws JMSException
    {
        if (isClosing())
            throw getJMSObjectClosedException();
        return this;
    }

    /**
     * Like getSession, it refuses as soon as closing has begun, not only after close ends.
     */
    public javax.jms.TopicSession getTopicSession() throws JMSException
    {
        if (isClosing())
            throw getJMSObjectClosedException();
        return this;
    }
}
