/*
 * Runs connection consumers against a pool of two ServerSession objects built in pool(). Each
 * server session owns a Session whose listener records the message text in m_received and the
 * thread name in m_threads. When the connection consumer takes a server session and calls start,
 * run executes on a named thread, and the server session goes back on the free queue afterwards.
 * awaitIdle waits until both are back before a consumer is closed. The queue test checks that all
 * six messages arrive and that both threads ran, and that a message sent after close stays on the
 * queue. The durable test checks that a message published while the consumer was closed is
 * delivered after re-creation.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * A connection consumer hands its destination's messages to the server sessions of the
 * application's pool, which run them on their session's listener; closed, it hands out no more.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ConnectionConsumerJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    /**
     * Filled from the listener threads and polled by the test thread with timeouts, so the test
     * can wait for arrivals.
     */
    private final LinkedBlockingQueue<String> m_received = new LinkedBlockingQueue<>();
    /**
     * A plain HashSet that several server-session threads add to, so each addition is made while
     * holding its lock.
     */
    private final Set<String> m_threads = new HashSet<>();
    /**
     * Replaced by each pool() call, so awaitIdle watches the pool built most recently.
     */
    private LinkedBlockingQueue<ServerSession> m_free;

    /** A pool of two server sessions; each runs its session on a thread of its own, then is free again. */
    private ServerSessionPool pool(javax.jms.Connection c) throws JMSException
    {
        // Holds the server sessions that are not running; the pool's getServerSession takes from
        // it and blocks while both are busy.
        final LinkedBlockingQueue<ServerSession> free = m_free = new LinkedBlockingQueue<>();
        for (int i = 0; i < 2; i++) {
            final Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Under the JMS server session model, the connection consumer loads messages into this
            // session, and run delivers them to this listener.
            s.setMessageListener(m -> {
                try {
                    synchronized (m_threads) {
                        m_threads.add(Thread.currentThread().getName());
                    }
                    m_received.add(((TextMessage) m).getText());
                } catch (JMSException e) {
                    // A failure is recorded as text in place of a message, so the test sees it
                    // among the received values.
                    m_received.add(e.toString());
                }
            });
            final String name = "server-session-" + i;
            free.add(new ServerSession() {
                public Session getSession() { return s; }
                public void start()
                {
                    final ServerSession ss = this;
                    // The server session returns to the free queue only after run returns, so it
                    // is never handed out while busy; the thread name is what m_threads records.
                    new Thread(() -> { s.run(); free.add(ss); }, name).start();
                }
            });
        }
        // ServerSessionPool has one method, given here as a lambda; an interrupt while waiting
        // becomes a JMSException, the only checked exception getServerSession may throw.
        return () -> {
            try {
                return free.take();
            } catch (InterruptedException e) {
                throw new JMSException(e.toString());
            }
        };
    }

    private void awaitIdle() throws InterruptedException
    {
        // Polls at most 100 times at 50 ms, about 5 s, for both server sessions to be back.
        for (int i = 0; i < 100 && m_free.size() < 2; i++)
            Thread.sleep(50);
        assertEquals(2, m_free.size());
    }

    private javax.jms.Connection connect() throws Exception
    {
        ConnectionFactory f = m_standin.factory();
        f.setClientID("consumer-client");
        return m_standin.closeAfter(f.createConnection());
    }

    @Test
    void queueMessagesRunOnTheServerSessionsUntilTheConsumerCloses() throws Exception
    {
        javax.jms.Connection c = connect();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Queue q = s.createQueue("consumer.q");
        // A null selector takes every message; at most one message is given to a server session at
        // a time.
        ConnectionConsumer cc = c.createConnectionConsumer(q, null, pool(c), 1);
        // The connection starts after the consumer exists, so delivery begins with the consumer in
        // place.
        c.start();
        MessageProducer p = s.createProducer(q);
        Set<String> sent = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            p.send(s.createTextMessage("q" + i));
            sent.add("q" + i);
        }
        Set<String> got = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            // Two sessions run concurrently, so arrival order is not fixed; sent and received
            // texts are compared as sets.
            String t = m_received.poll(10, TimeUnit.SECONDS);
            assertNotNull(t, "only " + got + " arrived");
            got.add(t);
        }
        assertEquals(sent, got);
        assertTrue(m_threads.contains("server-session-0") && m_threads.contains("server-session-1"), m_threads.toString());

        awaitIdle(); // each listener returned: its message is acknowledged
        cc.close();
        p.send(s.createTextMessage("after close"));
        // Nothing arriving within 1.5 s shows that the closed consumer hands out no more messages.
        assertNull(m_received.poll(1500, TimeUnit.MILLISECONDS));
        // the message stays the queue's: a receiver takes it
        javax.jms.Message left = s.createConsumer(q).receive(5000);
        assertEquals("after close", ((TextMessage) left).getText());
    }

    @Test
    void durableConnectionConsumerGetsWhatWasPublishedWhileItWasAway() throws Exception
    {
        javax.jms.Connection c = connect();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic t = s.createTopic("consumer.t");
        ConnectionConsumer cc = c.createDurableConnectionConsumer(t, "consumer-sub", null, pool(c), 1);
        c.start();
        MessageProducer p = s.createProducer(t);
        p.send(s.createTextMessage("first"));
        assertEquals("first", m_received.poll(10, TimeUnit.SECONDS));

        awaitIdle();
        cc.close();
        p.send(s.createTextMessage("kept"));
        // The closed durable consumer delivers nothing, but its subscription keeps "kept" for the
        // next consumer under the same name.
        assertNull(m_received.poll(1000, TimeUnit.MILLISECONDS));
        // A new pool replaces m_free; the same client ID and subscription name reattach to the
        // kept message.
        cc = c.createDurableConnectionConsumer(t, "consumer-sub", null, pool(c), 1);
        assertEquals("kept", m_received.poll(10, TimeUnit.SECONDS));
        cc.close();
        // Unsubscribing removes the durable subscription once its consumer is closed.
        s.unsubscribe("consumer-sub");
    }
}
