/*
 * Checks point-to-point delivery on the Standin broker: messages of one queue spread over two
 * receivers with each delivered once, a browser lists a queue's messages in order without removing
 * them, and a broker started with queueMaxSize=2 holds a sender until a receiver drains the queue.
 * The connect helper hands broker settings to Standin.broker, which applies them only when it
 * starts the broker, so the first connect of a test decides them.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static progress.message.jclient.Standin.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/** A queue's messages each reach one receiver; the browser takes nothing; PTP flow control. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class QueueJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    /**
     * Settings matter only on a test's first call; later calls get the broker already started.
     */
    private javax.jms.Connection connect(String... settings) throws Exception
    {
        m_standin.broker(settings);
        return m_standin.connect();
    }

    @Test
    void eachMessageReachesOneReceiver() throws Exception
    {
        javax.jms.Connection c1 = connect();
        javax.jms.Connection c2 = connect();
        Session s1 = c1.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session s2 = c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = s1.createQueue("work");
        LinkedBlockingQueue got = new LinkedBlockingQueue();
        List first = Collections.synchronizedList(new ArrayList());
        List second = Collections.synchronizedList(new ArrayList());
        // Each listener records to its own list and to the shared queue, so the test can wait for
        // all ten arrivals and also see how they split.
        s1.createConsumer(queue).setMessageListener(m -> { first.add(m); got.add(m); });
        s2.createConsumer(queue).setMessageListener(m -> { second.add(m); got.add(m); });

        Session ps = c1.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer sender = ps.createProducer(queue);
        for (int i = 0; i < 10; i++)
            sender.send(ps.createTextMessage("job " + i));

        Set texts = new HashSet();
        for (int i = 0; i < 10; i++)
            assertTrue(texts.add(((TextMessage) got.poll(10, TimeUnit.SECONDS)).getText()), "delivered twice or not at all");
        assertNull(got.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(10, first.size() + second.size());
        // With two receivers on separate connections, each must get at least one of the ten.
        assertFalse(first.isEmpty() || second.isEmpty(), "one receiver got everything");
    }

    @Test
    void browserListsWithoutTaking() throws Exception
    {
        javax.jms.Connection c = connect();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = s.createQueue("browse");
        MessageProducer sender = s.createProducer(queue);
        for (int i = 0; i < 3; i++)
            sender.send(s.createTextMessage("item " + i));

        // The browser is made after the sends, so it sees all three, in send order.
        QueueBrowser browser = s.createBrowser(queue);
        List seen = new ArrayList();
        for (Enumeration e = browser.getEnumeration(); e.hasMoreElements(); )
            seen.add(text((Message) e.nextElement()));
        browser.close();
        assertEquals(List.of("item 0", "item 1", "item 2"), seen);

        // The receiver still gets the same three in order, showing browsing removed none.
        MessageConsumer receiver = s.createConsumer(queue);
        for (int i = 0; i < 3; i++)
            assertEquals("item " + i, text(receiver.receive(10000)));
    }

    @Test
    void fullQueueHoldsTheSenderUntilDrained() throws Exception
    {
        // queueMaxSize=2 takes effect because this first connect starts the broker.
        javax.jms.Connection c = connect("queueMaxSize=2");
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = s.createQueue("window");
        List errors = Collections.synchronizedList(new ArrayList());
        // Sending runs on its own thread because its sends are expected to block while no one
        // receives; exceptions are collected for the main thread to report.
        Thread sending = new Thread(() -> {
            try {
                Session ss = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer p = ss.createProducer(queue);
                for (int i = 0; i < 5; i++)
                    p.send(ss.createTextMessage("part " + i));
            } catch (Exception e) {
                errors.add(e);
            }
        });
        sending.start();
        // The thread still being alive after 1.5 seconds shows a send was held.
        sending.join(1500);
        assertTrue(sending.isAlive(), "the sender was not held while the queue was full");

        // Receiving drains the queue and releases the held sends; all five must arrive in order.
        MessageConsumer receiver = s.createConsumer(queue);
        for (int i = 0; i < 5; i++)
            assertEquals("part " + i, text(receiver.receive(10000)));
        sending.join(10000);
        assertFalse(sending.isAlive());
        // An exception in the sending thread fails the test here, since it cannot fail it from
        // that thread.
        assertEquals(List.of(), errors);
    }
}
