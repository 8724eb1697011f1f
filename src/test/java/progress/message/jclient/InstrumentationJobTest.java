package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.broker.StandinBroker;

/**
 * M16: the instrumentation setting reaches the broker as the connection's LG admin message, when
 * it changes, and again after a fault tolerant connection reconnects.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class InstrumentationJobTest
{
    private StandinBroker m_broker;
    private javax.jms.Connection m_connection;

    @AfterEach
    void stop() throws Exception
    {
        if (m_connection != null)
            m_connection.close();
        if (m_broker != null)
            m_broker.close();
    }

    private void awaitSettings(String... expected) throws InterruptedException
    {
        List<String> want = Arrays.asList(expected);
        for (int i = 0; i < 100 && !want.equals(m_broker.getLGSettings()); i++)
            Thread.sleep(100);
        assertEquals(want, m_broker.getLGSettings());
    }

    @Test
    void settingIsPublishedOnConnectOnChangeAndAfterAReconnect() throws Exception
    {
        m_broker = StandinBroker.start(new String[] { "port=0" });
        ConnectionFactory f = new ConnectionFactory("tcp://127.0.0.1:" + m_broker.getPort(), null, null);
        f.setEnableActionalInstrumentation(true);
        f.setLGDownStreamNodeType(3);
        f.setFaultTolerant(Boolean.TRUE);
        f.setFaultTolerantReconnectTimeout(Integer.valueOf(30));
        m_connection = f.createConnection();
        LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        ((progress.message.jimpl.Connection) m_connection).setConnectionStateChangeListener(states::add);
        awaitSettings("true 3");

        progress.message.jimpl.Connection c = (progress.message.jimpl.Connection) m_connection;
        c.setEnableActionalInstrumentation(true, true); // the default node type is sent as 1
        awaitSettings("true 3", "true 1");
        c.setEnableActionalInstrumentation(true, true); // unchanged: not sent again
        c.setEnableActionalInstrumentation(false, false);
        c.setEnableActionalInstrumentation(true, false);
        awaitSettings("true 3", "true 1", "false -1", "true -1");

        m_broker.stop();
        assertEquals(Integer.valueOf(1), states.poll(20, TimeUnit.SECONDS), "not reconnecting");
        m_broker.restart();
        assertEquals(Integer.valueOf(0), states.poll(30, TimeUnit.SECONDS), "not reconnected");
        awaitSettings("true 3", "true 1", "false -1", "true -1", "true -1");
    }

    @Test
    void nothingIsPublishedWhileInstrumentationIsOff() throws Exception
    {
        m_broker = StandinBroker.start(new String[] { "port=0" });
        m_connection = new ConnectionFactory("tcp://127.0.0.1:" + m_broker.getPort(), null, null).createConnection();
        m_connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE).close(); // a round trip after connect
        ((progress.message.jimpl.Connection) m_connection).setEnableActionalInstrumentation(false, false);
        m_connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE).close();
        assertEquals(Arrays.asList(), m_broker.getLGSettings());
    }
}
