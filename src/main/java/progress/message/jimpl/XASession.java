/*
 * Makes a session take part in global transactions: it hands out one XA resource bound to itself,
 * made on first request, and serves as its own plain session.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A session whose work joins the global transactions of its XA resource.
 */
public class XASession extends Session implements javax.jms.XASession
{
    private XAResource m_xaResource = null;

    public XASession(Connection conn) throws JMSException
    {
        super(conn, false, javax.jms.Session.AUTO_ACKNOWLEDGE, true);
        setEnforceLocallyTransactedOnXAEnlistment(true);
    }

    /**
     * Synchronized so that concurrent first calls make just one XAResource; every later call
     * returns that same instance.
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
}
