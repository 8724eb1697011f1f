/*
 * Tests XA sessions from the generic, queue and topic XA connection factories, each driven through
 * its XAResource as a transaction manager would: start, work on the session, end, then prepare,
 * commit or roll back. An ordinary auto-acknowledge session, opened before each test, sends setup
 * messages and observes delivery from outside the global transactions. recover with TMSTARTRSCAN
 * lists the Xids still prepared, which shows when a transaction has been finished. Receives with
 * 300 ms show nothing was delivered; 5000 ms waits for what must be.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static progress.message.jclient.Standin.text;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import progress.message.jclient.xa.XAConnectionFactory;
import progress.message.jclient.xa.XAQueueConnectionFactory;
import progress.message.jclient.xa.XATopicConnectionFactory;
import progress.message.xa.XidImpl;

/**
 * The XA connection factories' sessions and their XAResource run global transactions
 * against the stand-in: two-phase and one-phase commit, rollback, the prepared transactions that
 * another resource recovers and finishes, and the XAException codes of a duplicate or unknown Xid.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class XAJobTest
{
    /**
     * Registered by JUnit as an extension, so each test method has its own Standin.
     */
    @RegisterExtension
    final Standin m_standin = new Standin();

    /**
     * Set by start before each test, on a connection of its own.
     */
    private Session m_plain;

    @BeforeEach
    void start() throws Exception
    {
        m_plain = m_standin.connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * Xids differ only in the one-byte global id n; the recover checks rely on two Xids built with
     * the same n being equal.
     */
    private static Xid xid(int n)
    {
        return new XidImpl(4711, new byte[] { (byte) n }, new byte[] { 1 });
    }

    /**
     * Each call opens a new started connection from the generic XA factory, with only the Standin
     * URL given, and one XA session on it.
     */
    private XASession xaSession() throws Exception
    {
        return m_standin.started(new XAConnectionFactory(m_standin.url(), null, null, null).createXAConnection())
            .createXASession();
    }

    @Test
    void twoPhaseAndOnePhaseCommit() throws Exception
    {
        XAQueueSession qs = m_standin.started(
            new XAQueueConnectionFactory(m_standin.url(), null, null, null).createXAQueueConnection()).createXAQueueSession();
        XATopicSession ts = m_standin.started(
            new XATopicConnectionFactory(m_standin.url(), null, null, null).createXATopicConnection()).createXATopicSession();
        Queue queue = m_plain.createQueue("xa.commit");
        Topic topic = m_plain.createTopic("xa.commit");
        MessageConsumer qr = m_plain.createConsumer(queue);
        MessageConsumer sub = m_plain.createConsumer(topic);
        XAResource qx = qs.getXAResource();
        XAResource tx = ts.getXAResource();
        // The queue and topic resources, though on separate connections, report the same resource
        // manager.
        assertTrue(qx.isSameRM(tx));

        // xid(1) covers the queue send and xid(2) the topic publish; each must be ended with
        // TMSUCCESS before it is prepared or committed.
        qx.start(xid(1), XAResource.TMNOFLAGS);
        qs.getQueueSession().createSender(queue).send(qs.createTextMessage("two-phase"));
        qx.end(xid(1), XAResource.TMSUCCESS);
        tx.start(xid(2), XAResource.TMNOFLAGS);
        ts.getTopicSession().createPublisher(topic).publish(ts.createTextMessage("one-phase"));
        tx.end(xid(2), XAResource.TMSUCCESS);
        // Only xid(1) is prepared, so recover lists it alone; xid(2) is ended but not prepared.
        assertEquals(XAResource.XA_OK, qx.prepare(xid(1)));
        assertEquals(List.of(xid(1)), Arrays.asList(qx.recover(XAResource.TMSTARTRSCAN)));
        assertNull(qr.receive(300), "delivered before the commit");
        assertNull(sub.receiveNoWait());

        // false commits the prepared xid(1) in two phases; true commits xid(2) in one phase, with
        // no prepare.
        qx.commit(xid(1), false);
        tx.commit(xid(2), true);
        assertEquals("two-phase", text(qr.receive(5000)));
        assertEquals("one-phase", text(sub.receive(5000)));
        // After both commits no prepared transaction remains.
        assertEquals(0, qx.recover(XAResource.TMSTARTRSCAN).length);
    }

    @Test
    void rollbackDropsSendsAndRedeliversReceives() throws Exception
    {
        XASession xs = xaSession();
        XAResource xr = xs.getXAResource();
        Queue queue = m_plain.createQueue("xa.rollback");
        // "work" is sent outside XA, so it is waiting before the transaction starts.
        m_plain.createProducer(queue).send(m_plain.createTextMessage("work"));
        Topic topic = m_plain.createTopic("xa.rollback");
        // The subscriber exists before the publish, so it would receive "never" if the rollback
        // let it through.
        MessageConsumer sub = m_plain.createConsumer(topic);
        MessageConsumer r = xs.getSession().createConsumer(queue);
        MessageProducer p = xs.getSession().createProducer(topic);

        xr.start(xid(3), XAResource.TMNOFLAGS);
        assertEquals("work", text(r.receive(5000)));
        p.send(xs.createTextMessage("never"));
        xr.end(xid(3), XAResource.TMSUCCESS);
        // Rollback after prepare undoes both the receive and the send.
        xr.prepare(xid(3));
        xr.rollback(xid(3));
        assertNull(sub.receive(300), "a rolled back send was delivered");

        xr.start(xid(4), XAResource.TMNOFLAGS);
        // The receive of xid(3) was undone, so the same consumer gets the message again, flagged
        // redelivered.
        assertEquals("work (redelivered)", text(r.receive(5000)));
        xr.end(xid(4), XAResource.TMSUCCESS);
        // The one-phase commit acknowledges it; the 300 ms receive below shows it is gone.
        xr.commit(xid(4), true);
        assertNull(r.receive(300));
    }

    /** A transaction manager that recovers finishes the prepared transactions through another resource. */
    @Test
    void preparedTransactionsAreFinishedByAnotherConnectionsResource() throws Exception
    {
        Queue queue = m_plain.createQueue("xa.recover");
        MessageConsumer r = m_plain.createConsumer(queue);
        javax.jms.XAConnection first =
            m_standin.started(new XAConnectionFactory(m_standin.url(), null, null, null).createXAConnection());
        // Two global transactions, xid(7) and xid(8), each on a new XA session of the same
        // connection, each with one send and both left prepared.
        for (int n = 7; n <= 8; n++) {
            XASession xs = first.createXASession();
            XAResource xr = xs.getXAResource();
            xr.start(xid(n), XAResource.TMNOFLAGS);
            xs.getSession().createProducer(queue).send(xs.createTextMessage("prepared " + n));
            xr.end(xid(n), XAResource.TMSUCCESS);
            xr.prepare(xid(n));
        }
        // Closing the connection leaves the prepared transactions in place; the recover below
        // finds them.
        first.close();

        // This resource is on a new connection and took part in neither transaction.
        XAResource recovering = xaSession().getXAResource();
        // recover returns both, in the order 7 then 8.
        assertEquals(List.of(xid(7), xid(8)), Arrays.asList(recovering.recover(XAResource.TMSTARTRSCAN)));
        // Commit of 7 in two phases and rollback of 8: only "prepared 7" arrives.
        recovering.commit(xid(7), false);
        recovering.rollback(xid(8));
        assertEquals("prepared 7", text(r.receive(5000)));
        assertNull(r.receive(300), "a rolled back send was delivered");
        assertEquals(0, recovering.recover(XAResource.TMSTARTRSCAN).length);
    }

    @Test
    void duplicateAndUnknownXids() throws Exception
    {
        XASession xs = xaSession();
        XAResource xr = xs.getXAResource();
        Queue queue = m_plain.createQueue("xa.xids");
        MessageConsumer r = m_plain.createConsumer(queue);
        xr.start(xid(5), XAResource.TMNOFLAGS);
        xs.getSession().createProducer(queue).send(xs.createTextMessage("kept"));
        // A second resource on its own connection; starting xid(5) there while xr has it active
        // must fail with XAER_DUPID.
        XAResource other = xaSession().getXAResource();
        assertEquals(XAException.XAER_DUPID,
                     assertThrows(XAException.class, () -> other.start(xid(5), XAResource.TMNOFLAGS)).errorCode);
        // xid(5) is ended only after the duplicate start, so it was still active when other tried
        // it.
        xr.end(xid(5), XAResource.TMSUCCESS);

        // the broker knows no xid 6: each operation fails and leaves the transaction of xid 5 alone
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xr.prepare(xid(6))).errorCode);
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xr.commit(xid(6), false)).errorCode);
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xr.rollback(xid(6))).errorCode);
        // a resource in no transaction is asked out of turn: a protocol error, the broker is not asked
        assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> other.commit(xid(6), true)).errorCode);

        // After the failed calls xid(5) still commits in one phase and its send is delivered.
        xr.commit(xid(5), true);
        assertEquals("kept", text(r.receive(5000)));
    }
}
