package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * A consumer with a message selector gets only what it selects, on a topic and on a queue,
 * with the selector applied by the client (selectorAtBroker off) and by the stand-in (on); what a
 * queue receiver does not select stays in the queue; a selector that does not parse is refused.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class SelectorJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    private Session session(boolean selectorAtBroker) throws Exception
    {
        ConnectionFactory f = m_standin.factory();
        f.setSelectorAtBroker(Boolean.valueOf(selectorAtBroker));
        return m_standin.started(f.createConnection()).createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /** Sends n = 1..6: JMSType "odd"/"even", priority 9 for n = 4, non-persistent for n = 5. */
    private static void sendSix(Session s, javax.jms.Destination d) throws Exception
    {
        MessageProducer p = s.createProducer(d);
        for (int n = 1; n <= 6; n++) {
            TextMessage m = s.createTextMessage("m" + n);
            m.setIntProperty("n", n);
            m.setStringProperty("color", n % 3 == 0 ? "red" : "blue");
            m.setJMSType(n % 2 == 0 ? "even" : "odd");
            p.send(m, n == 5 ? DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT, n == 4 ? 9 : 4, 0);
        }
    }

    /**
     * The consumer receives the expected texts (in any order: a higher priority may overtake) and
     * nothing more.
     */
    private static void assertReceives(String expected, MessageConsumer c, boolean atBroker) throws Exception
    {
        List texts = new ArrayList();
        int n = expected.split(" ").length;
        for (Message m; texts.size() <= n && (m = c.receive(texts.size() < n ? 10000 : 200)) != null; )
            texts.add(((TextMessage) m).getText());
        Collections.sort(texts);
        assertEquals(expected, String.join(" ", texts), "selector at broker " + atBroker);
    }

    @Test
    void consumersGetOnlyWhatTheySelect() throws Exception
    {
        for (boolean atBroker : new boolean[] { false, true }) {
            Session s = session(atBroker);
            javax.jms.Topic topic = s.createTopic("selector.topic." + atBroker);
            MessageConsumer even = s.createConsumer(topic, "JMSType = 'even' AND n BETWEEN 2 AND 5");
            MessageConsumer other = session(atBroker).createConsumer(topic,
                "color = 'red' OR JMSPriority > 6 OR JMSDeliveryMode = 'NON_PERSISTENT' OR missing = 1");
            MessageConsumer all = session(atBroker).createConsumer(topic);
            sendSix(s, topic);
            assertReceives("m2 m4", even, atBroker);
            assertReceives("m3 m4 m5 m6", other, atBroker);
            assertReceives("m1 m2 m3 m4 m5 m6", all, atBroker);

            javax.jms.Queue queue = s.createQueue("selector.queue." + atBroker);
            sendSix(s, queue);
            MessageConsumer red = s.createConsumer(queue, "color IN ('red') AND n <> 3 OR n = 1");
            assertReceives("m1 m6", red, atBroker);
            red.close();
            // what the selective receiver did not select is still in the queue
            assertReceives("m2 m3 m4 m5", session(atBroker).createConsumer(queue), atBroker);

            assertThrows(InvalidSelectorException.class, () -> s.createConsumer(topic, "n >"));
            assertThrows(InvalidSelectorException.class, () -> s.createConsumer(queue, "color = 'red"));
            assertThrows(InvalidSelectorException.class, () -> s.createBrowser(queue, "n ="));
        }
    }
}
