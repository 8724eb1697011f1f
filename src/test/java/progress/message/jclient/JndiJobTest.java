/*
 * Checks that connection factories and destinations survive a round trip through their JNDI
 * references: each object hands its Reference to AdministeredObjectFactory, which builds a new
 * object from it. One test sets the same values on six factory kinds and compares each getter of
 * every rebuilt copy, then connects through a rebuilt factory and sends over a rebuilt topic to
 * show the copies work against the Standin broker.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.TimeUnit;

import javax.jms.Session;
import javax.naming.Referenceable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import progress.message.jclient.xa.XAConnectionFactory;
import progress.message.jclient.xa.XAQueueConnectionFactory;
import progress.message.jclient.xa.XATopicConnectionFactory;

/** Connection factories and destinations through their JNDI references. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class JndiJobTest
{
    /**
     * A fresh Standin per test instance; JUnit calls its afterEach to close what the test opened.
     */
    @RegisterExtension
    final Standin m_standin = new Standin();

    /**
     * Only the Reference reaches getObjectInstance, with null name, context and environment, so
     * the copy is built from what the reference carries and nothing else.
     */
    private static Object rebuilt(Referenceable r) throws Exception
    {
        return new AdministeredObjectFactory().getObjectInstance(r.getReference(), null, null, null);
    }

    @Test
    void factoriesComeBackOfTheirKindWithTheirSettingsAndConnect() throws Exception
    {
        String url = m_standin.url();
        // Every kind gets the same URL, a null second argument, user "u" and password "p"; the XA
        // kinds go through the same checks as the plain ones.
        ConnectionFactory[] factories = { new ConnectionFactory(url, null, "u", "p"),
            new TopicConnectionFactory(url, null, "u", "p"), new QueueConnectionFactory(url, null, "u", "p"),
            new XAConnectionFactory(url, null, "u", "p"), new XATopicConnectionFactory(url, null, "u", "p"),
            new XAQueueConnectionFactory(url, null, "u", "p") };
        for (int i = 0; i < factories.length; i++) {
            ConnectionFactory f = factories[i];
            // The index makes each factory's client ID differ, e.g. "jndi-3" for the
            // XAConnectionFactory.
            f.setClientID("jndi-" + i);
            f.setFaultTolerant(Boolean.TRUE);
            f.setPingInterval(30);
            f.setMaxSendBufferSize(Integer.valueOf(70000));
            f.setMinRcvBufferSize(Integer.valueOf(4096));
            f.setInitialRcvBufferSize(Integer.valueOf(16384));

            ConnectionFactory g = (ConnectionFactory) rebuilt(f);
            // Class equality, not assignability: a rebuilt XATopicConnectionFactory must not come
            // back as a plain TopicConnectionFactory.
            assertEquals(f.getClass(), g.getClass());
            assertEquals(url, g.getBrokerURL());
            assertEquals("u", g.getDefaultUser());
            assertEquals("p", g.getDefaultPassword());
            assertEquals("jndi-" + i, g.getClientID());
            assertEquals(Boolean.TRUE, g.getFaultTolerant());
            assertEquals(30, g.getPingInterval());
            assertEquals(Integer.valueOf(70000), g.getMaxSendBufferSize());
            assertEquals(Integer.valueOf(4096), g.getMinRcvBufferSize());
            assertEquals(Integer.valueOf(16384), g.getInitialRcvBufferSize());
        }

        ConnectionFactory g = (ConnectionFactory) rebuilt(new TopicConnectionFactory(url, null, null));
        // started registers the connection for closing after the test and starts it, so the
        // consumer below can receive.
        Session s = m_standin.started(g.createConnection()).createSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic t = (javax.jms.Topic) rebuilt(new Topic("jndi.t"));
        javax.jms.MessageConsumer r = s.createConsumer(t);
        s.createProducer(t).send(s.createTextMessage("via jndi"));
        // The consumer was created before the send, so as a topic subscriber it sees the message.
        assertNotNull(r.receive(10000));
    }

    @Test
    void destinationsComeBackOfTheirKindAndName() throws Exception
    {
        Topic t = new Topic("jndi.prices.eu");
        Queue q = new Queue("node1::jndi.orders");
        Object t2 = rebuilt(t);
        Object q2 = rebuilt(q);
        assertEquals(Topic.class, t2.getClass());
        assertEquals(Queue.class, q2.getClass());
        // Destination equality ties the rebuilt names to the originals, including a queue name
        // with a "::" part.
        assertEquals(t, t2);
        assertEquals(q, q2);
    }
}
