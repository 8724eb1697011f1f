package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static progress.message.jclient.Standin.text;

import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Durable subscriptions keep messages while their subscriber is away; unsubscribe ends them. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class DurableSubscriptionJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    /**
     * Kept as a field so the parameterized test can change selectorAtBroker before connect creates
     * the subscriber's connection.
     */
    private ConnectionFactory m_factory;
    private MessageProducer m_publisher;
    private Session m_publisherSession;

    @BeforeEach
    void start() throws Exception
    {
        m_factory = m_standin.factory();
        m_publisherSession = connect(null).createSession(false, Session.AUTO_ACKNOWLEDGE);
        m_publisher = m_publisherSession.createProducer(m_publisherSession.createTopic("durable.news"));
        m_publisher.setDeliveryMode(DeliveryMode.PERSISTENT); // at the broker when send returns
    }

    private javax.jms.Connection connect(String clientId) throws JMSException
    {
        javax.jms.Connection c = m_standin.closeAfter(m_factory.createConnection());
        // The client ID is set before start; a null ID leaves the connection without one, as for
        // the publisher.
        if (clientId != null)
            c.setClientID(clientId);
        c.start();
        return c;
    }

    private void publish(String text, String color) throws JMSException
    {
        TextMessage m = m_publisherSession.createTextMessage(text);
        m.setStringProperty("color", color);
        m_publisher.send(m);
    }

    @Test
    void keptWhileAwayUntilUnsubscribed() throws Exception
    {
        javax.jms.Connection c = connect("durable-client");
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = s.createTopic("durable.news");
        TopicSubscriber sub = s.createDurableSubscriber(topic, "news");
        publish("while there", "red");
        assertEquals("while there", text(sub.receive(10000)));
        sub.close();
        c.close();

        publish("away 1", "red");
        publish("away 2", "red");
        s = connect("durable-client").createSession(false, Session.AUTO_ACKNOWLEDGE);
        sub = s.createDurableSubscriber(topic, "news");
        assertEquals("away 1", text(sub.receive(10000))); // not "while there" again: it was acknowledged
        assertEquals("away 2", text(sub.receive(10000)));
        // Only the two messages kept while away arrive; waiting 300 ms confirms nothing else is
        // pending.
        assertNull(sub.receive(300));
        sub.close();

        // Unsubscribe comes after sub.close, since the subscription must have no active
        // subscriber; "after unsubscribe" then has no durable subscription to keep it.
        s.unsubscribe("news");
        publish("after unsubscribe", "red");
        // The same name now creates a new subscription, which receives only what is published
        // after it exists.
        sub = s.createDurableSubscriber(topic, "news");
        publish("after resubscribe", "red");
        assertEquals("after resubscribe", text(sub.receive(10000)));
        assertNull(sub.receive(300));
    }

    /** The selector is applied by the client, or with selectorAtBroker by the stand-in (to what it keeps too). */
    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void selectorAndNoLocalHoldWhileAway(boolean selectorAtBroker) throws Exception
    {
        // Set before connect so the new connection uses it.
        m_factory.setSelectorAtBroker(Boolean.valueOf(selectorAtBroker));
        javax.jms.Connection c = connect("durable-local");
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = s.createTopic("durable.news");
        // The selector keeps only red messages, and noLocal true drops those sent on this
        // connection, so "own red" is skipped and "red 1" comes first.
        TopicSubscriber sub = s.createDurableSubscriber(topic, "reds", "color = 'red'", true);
        MessageProducer own = s.createProducer(topic);
        own.setDeliveryMode(DeliveryMode.PERSISTENT);
        TextMessage m = s.createTextMessage("own red");
        m.setStringProperty("color", "red");
        own.send(m);
        publish("red 1", "red");
        assertEquals("red 1", text(sub.receive(10000)));
        sub.close();
        c.close();

        // While away, "blue" fails the selector and "red 2" is kept; after reconnecting, "red 2"
        // is the only message, and "own red" does not appear.
        publish("blue", "blue");
        publish("red 2", "red");
        sub = connect("durable-local").createSession(false, Session.AUTO_ACKNOWLEDGE)
            .createDurableSubscriber(topic, "reds", "color = 'red'", true);
        assertEquals("red 2", text(sub.receive(10000)));
        assertNull(sub.receive(300));
    }
}
