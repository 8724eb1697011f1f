/*
 * A queue session built as non-transacted with auto acknowledge and the XA flag set. Its XA
 * resource is made on first request and kept. getSession and getQueueSession return this session
 * itself until it starts closing.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A queue session whose work joins the global transactions of its XA resource.
 */
public class XAQueueSession extends QueueSession implements javax.jms.XAQueueSession
{
    private XAResource m_xaResource = null;

    public XAQueueSession(Connection conn) throws JMSException
    {
        super(conn, false, javax.jms.Session.AUTO_ACKNOWLEDGE, true);
        setEnforceLocallyTransactedOnXAEnlistment(true);
    }

    public synchronized javax.transaction.xa.XAResource getXAResource()
    {
        // Made on first use under the session's lock, so every caller gets the same resource for
        // this session.
        if (m_xaResource == null)
            m_xaResource = new XAResource(this);
        return m_xaResource;
    }

    public javax.jms.Session getSession() throws JMSException
    {
        // Once closing has begun, both getters throw the closed-object exception instead of
        // returning the session.
        if (isClosing())
            throw getJMSObjectClosedException();
        return this;
    }

    public javax.jms.QueueSession getQueueSession() throws JMSException
    {
        if (isClosing())
            throw getJMSObjectClosedException();
        return this;
    }
}
