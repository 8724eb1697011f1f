/*
 * Checks how a client connection reacts when the broker behind m_standin is stopped, closed or
 * replaced. connect registers listeners that record every JMSException and every connection state
 * change in two queues, and the tests poll those queues with timeouts. The assertions read state 1
 * as reconnecting, 0 as reconnected and 2 as dropped. connectFaultTolerant adds fault tolerance
 * with a reconnect timeout in seconds, and lostAfterReconnecting checks the sequence reconnecting,
 * then exception, then drop.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import standin.broker.StandinBroker;

/** The stand-in stops under a connected client; with fault tolerance the client reconnects. */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class BrokerLossJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    /**
     * Filled on the client's listener threads and read on the test thread; the queues are
     * unbounded, so a listener never blocks.
     */
    private final LinkedBlockingQueue<JMSException> m_exceptions = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Integer> m_states = new LinkedBlockingQueue<>();

    private javax.jms.Connection connect(ConnectionFactory f) throws Exception
    {
        javax.jms.Connection c = f.createConnection();
        // Both listeners are set before m_standin.started returns the connection, so an early loss
        // is recorded.
        c.setExceptionListener(m_exceptions::add);
        ((progress.message.jimpl.Connection) c).setConnectionStateChangeListener(m_states::add);
        return m_standin.started(c);
    }

    /** A started fault tolerant connection with this reconnect timeout (s). */
    private javax.jms.Connection connectFaultTolerant(int reconnectTimeout) throws Exception
    {
        ConnectionFactory f = m_standin.factory();
        f.setFaultTolerant(Boolean.TRUE);
        // A short timeout makes the client give up within the poll waits of lostAfterReconnecting.
        f.setFaultTolerantReconnectTimeout(Integer.valueOf(reconnectTimeout));
        return connect(f);
    }

    /** The connection reconnects, then gives up: the exception listener is called, the state is dropped (2). */
    private JMSException lostAfterReconnecting() throws Exception
    {
        assertEquals(Integer.valueOf(1), m_states.poll(20, TimeUnit.SECONDS), "not reconnecting");
        // The exception comes only after the reconnect timeout runs out, so this wait is longer
        // than the timeouts the tests use (2 and 3 s).
        JMSException e = m_exceptions.poll(20, TimeUnit.SECONDS);
        assertNotNull(e, "no drop after the reconnect timeout");
        assertEquals(Integer.valueOf(2), m_states.poll(5, TimeUnit.SECONDS));
        return e;
    }

    @Test
    void brokerStopReachesTheExceptionListenerAndTheStateListener() throws Exception
    {
        connect(m_standin.factory());
        // The connection is not fault tolerant, so the first state recorded after the loss is the
        // drop (2), with no reconnecting state before it.
        m_standin.broker().close();

        JMSException e = m_exceptions.poll(20, TimeUnit.SECONDS);
        assertNotNull(e, "no exception after the broker stopped");
        // jimpl.Connection's default handler: the socket drop's code -5 as the error code, an IOException linked
        assertEquals("-5", e.getErrorCode());
        assertEquals(java.io.IOException.class, e.getLinkedException().getClass());
        assertEquals(Integer.valueOf(2), m_states.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void faultTolerantConnectionReconnectsToTheBrokerBackOnItsPort() throws Exception
    {
        Session s = connectFaultTolerant(30).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = s.createTopic("loss.topic");
        MessageConsumer sub = s.createConsumer(topic);
        javax.jms.MessageProducer pub = s.createProducer(topic);
        pub.send(s.createTextMessage("before"));
        assertEquals("before", ((TextMessage) sub.receive(10000)).getText());

        // The broker comes back on the same port through restart, where the client resumes.
        m_standin.broker().stop();
        assertEquals(Integer.valueOf(1), m_states.poll(20, TimeUnit.SECONDS), "not reconnecting");
        m_standin.broker().restart();
        assertEquals(Integer.valueOf(0), m_states.poll(30, TimeUnit.SECONDS), "not reconnected");
        // A successful reconnect does not call the exception listener.
        assertNull(m_exceptions.poll());

        pub.send(s.createTextMessage("after"));
        TextMessage got = (TextMessage) sub.receive(10000);
        if (got != null && got.getText().equals("before")) {
            // its ack was still on the way when the link dropped: the broker sends it again, redelivered
            assertTrue(got.getJMSRedelivered());
            got = (TextMessage) sub.receive(10000);
        }
        assertNotNull(got, "nothing delivered after the reconnect");
        assertEquals("after", got.getText());
    }

    @Test
    void messageHeldAtTheBrokerArrivesOnceAfterTheResume() throws Exception
    {
        javax.jms.Connection c = connectFaultTolerant(30);
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = s.createTopic("loss.held");
        MessageConsumer sub = s.createConsumer(topic);
        // Delivery is stopped, so the message stays at the broker through the outage.
        c.stop();
        javax.jms.MessageProducer pub = s.createProducer(topic);
        pub.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT); // sent once the broker has it
        pub.send(s.createTextMessage("held")); // the broker holds it: delivery is stopped

        m_standin.broker().stop();
        assertEquals(Integer.valueOf(1), m_states.poll(20, TimeUnit.SECONDS), "not reconnecting");
        m_standin.broker().restart();
        assertEquals(Integer.valueOf(0), m_states.poll(30, TimeUnit.SECONDS), "not reconnected");
        // Delivery restarts only after the reconnect, so the held message must come through the
        // outage once.
        c.start();
        assertEquals("held", Standin.text(sub.receive(10000)));
        assertNull(sub.receive(1000), "sent again");
    }

    @Test
    void anotherBrokerRunOnThePortIsALossOnceTheTimeoutPasses() throws Exception
    {
        connectFaultTolerant(3);
        // The port is read before the close, so the new broker can take the same one.
        int port = m_standin.broker().getPort();
        m_standin.broker().close();
        StandinBroker fresh = StandinBroker.start(new String[] {"port=" + port}); // it refuses the resume
        try {
            lostAfterReconnecting();
        } finally {
            // Closed in finally, so the port is freed even when the check fails.
            fresh.close();
        }
    }

    @Test
    void closingAFaultTolerantConnectionRecoversNothing() throws Exception
    {
        javax.jms.Connection c = connectFaultTolerant(30);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // System.err is captured because the check looks for a recovery's failure output there.
        System.setErr(new PrintStream(err, true));
        try {
            c.close();
            Thread.sleep(1000); // the socket drops after the close; a recovery would print its failure
        } finally {
            System.setErr(stderr);
        }
        // "ReconnectOnDrop" in the captured output would mean a recovery started after the close.
        assertFalse(err.toString().contains("ReconnectOnDrop"), err.toString());
    }

    @Test
    void faultTolerantConnectionDropsWhenTheBrokerStaysAwayPastTheTimeout() throws Exception
    {
        connectFaultTolerant(2);
        m_standin.broker().stop();
        // The drop reports the same socket code as a connection without fault tolerance.
        assertEquals("-5", lostAfterReconnecting().getErrorCode());
    }

    @Test
    void pingIntervalKeepsAnIdleConnection() throws Exception
    {
        ConnectionFactory f = m_standin.factory();
        // A ping interval of 1 s.
        f.setPingInterval(1);
        Session s = connect(f).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Thread.sleep(3500); // three pings, each answered within its interval, else the client drops the link
        // No exception and no state change: the link stayed up through the idle time.
        assertNull(m_exceptions.poll());
        assertNull(m_states.poll());
        Topic topic = s.createTopic("loss.ping");
        MessageConsumer sub = s.createConsumer(topic);
        // A round trip through the same session shows the connection still works.
        s.createProducer(topic).send(s.createTextMessage("still there"));
        assertEquals("still there", ((TextMessage) sub.receive(10000)).getText());
    }
}
