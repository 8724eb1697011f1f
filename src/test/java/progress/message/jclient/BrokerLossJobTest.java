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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/** M12: the stand-in stops under a connected client; with fault tolerance the client reconnects. */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class BrokerLossJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    private final LinkedBlockingQueue<JMSException> m_exceptions = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Integer> m_states = new LinkedBlockingQueue<>();

    private javax.jms.Connection connect(ConnectionFactory f) throws Exception
    {
        javax.jms.Connection c = f.createConnection();
        c.setExceptionListener(m_exceptions::add);
        ((progress.message.jimpl.Connection) c).setConnectionStateChangeListener(m_states::add);
        return m_standin.started(c);
    }

    @Test
    void brokerStopReachesTheExceptionListenerAndTheStateListener() throws Exception
    {
        connect(m_standin.factory());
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
        ConnectionFactory f = m_standin.factory();
        f.setFaultTolerant(Boolean.TRUE);
        f.setFaultTolerantReconnectTimeout(Integer.valueOf(30));
        Session s = connect(f).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = s.createTopic("m12.topic");
        MessageConsumer sub = s.createConsumer(topic);
        javax.jms.MessageProducer pub = s.createProducer(topic);
        pub.send(s.createTextMessage("before"));
        assertEquals("before", ((TextMessage) sub.receive(10000)).getText());

        m_standin.broker().stop();
        assertEquals(Integer.valueOf(1), m_states.poll(20, TimeUnit.SECONDS), "not reconnecting");
        m_standin.broker().restart();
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
        ConnectionFactory f = m_standin.factory();
        f.setFaultTolerant(Boolean.TRUE);
        f.setFaultTolerantReconnectTimeout(Integer.valueOf(2));
        connect(f);
        m_standin.broker().stop();
        assertEquals(Integer.valueOf(1), m_states.poll(20, TimeUnit.SECONDS), "not reconnecting");
        JMSException e = m_exceptions.poll(20, TimeUnit.SECONDS);
        assertNotNull(e, "no drop after the reconnect timeout");
        assertEquals("-5", e.getErrorCode());
        assertEquals(Integer.valueOf(2), m_states.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void pingIntervalKeepsAnIdleConnection() throws Exception
    {
        ConnectionFactory f = m_standin.factory();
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
