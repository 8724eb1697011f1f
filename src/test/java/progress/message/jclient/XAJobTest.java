package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import progress.message.jclient.xa.XAConnectionFactory;
import progress.message.jclient.xa.XAQueueConnectionFactory;
import progress.message.jclient.xa.XATopicConnectionFactory;
import progress.message.xa.XidImpl;
import standin.broker.StandinBroker;

/**
 * M13: the XA connection factories' sessions and their XAResource run global transactions
 * against the stand-in: two-phase and one-phase commit, rollback, and the XAException codes of a
 * duplicate or unknown Xid.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class XAJobTest
{
    private StandinBroker m_broker;
    private String m_url;
    private final List m_connections = new ArrayList();
    private Session m_plain;

    @BeforeEach
    void start() throws Exception
    {
        m_broker = StandinBroker.start(new String[] { "port=0" });
        m_url = "tcp://127.0.0.1:" + m_broker.getPort();
        m_plain = started(new ConnectionFactory(m_url, null, null).createConnection())
                      .createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterEach
    void stop() throws Exception
    {
        for (int i = 0; i < m_connections.size(); i++)
            ((javax.jms.Connection) m_connections.get(i)).close();
        m_broker.close();
    }

    private javax.jms.Connection started(javax.jms.Connection c) throws Exception
    {
        m_connections.add(c);
        c.start();
        return c;
    }

    private static Xid xid(int n)
    {
        return new XidImpl(4711, new byte[] { (byte) n }, new byte[] { 1 });
    }

    private static String text(Message m) throws Exception
    {
        return m == null ? null : ((TextMessage) m).getText() + (m.getJMSRedelivered() ? " (redelivered)" : "");
    }

    private XASession xaSession() throws Exception
    {
        javax.jms.XAConnection xc = new XAConnectionFactory(m_url, null, null, null).createXAConnection();
        started(xc);
        return xc.createXASession();
    }

    @Test
    void twoPhaseAndOnePhaseCommit() throws Exception
    {
        XAQueueSession qs = ((javax.jms.XAQueueConnection) started(
            new XAQueueConnectionFactory(m_url, null, null, null).createXAQueueConnection())).createXAQueueSession();
        XATopicSession ts = ((javax.jms.XATopicConnection) started(
            new XATopicConnectionFactory(m_url, null, null, null).createXATopicConnection())).createXATopicSession();
        Queue queue = m_plain.createQueue("m13.commit");
        Topic topic = m_plain.createTopic("m13.commit");
        MessageConsumer qr = m_plain.createConsumer(queue);
        MessageConsumer sub = m_plain.createConsumer(topic);
        XAResource qx = qs.getXAResource();
        XAResource tx = ts.getXAResource();
        assertTrue(qx.isSameRM(tx));

        qx.start(xid(1), XAResource.TMNOFLAGS);
        qs.getQueueSession().createSender(queue).send(qs.createTextMessage("two-phase"));
        qx.end(xid(1), XAResource.TMSUCCESS);
        tx.start(xid(2), XAResource.TMNOFLAGS);
        ts.getTopicSession().createPublisher(topic).publish(ts.createTextMessage("one-phase"));
        tx.end(xid(2), XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, qx.prepare(xid(1)));
        assertEquals(List.of(xid(1)), Arrays.asList(qx.recover(XAResource.TMSTARTRSCAN)));
        assertNull(qr.receive(300), "delivered before the commit");
        assertNull(sub.receiveNoWait());

        qx.commit(xid(1), false);
        tx.commit(xid(2), true);
        assertEquals("two-phase", text(qr.receive(5000)));
        assertEquals("one-phase", text(sub.receive(5000)));
        assertEquals(0, qx.recover(XAResource.TMSTARTRSCAN).length);
    }

    @Test
    void rollbackDropsSendsAndRedeliversReceives() throws Exception
    {
        XASession xs = xaSession();
        XAResource xr = xs.getXAResource();
        Queue queue = m_plain.createQueue("m13.rollback");
        m_plain.createProducer(queue).send(m_plain.createTextMessage("work"));
        Topic topic = m_plain.createTopic("m13.rollback");
        MessageConsumer sub = m_plain.createConsumer(topic);
        MessageConsumer r = xs.getSession().createConsumer(queue);
        MessageProducer p = xs.getSession().createProducer(topic);

        xr.start(xid(3), XAResource.TMNOFLAGS);
        assertEquals("work", text(r.receive(5000)));
        p.send(xs.createTextMessage("never"));
        xr.end(xid(3), XAResource.TMSUCCESS);
        xr.prepare(xid(3));
        xr.rollback(xid(3));
        assertNull(sub.receive(300), "a rolled back send was delivered");

        xr.start(xid(4), XAResource.TMNOFLAGS);
        assertEquals("work (redelivered)", text(r.receive(5000)));
        xr.end(xid(4), XAResource.TMSUCCESS);
        xr.commit(xid(4), true);
        assertNull(r.receive(300));
    }

    @Test
    void duplicateAndUnknownXids() throws Exception
    {
        XASession xs = xaSession();
        XAResource xr = xs.getXAResource();
        Queue queue = m_plain.createQueue("m13.xids");
        MessageConsumer r = m_plain.createConsumer(queue);
        xr.start(xid(5), XAResource.TMNOFLAGS);
        xs.getSession().createProducer(queue).send(xs.createTextMessage("kept"));
        XAResource other = xaSession().getXAResource();
        assertEquals(XAException.XAER_DUPID,
                     assertThrows(XAException.class, () -> other.start(xid(5), XAResource.TMNOFLAGS)).errorCode);
        xr.end(xid(5), XAResource.TMSUCCESS);

        // the broker knows no xid 6: each operation fails and leaves the transaction of xid 5 alone
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xr.prepare(xid(6))).errorCode);
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xr.commit(xid(6), false)).errorCode);
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xr.rollback(xid(6))).errorCode);
        // a resource in no transaction is asked out of turn: a protocol error, the broker is not asked
        assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> other.commit(xid(6), true)).errorCode);

        xr.commit(xid(5), true);
        assertEquals("kept", text(r.receive(5000)));
    }
}
