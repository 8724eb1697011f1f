package progress.message.jimpl;

import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import progress.message.client.EGeneralException;
import progress.message.client.ENotInTransaction;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.xa.XidImpl;

/**
 * The XA resource of an XA session: the broker's global transactions, run through a zclient
 * XA session on the session's connection. While a transaction is started on it, the session's
 * sends and acknowledgements go into that transaction (Session.associateToXAtxn).
 */
public class XAResource implements javax.transaction.xa.XAResource
{
    private final Session m_session;
    private progress.message.zclient.Session m_xaSession = null;
    private XidImpl m_xid = null; // the transaction m_xaSession was started in
    private int m_timeout = 0;

    XAResource(Session session)
    {
        m_session = session;
    }

    private synchronized progress.message.zclient.Session xaSession() throws XAException
    {
        if (m_xaSession == null) {
            try {
                m_xaSession = new progress.message.zclient.Session(m_session.getZconnection(), true);
            } catch (EGeneralException e) {
                throw xaFailure(XAException.XAER_RMFAIL, e);
            }
        }
        return m_xaSession;
    }

    private static XAException xaFailure(int code, Exception cause)
    {
        XAException xe = new XAException(code);
        xe.initCause(cause);
        return xe;
    }

    private static XAException map(EGeneralException e)
    {
        if (e instanceof EXADuplicateXidException)
            return xaFailure(XAException.XAER_DUPID, e);
        if (e instanceof EXAThereIsNoXidException)
            return xaFailure(XAException.XAER_NOTA, e);
        if (e instanceof ETransactionRollbackByBroker)
            return xaFailure(XAException.XA_RBROLLBACK, e);
        if (e instanceof ENotInTransaction)
            return xaFailure(XAException.XAER_PROTO, e);
        return xaFailure(XAException.XAER_RMERR, e);
    }

    public void start(Xid xid, int flags) throws XAException
    {
        progress.message.zclient.Session xs = xaSession();
        XidImpl x = new XidImpl(xid);
        try {
            if ((flags & TMJOIN) != 0)
                xs.joinGlobalTransaction(x);
            else if ((flags & TMRESUME) != 0)
                xs.resumeGlobalTransaction(x);
            else
                xs.beginGlobalTransaction(x);
        } catch (EGeneralException e) {
            throw map(e);
        }
        m_xid = x;
        m_session.associateToXAtxn(xs, new UnacknowledgedMessagesQueue());
    }

    public void end(Xid xid, int flags) throws XAException
    {
        progress.message.zclient.Session xs = xaSession();
        XidImpl x = new XidImpl(xid);
        try {
            m_session.sendJSessionBatchedMsgs();
        } catch (javax.jms.JMSException e) {
            throw xaFailure(XAException.XAER_RMERR, e);
        } finally {
            m_session.dissociateToXAtxn();
        }
        try {
            if ((flags & TMSUSPEND) != 0)
                xs.suspendGlobalTransaction(x);
            else
                xs.endGlobalTransaction(x);
        } catch (EGeneralException e) {
            throw map(e);
        }
    }

    public int prepare(Xid xid) throws XAException
    {
        try {
            xaSession().prepareWork(new XidImpl(xid));
            return XA_OK;
        } catch (EGeneralException e) {
            throw map(e);
        }
    }

    /**
     * The session that finishes xid: the resource's own while it is in that transaction, else a
     * session in the prepared state for it (the tid -1 form), as for a transaction recovered.
     */
    private progress.message.zclient.Session finisher(XidImpl x) throws XAException
    {
        if (x.equals(m_xid))
            return xaSession();
        try {
            return new progress.message.zclient.Session(m_session.getZconnection(), -1);
        } catch (EGeneralException e) {
            throw xaFailure(XAException.XAER_RMFAIL, e);
        }
    }

    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        XidImpl x = new XidImpl(xid);
        progress.message.zclient.Session xs = onePhase ? xaSession() : finisher(x); // one phase: its own work
        try {
            if (onePhase)
                xs.prepareWork(x);
            xs.commitWork(false, x);
        } catch (EGeneralException e) {
            throw map(e);
        } finally {
            if (xs != m_xaSession)
                xs.close();
        }
    }

    public void rollback(Xid xid) throws XAException
    {
        XidImpl x = new XidImpl(xid);
        progress.message.zclient.Session xs = finisher(x);
        try {
            xs.rollbackWork(false, x);
        } catch (EGeneralException e) {
            throw map(e);
        } finally {
            if (xs != m_xaSession)
                xs.close();
        }
    }

    /** The prepared transactions the broker holds. */
    public Xid[] recover(int flag) throws XAException
    {
        try {
            Vector v = xaSession().getPreparedGlobalTransactions();
            return (Xid[]) v.toArray(new Xid[v.size()]);
        } catch (EGeneralException e) {
            throw map(e);
        }
    }

    /** The broker makes no heuristic decisions, so there is nothing to forget. */
    public void forget(Xid xid) throws XAException
    {
    }

    /** Same resource manager: the same broker. */
    public boolean isSameRM(javax.transaction.xa.XAResource other) throws XAException
    {
        if (!(other instanceof XAResource))
            return false;
        String mine = m_session.getJconnection().getBrokerURL(); // a session's own channel has no URL
        String theirs = ((XAResource) other).m_session.getJconnection().getBrokerURL();
        return mine != null && mine.equals(theirs);
    }

    public int getTransactionTimeout() throws XAException
    {
        return m_timeout;
    }

    /** The broker takes no timeout for a global transaction: the value is only kept. */
    public boolean setTransactionTimeout(int seconds) throws XAException
    {
        m_timeout = seconds;
        return false;
    }
}
