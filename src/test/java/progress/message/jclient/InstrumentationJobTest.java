package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The instrumentation setting reaches the broker as the connection's LG admin message, when
 * it changes, and again after a fault tolerant connection reconnects.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class InstrumentationJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    private void awaitSettings(String... expected) throws Exception
    {
        List<String> want = Arrays.asList(expected);
        // Polls at most 100 times at 100 ms, about 10 s; the final assert then reports the actual
        // list if it still differs.
        for (int i = 0; i < 100 && !want.equals(m_standin.broker().getLGSettings()); i++)
            Thread.sleep(100);
        assertEquals(want, m_standin.broker().getLGSettings());
    }

    @Test
    void settingIsPublishedOnConnectOnChangeAndAfterAReconnect() throws Exception
    {
        ConnectionFactory f = m_standin.factory();
        f.setEnableActionalInstrumentation(true);
        f.setLGDownStreamNodeType(3);
        f.setFaultTolerant(Boolean.TRUE);
        f.setFaultTolerantReconnectTimeout(Integer.valueOf(30));
        progress.message.jimpl.Connection c = (progress.message.jimpl.Connection) m_standin.closeAfter(f.createConnection());
        LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        // The listener receives state codes; the test expects 1 once reconnecting starts and 0
        // once reconnected.
        c.setConnectionStateChangeListener(states::add);
        awaitSettings("true 3");

        c.setEnableActionalInstrumentation(true, true); // the default node type is sent as 1
        awaitSettings("true 3", "true 1");
        c.setEnableActionalInstrumentation(true, true); // unchanged: not sent again
        // As the expected list shows, a second argument of false is published with node type -1,
        // whatever the first argument is.
        c.setEnableActionalInstrumentation(false, false);
        c.setEnableActionalInstrumentation(true, false);
        awaitSettings("true 3", "true 1", "false -1", "true -1");

        // Stopping the broker must move the connection to state 1 within 20 s; the restart must
        // bring state 0 within 30 s, matching the 30 s reconnect timeout.
        m_standin.broker().stop();
        assertEquals(Integer.valueOf(1), states.poll(20, TimeUnit.SECONDS), "not reconnecting");
        m_standin.broker().restart();
        assertEquals(Integer.valueOf(0), states.poll(30, TimeUnit.SECONDS), "not reconnected");
        // The reconnect sends the current setting, "true -1", a second time.
        awaitSettings("true 3", "true 1", "false -1", "true -1", "true -1");
    }

    @Test
    void nothingIsPublishedWhileInstrumentationIsOff() throws Exception
    {
        javax.jms.Connection c = m_standin.closeAfter(m_standin.factory().createConnection());
        c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE).close(); // a round trip after connect
        ((progress.message.jimpl.Connection) c).setEnableActionalInstrumentation(false, false);
        c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE).close();
        // An empty list shows that neither the connect nor the switch to off sent any LG message.
        assertEquals(Arrays.asList(), m_standin.broker().getLGSettings());
    }
}
