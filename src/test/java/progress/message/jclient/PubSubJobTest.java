/*
 * Checks topic delivery on the Standin broker: each subscriber of a topic gets each published
 * message once and in send order, whether it receives synchronously, through a listener, or by a
 * wildcard name. A second test shows a noLocal subscriber skips what its own connection publishes,
 * and a third sends once to a MultiTopic of two topics and expects each matching consumer to get
 * the message exactly once.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static progress.message.jclient.Standin.text;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/** A topic publisher's messages reach every subscriber, in order; noLocal. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class PubSubJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    @Test
    void everySubscriberGetsEveryMessageInOrder() throws Exception
    {
        javax.jms.Connection c = m_standin.connect();
        Session s1 = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session s2 = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session ps = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = s1.createTopic("prices.eu");
        // All subscribers exist before the first send, since a non-durable topic subscriber only
        // gets what is published after it is created; other listens on a topic nobody sends to.
        MessageConsumer sync = s1.createConsumer(topic);
        MessageConsumer wildcard = s2.createConsumer(s2.createTopic("prices.*"));
        LinkedBlockingQueue heard = new LinkedBlockingQueue();
        wildcard.setMessageListener(m -> heard.add(m));
        MessageConsumer other = ps.createConsumer(ps.createTopic("other"));

        MessageProducer p = ps.createProducer(topic);
        for (int i = 1; i <= 3; i++)
            p.send(ps.createTextMessage("tick " + i));

        // The same consumer is read three ways: blocking with no timeout, with a timeout, and
        // receiveNoWait polled every 20 ms for up to 10 seconds, since the third message may not
        // have arrived yet.
        assertEquals("tick 1", text(sync.receive()));
        assertEquals("tick 2", text(sync.receive(10000)));
        Message third = null;
        for (long end = System.currentTimeMillis() + 10000; third == null && System.currentTimeMillis() < end; ) {
            third = sync.receiveNoWait();
            if (third == null)
                Thread.sleep(20);
        }
        assertEquals("tick 3", text(third));
        // The listener runs on a delivery thread and puts messages in the blocking queue; polling
        // with a timeout waits for each in order.
        for (int i = 1; i <= 3; i++)
            assertEquals("tick " + i, text((Message) heard.poll(10, TimeUnit.SECONDS)));
        // 300 ms is a short grace period showing nothing went to the unrelated topic.
        assertNull(other.receive(300));
        assertNull(sync.receiveNoWait());
    }

    @Test
    void noLocalSubscriberSkipsItsOwnConnection() throws Exception
    {
        javax.jms.Connection mine = m_standin.connect();
        javax.jms.Connection theirs = m_standin.connect();
        Session ms = mine.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = ms.createTopic("news");
        // Null selector and noLocal true: messages published over the mine connection are not
        // delivered to this consumer.
        MessageConsumer noLocal = ms.createConsumer(topic, null, true);
        ms.createProducer(topic).send(ms.createTextMessage("own"));
        Session ts = theirs.createSession(false, Session.AUTO_ACKNOWLEDGE);
        ts.createProducer(topic).send(ts.createTextMessage("theirs"));
        // "own" was sent first, so getting "theirs" first and then nothing shows "own" was
        // skipped.
        assertEquals("theirs", text(noLocal.receive(10000)));
        assertNull(noLocal.receive(300));
    }

    @Test
    void multiTopicPublishReachesEachTopicsSubscribersOnce() throws Exception
    {
        javax.jms.Connection c = m_standin.connect();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer a = s.createConsumer(s.createTopic("multi.a"));
        MessageConsumer b = s.createConsumer(s.createTopic("multi.b"));
        MessageConsumer both = s.createConsumer(s.createTopic("multi.*"));
        // createMultiTopic belongs to the implementation's Session, hence the cast.
        MultiTopic mt = ((progress.message.jimpl.Session) s).createMultiTopic();
        mt.addTopic(s.createTopic("multi.a"));
        mt.addTopic(s.createTopic("multi.b"));
        // a consumer of the multi-topic beside a's and b's, and one alone in its session
        MessageConsumer multi = s.createConsumer(mt);
        MessageConsumer alone = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(mt);
        s.createProducer(mt).send(s.createTextMessage("to both"));
        assertEquals("to both", text(a.receive(10000)));
        assertEquals("to both", text(b.receive(10000)));
        assertEquals("to both", text(both.receive(10000)));
        assertEquals("to both", text(multi.receive(10000)));
        assertEquals("to both", text(alone.receive(10000)));
        // Both multi.a and multi.b match multi.*, yet the wildcard consumer must get the message
        // only once, and so must the multi-topic consumers.
        assertNull(both.receive(300));
        assertNull(multi.receiveNoWait());
        assertNull(alone.receiveNoWait());
    }
}
