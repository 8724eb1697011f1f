/*
 * Tests a transacted JMS session on connections from Standin. Each test pairs the transacted
 * session with an auto-acknowledge session on the same connection, which sends or watches outside
 * the transaction. It then checks what is delivered before and after commit, rollback or close.
 * Receives with 300 ms (or 2000 ms) show that nothing arrived, while 5000 ms waits for what must
 * arrive. Standin.leftOn reads back the texts still on a queue, which shows what was or was not
 * acknowledged.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static progress.message.jclient.Standin.text;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A transacted session's sends are delivered on commit and dropped by rollback; what it
 * receives is acknowledged by commit and redelivered, marked so, after rollback.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class TransactionJobTest
{
    /**
     * JUnit registers this field as an extension of the test instance, so each test method gets
     * its own Standin, and with it its own factory and connections.
     */
    @RegisterExtension
    final Standin m_standin = new Standin();

    /** A started connection; a batch size >= 0 is set as the factory's defaultTxnBatchSize. */
    private javax.jms.Connection connect(int txnBatchSize) throws Exception
    {
        ConnectionFactory f = m_standin.factory();
        // A negative size leaves the factory's own default; the tests pass -1 for that, and 0 or
        // 10 to set it.
        if (txnBatchSize >= 0)
            f.setDefaultTxnBatchSize(txnBatchSize);
        return m_standin.started(f.createConnection());
    }

    @Test
    void commitDeliversSendsAndAcknowledgesReceives() throws Exception
    {
        javax.jms.Connection c = connect(-1);
        // The transacted session does the work under test; the plain session below observes it
        // from outside any transaction.
        Session ts = c.createSession(true, Session.SESSION_TRANSACTED);
        Session plain = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = plain.createQueue("tx.commit");
        Topic topic = plain.createTopic("tx.commit");
        MessageConsumer qr = plain.createConsumer(queue);
        MessageConsumer ts1 = plain.createConsumer(topic);
        // The producer has no destination, so each send names its own and one transaction covers
        // both a queue and a topic.
        MessageProducer p = ts.createProducer(null);
        p.send(queue, ts.createTextMessage("q0"));
        p.send(topic, ts.createTextMessage("t0"));
        p.send(queue, ts.createTextMessage("q1"));
        // 300 ms is enough to show the uncommitted sends are held; by then the topic consumer
        // needs no wait of its own.
        assertNull(qr.receive(300), "a send was delivered before commit");
        assertNull(ts1.receiveNoWait());
        // Commit releases all three sends, and the queue keeps their order q0 then q1.
        ts.commit();
        assertEquals("q0", text(qr.receive(5000)));
        assertEquals("q1", text(qr.receive(5000)));
        assertEquals("t0", text(ts1.receive(5000)));

        // The plain consumer auto-acknowledges, so while open it could take "work" instead of the
        // transacted consumer; closing it leaves the transacted one as the queue's only consumer.
        qr.close();
        plain.createProducer(queue).send(plain.createTextMessage("work"));
        MessageConsumer tr = ts.createConsumer(queue);
        assertEquals("work", text(tr.receive(5000)));
        ts.commit();
        assertNull(tr.receive(300));
        // An empty list after commit means the broker removed "work"; unacknowledged, it would
        // still be listed.
        assertEquals(List.of(), m_standin.leftOn(queue.getQueueName()), "a committed receive was not acknowledged");
    }

    @Test
    void rollbackDropsSendsAndRedeliversReceives() throws Exception
    {
        javax.jms.Connection c = connect(-1);
        Session ts = c.createSession(true, Session.SESSION_TRANSACTED);
        Session plain = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = plain.createQueue("tx.rollback");
        Topic topic = plain.createTopic("tx.rollback");
        // The subscriber must exist before the send, so it would receive "never" if the rollback
        // let it through.
        MessageConsumer sub = plain.createConsumer(topic);
        MessageProducer send = plain.createProducer(queue);
        send.send(plain.createTextMessage("a"));
        send.send(plain.createTextMessage("b"));

        MessageConsumer tr = ts.createConsumer(queue);
        assertEquals("a", text(tr.receive(5000)));
        assertEquals("b", text(tr.receive(5000)));
        ts.createProducer(topic).send(ts.createTextMessage("never"));
        // Rollback discards the topic send and returns "a" and "b" to the queue, to be delivered
        // again to the same consumer.
        ts.rollback();
        assertNull(sub.receive(300), "a rolled back send was delivered");

        // text adds " (redelivered)" to a message flagged redelivered, so these check both the
        // order and the flag.
        assertEquals("a (redelivered)", text(tr.receive(5000)));
        assertEquals("b (redelivered)", text(tr.receive(5000)));
        // Each rolled-back message comes back exactly once.
        assertNull(tr.receive(300), "redelivered twice");
        ts.commit();
        assertEquals(List.of(), m_standin.leftOn(queue.getQueueName()));
    }

    /**
     * The batch size changes how the sends travel (0: each send in the transaction; small: the
     * batch goes out before the commit, which then ends the broker transaction; batching turned
     * off with setTxnBatchSize, what is batched goes out first), not the result.
     */
    @ParameterizedTest
    @ValueSource(ints = { 0, 10 })
    void batchSizeKeepsTheResult(int txnBatchSize) throws Exception
    {
        javax.jms.Connection c = connect(txnBatchSize);
        // The cast to the implementation session gives access to getTxnBatchSize and
        // setTxnBatchSize, which javax.jms.Session lacks.
        progress.message.jimpl.Session ts =
            (progress.message.jimpl.Session) c.createSession(true, Session.SESSION_TRANSACTED);
        // A session created after the factory default was set takes that default.
        assertEquals(txnBatchSize, ts.getTxnBatchSize());
        Session plain = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // A queue per parameter keeps the two runs' messages apart.
        Queue queue = plain.createQueue("tx.batch" + txnBatchSize);
        MessageConsumer r = plain.createConsumer(queue);
        MessageProducer p = ts.createProducer(queue);
        for (int i = 0; i < 4; i++)
            p.send(ts.createTextMessage("dropped " + i));
        // Rollback must drop all four sends, whether they were still batched (size 10) or already
        // sent (size 0).
        ts.rollback();
        for (int i = 0; i < 4; i++) {
            // With size 10, "kept 0" and "kept 1" are still batched when batching is turned off
            // here, so the order check below shows they still arrive before "kept 2" and "kept 3".
            if (i == 2)
                ts.setTxnBatchSize(0);
            p.send(ts.createTextMessage("kept " + i));
        }
        // Nothing, batched or already sent, is visible before commit.
        assertNull(r.receive(300));
        ts.commit();
        for (int i = 0; i < 4; i++)
            assertEquals("kept " + i, text(r.receive(5000)));
        // No duplicate and none of the four rolled-back sends arrive.
        assertNull(r.receive(300));
    }

    /** A message rolled back as often as the maximum delivery count allows is undeliverable. */
    @Test
    void maxDeliveryCountEndsRedelivery() throws Exception
    {
        ConnectionFactory f = m_standin.factory();
        // With a limit of 2, the first delivery and one redelivery use up the count.
        f.setMaxDeliveryCount(2);
        javax.jms.Connection c = m_standin.started(f.createConnection());
        Session ts = c.createSession(true, Session.SESSION_TRANSACTED);
        Queue queue = ts.createQueue("tx.poison");
        // The message is sent outside the transaction, so it is on the queue before the transacted
        // consumer opens.
        c.createSession(false, Session.AUTO_ACKNOWLEDGE).createProducer(queue).send(ts.createTextMessage("poison"));
        MessageConsumer tr = ts.createConsumer(queue);
        assertEquals("poison", text(tr.receive(5000)));
        ts.rollback();
        assertEquals("poison (redelivered)", text(tr.receive(5000)));
        ts.rollback();
        // After the second rollback no third delivery comes; 2000 ms gives one time to show up.
        assertNull(tr.receive(2000));
        ts.commit();
        // The empty list shows the message was also taken off the queue, not left there.
        assertEquals(List.of(), m_standin.leftOn(queue.getQueueName()));
    }

    @Test
    void closingRollsBackWhatWasReceived() throws Exception
    {
        javax.jms.Connection c = connect(-1);
        Session plain = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = plain.createQueue("tx.close");
        // Both sends go through the plain session, so "x" and "y" are queued in order before the
        // transacted consumer opens.
        plain.createProducer(queue).send(plain.createTextMessage("x"));
        plain.createProducer(queue).send(plain.createTextMessage("y"));
        Session ts = c.createSession(true, Session.SESSION_TRANSACTED);
        MessageConsumer tr = ts.createConsumer(queue);
        assertEquals("x", text(tr.receive(5000)));
        assertEquals("y", text(tr.receive(5000)));
        // Close without commit rolls back both receives; no consumer is left on the queue, so
        // leftOn still sees them.
        ts.close();
        assertEquals(List.of("x (redelivered)", "y (redelivered)"), m_standin.leftOn(queue.getQueueName()), "in order, marked redelivered");
    }
}
