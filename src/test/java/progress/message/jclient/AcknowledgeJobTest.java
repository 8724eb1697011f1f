/*
 * Checks the JMS acknowledge modes against the broker that the Standin extension provides. Each
 * test connects through m_standin, sends to a queue and receives in one mode. It then uses
 * leftAfterClosing to close the connection and list what a second connection still receives, which
 * is why that call comes last. consumerOfFour gives several tests the same four-message queue. In
 * the expected texts, a redelivered message carries " (redelivered)" after its text.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static progress.message.jclient.Standin.text;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The acknowledge modes. What a session leaves unacknowledged when its connection closes, a
 * second connection receives. Acknowledge and forward.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class AcknowledgeJobTest
{
    /** The single-message acknowledge mode of jimpl.Session (acknowledge() takes that message only). */
    private static final int SINGLE_MESSAGE_ACKNOWLEDGE = 1004;

    /**
     * Registered on the instance field, so each test method gets its own Standin.
     */
    @RegisterExtension
    final Standin m_standin = new Standin();

    /** Fills the queue with m0..m3 and makes the session its consumer. */
    private MessageConsumer consumerOfFour(Session s, String name) throws Exception
    {
        // All four messages are sent before the consumer exists, so the queue holds them all when
        // receiving starts.
        Queue queue = s.createQueue(name);
        MessageProducer p = s.createProducer(queue);
        for (int i = 0; i < 4; i++)
            p.send(s.createTextMessage("m" + i));
        return s.createConsumer(queue);
    }

    /** Closes c, then lists what a second connection receives from the queue. */
    private List leftAfterClosing(javax.jms.Connection c, String name) throws Exception
    {
        // Closing ends the session, so whatever it left unacknowledged stays for the second
        // connection.
        c.close();
        return m_standin.leftOn(name);
    }

    @Test
    void clientAcknowledgeAndRecover() throws Exception
    {
        javax.jms.Connection c = m_standin.connect();
        Session s = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        MessageConsumer r = consumerOfFour(s, "ack.client");
        // m0 is received but not acknowledged on its own.
        r.receive(5000);
        Message m1 = r.receive(5000);
        m1.acknowledge(); // m0 and m1
        assertEquals("m2", text(r.receive(5000)));
        assertEquals("m3", text(r.receive(5000)));
        // recover delivers the received but unacknowledged m2 and m3 again.
        s.recover();
        assertEquals("m2 (redelivered)", text(r.receive(5000)));
        assertEquals("m3 (redelivered)", text(r.receive(5000)));
        // A short wait: nothing else is pending after the redeliveries.
        assertNull(r.receive(300));
        // The redelivered copies were never acknowledged either, so they remain after the close.
        assertEquals(List.of("m2 (redelivered)", "m3 (redelivered)"), leftAfterClosing(c, "ack.client"));
    }

    @Test
    void singleMessageAcknowledgeTakesThatMessageOnly() throws Exception
    {
        javax.jms.Connection c = m_standin.connect();
        Session s = c.createSession(false, SINGLE_MESSAGE_ACKNOWLEDGE);
        MessageConsumer r = consumerOfFour(s, "ack.single");
        r.receive(5000);
        // Only m1 is acknowledged, and unlike CLIENT_ACKNOWLEDGE it does not take m0 with it, so
        // m0, m2 and m3 remain.
        r.receive(5000).acknowledge();
        r.receive(5000);
        r.receive(5000);
        assertEquals(List.of("m0 (redelivered)", "m2 (redelivered)", "m3 (redelivered)"),
                     leftAfterClosing(c, "ack.single"));
    }

    @Test
    void acknowledgeAndForwardMovesTheMessageToAnotherQueue() throws Exception
    {
        javax.jms.Connection c = m_standin.connect();
        Session s = c.createSession(false, SINGLE_MESSAGE_ACKNOWLEDGE);
        Queue from = s.createQueue("forward.from");
        // The received message is cast to the jimpl Message to reach acknowledgeAndForward, which
        // sends it to forward.to with the given delivery mode and priority 7.
        s.createProducer(from).send(s.createTextMessage("order"));
        ((progress.message.jimpl.Message) s.createConsumer(from).receive(5000))
            .acknowledgeAndForward(s.createQueue("forward.to"), DeliveryMode.NON_PERSISTENT, 7, 60000);
        Message forwarded = s.createConsumer(s.createQueue("forward.to")).receive(5000);
        assertEquals("order", text(forwarded));
        assertEquals(7, forwarded.getJMSPriority());
        assertEquals(DeliveryMode.NON_PERSISTENT, forwarded.getJMSDeliveryMode());
        // Nothing is left on the source queue, so forwarding also acknowledged the original.
        assertEquals(List.of(), leftAfterClosing(c, "forward.from"));
    }

    /**
     * A listener set on a started connection while its consumer's message waits gets that message
     * once. The delivery thread that setMessageListener starts seldom wins the race with it: many
     * consumers, their listeners set from several threads.
     */
    @Test
    void listenerSetWhileAMessageWaitsGetsIt() throws Exception
    {
        javax.jms.Connection c = m_standin.connect();
        Session ps = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer p = ps.createProducer(null);
        List<MessageConsumer> consumers = new ArrayList<>();
        // One queue and one message per index, each consumer in its own CLIENT_ACKNOWLEDGE
        // session.
        for (int i = 0; i < 100; i++) {
            Queue q = ps.createQueue("ack.listener" + i);
            p.send(q, ps.createTextMessage("m" + i));
            consumers.add(c.createSession(false, Session.CLIENT_ACKNOWLEDGE).createConsumer(q));
        }
        // Without this pause the messages may not have reached their consumers yet, and the race
        // this test needs would not occur.
        Thread.sleep(300); // the messages reach their consumers
        LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<>();
        // Four threads set the listeners at the same time.
        ExecutorService setters = Executors.newFixedThreadPool(4);
        List<Future<?>> set = new ArrayList<>();
        for (MessageConsumer r : consumers)
            set.add(setters.submit(() -> { r.setMessageListener(got::add); return null; }));
        // get waits for every setMessageListener call and rethrows any failure from it.
        for (Future<?> f : set)
            f.get();
        setters.shutdown();
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            // poll returns null after 5 s, so a lost message fails the first check; texts.add
            // returns false for a duplicate, which fails the second.
            String t = text(got.poll(5, TimeUnit.SECONDS));
            assertTrue(t != null && texts.add(t), "a message reached no listener, or one twice");
        }
    }

    /** A listener of an AUTO_ACKNOWLEDGE session that calls recover() twice gets its message again, once. */
    @Test
    void recoverTwiceInAListenerRedeliversOnce() throws Exception
    {
        javax.jms.Connection c = m_standin.connect();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = s.createQueue("ack.recover");
        s.createProducer(queue).send(s.createTextMessage("m0"));
        LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<>();
        s.createConsumer(queue).setMessageListener(m -> {
            try {
                got.add(text(m));
                // Only the first delivery calls recover, so the redelivered copy is taken normally
                // and nothing more follows.
                if (!m.getJMSRedelivered()) {
                    s.recover();
                    s.recover();
                }
            } catch (Exception e) {
                // Exceptions go into the queue, so a failing recover shows up as a wrong value
                // from poll.
                got.add(e);
            }
        });
        assertEquals("m0", got.poll(5, TimeUnit.SECONDS));
        assertEquals("m0 (redelivered)", got.poll(5, TimeUnit.SECONDS));
        assertNull(got.poll(300, TimeUnit.MILLISECONDS));
    }

    /** AUTO acknowledges each receive at once; DUPS_OK gathers the acks and sends them in batches. */
    @ParameterizedTest
    @ValueSource(ints = { Session.AUTO_ACKNOWLEDGE, Session.DUPS_OK_ACKNOWLEDGE })
    void receivedIsAcknowledged(int mode) throws Exception
    {
        javax.jms.Connection c = m_standin.connect();
        Session s = c.createSession(false, mode);
        MessageConsumer r = consumerOfFour(s, "ack.auto" + mode);
        for (int i = 0; i < 4; i++)
            assertEquals("m" + i, text(r.receive(5000)));
        // In either mode, all four receives count as acknowledged by the time the connection
        // closes.
        assertEquals(List.of(), leftAfterClosing(c, "ack.auto" + mode));
    }
}
