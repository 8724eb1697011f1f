package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.broker.StandinBroker;

/** M12: the stand-in stops under a connected client; with fault tolerance the client reconnects. */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class BrokerLossJobTest
{
    private StandinBroker m_broker;
    private javax.jms.Connection m_connection;
    private final LinkedBlockingQueue<JMSException> m_exceptions = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Integer> m_states = new LinkedBlockingQueue<>();

    @AfterEach
    void stop() throws Exception
    {
        if (m_connection != null)
            m_connection.close();
        if (m_broker != null)
            m_broker.close();
    }

    private javax.jms.Connection connect(ConnectionFactory f) throws Exception
    {
        m_connection = f.createConnection();
        m_connection.setExceptionListener(m_exceptions::add);
        ((progress.message.jimpl.Connection) m_connection).setConnectionStateChangeListener(m_states::add);
        m_connection.start();
        return m_connection;
    }

    @Test
    void brokerStopReachesTheExceptionListenerAndTheStateListener() throws Exception
    {
        m_broker = StandinBroker.start(new String[] { "port=0" });
        connect(new ConnectionFactory("tcp://127.0.0.1:" + m_broker.getPort(), null, null));
        m_broker.close();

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
        m_broker = StandinBroker.start(new String[] { "port=0" });
        ConnectionFactory f = new ConnectionFactory("tcp://127.0.0.1:" + m_broker.getPort(), null, null);
        f.setFaultTolerant(Boolean.TRUE);
        f.setFaultTolerantReconnectTimeout(Integer.valueOf(30));
        Session s = connect(f).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = s.createTopic("m12.topic");
        MessageConsumer sub = s.createConsumer(topic);
        javax.jms.MessageProducer pub = s.createProducer(topic);
        pub.send(s.createTextMessage("before"));
        assertEquals("before", ((TextMessage) sub.receive(10000)).getText());

        m_broker.stop();
        assertEquals(Integer.valueOf(1), m_states.poll(20, TimeUnit.SECONDS), "not reconnecting");
        m_broker.restart();
        assertEquals(Integer.valueOf(0), m_states.poll(30, TimeUnit.SECONDS), "not reconnected");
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
    void faultTolerantConnectionDropsWhenTheBrokerStaysAwayPastTheTimeout() throws Exception
    {
        m_broker = StandinBroker.start(new String[] { "port=0" });
        ConnectionFactory f = new ConnectionFactory("tcp://127.0.0.1:" + m_broker.getPort(), null, null);
        f.setFaultTolerant(Boolean.TRUE);
        f.setFaultTolerantReconnectTimeout(Integer.valueOf(2));
        connect(f);
        m_broker.stop();
        assertEquals(Integer.valueOf(1), m_states.poll(20, TimeUnit.SECONDS), "not reconnecting");
        JMSException e = m_exceptions.poll(20, TimeUnit.SECONDS);
        assertNotNull(e, "no drop after the reconnect timeout");
        assertEquals("-5", e.getErrorCode());
        assertEquals(Integer.valueOf(2), m_states.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void pingIntervalKeepsAnIdleConnection() throws Exception
    {
        m_broker = StandinBroker.start(new String[] { "port=0" });
        ConnectionFactory f = new ConnectionFactory("tcp://127.0.0.1:" + m_broker.getPort(), null, null);
        f.setPingInterval(1);
        Session s = connect(f).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Thread.sleep(3500); // three pings, each answered within its interval, else the client drops the link
        assertNull(m_exceptions.poll());
        assertNull(m_states.poll());
        Topic topic = s.createTopic("m12.ping");
        MessageConsumer sub = s.createConsumer(topic);
        s.createProducer(topic).send(s.createTextMessage("still there"));
        assertEquals("still there", ((TextMessage) sub.receive(10000)).getText());
    }
}
