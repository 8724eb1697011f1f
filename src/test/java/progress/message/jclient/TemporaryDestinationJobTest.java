/*
 * Checks temporary queues and topics on the Standin broker: request/reply through QueueRequestor
 * and TopicRequestor, which wait for the answer on a temporary destination; that temporary queues
 * of one connection stay separate; that only the creating connection may consume one, while any
 * connection may send to it; and that one is unusable after delete or after its connection closes.
 * The replier helper gives a session a listener that answers each request to the request's
 * reply-to.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueRequestor;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicRequestor;
import javax.jms.TopicSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Temporary queues and topics; request/reply through them. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class TemporaryDestinationJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    /** Answers every request on its session's consumer to the request's reply-to. */
    private static void replier(final Session s, javax.jms.Destination service) throws JMSException
    {
        // The listener replies through the session it was given; a JMSException is rethrown
        // unchecked because a listener cannot throw checked exceptions.
        s.createConsumer(service).setMessageListener(m -> {
            try {
                // A producer per reply, to whatever destination the request named as reply-to,
                // closed right after.
                MessageProducer p = s.createProducer(m.getJMSReplyTo());
                p.send(s.createTextMessage("re: " + ((TextMessage) m).getText()));
                p.close();
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void requestorsGetTheAnswerOnTheirTemporaryDestination() throws Exception
    {
        // The replier gets its own session of the same connection; the requestor needs a
        // QueueSession.
        QueueConnection qc = m_standin.started(new QueueConnectionFactory(m_standin.url(), null, null).createQueueConnection());
        QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        replier(qc.createSession(false, Session.AUTO_ACKNOWLEDGE), qs.createQueue("service"));
        // request sends with JMSReplyTo set to a temporary queue and blocks until the reply
        // arrives there.
        Message answer = new QueueRequestor(qs, qs.createQueue("service")).request(qs.createTextMessage("ping q"));
        assertEquals("re: ping q", ((TextMessage) answer).getText());

        TopicConnection tc = m_standin.started(new TopicConnectionFactory(m_standin.url(), null, null).createTopicConnection());
        TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // The replier subscribes before the request, since a topic subscriber misses what was
        // published before it existed.
        replier(tc.createSession(false, Session.AUTO_ACKNOWLEDGE), ts.createTopic("service"));
        answer = new TopicRequestor(ts, ts.createTopic("service")).request(ts.createTextMessage("ping t"));
        assertEquals("re: ping t", ((TextMessage) answer).getText());
    }

    @Test
    void eachTemporaryQueueOfAConnectionIsItsOwn() throws Exception
    {
        javax.jms.Connection c = m_standin.connect();
        Session s1 = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session s2 = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Two temporary queues of one connection must be distinct: each receiver gets only what
        // was sent to its own.
        TemporaryQueue t1 = s1.createTemporaryQueue();
        TemporaryQueue t2 = s2.createTemporaryQueue();
        javax.jms.MessageConsumer r1 = s1.createConsumer(t1);
        javax.jms.MessageConsumer r2 = s2.createConsumer(t2);
        // A producer with no destination, which names one on each send.
        MessageProducer p = s1.createProducer(null);
        // Two rounds show the queues stay separate past the first message.
        for (int i = 0; i < 2; i++) {
            p.send(t1, s1.createTextMessage("to 1"));
            p.send(t2, s1.createTextMessage("to 2"));
            assertEquals("to 1", ((TextMessage) r1.receive(10000)).getText());
            assertEquals("to 2", ((TextMessage) r2.receive(10000)).getText());
        }
    }

    @Test
    void anotherConnectionCannotConsumeATemporaryDestination() throws Exception
    {
        Session own = m_standin.connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session other = m_standin.connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryQueue tq = own.createTemporaryQueue();
        TemporaryTopic tt = own.createTemporaryTopic();

        // Handing the temporary objects themselves to another connection's session fails with
        // InvalidDestinationException.
        assertThrows(InvalidDestinationException.class, () -> other.createConsumer(tq));
        assertThrows(InvalidDestinationException.class, () -> other.createConsumer(tt));
        // by name, as a reply-to reads back: the broker refuses
        assertThrows(JMSException.class, () -> other.createConsumer(other.createQueue(tq.getQueueName())));
        // The topic name fails the same way; only JMSException is expected here, not the narrower
        // type.
        assertThrows(JMSException.class, () -> other.createConsumer(other.createTopic(tt.getTopicName())));

        javax.jms.MessageConsumer mine = own.createConsumer(tq);
        // Sending from the other connection is allowed, and the owner's consumer gets the message.
        other.createProducer(tq).send(other.createTextMessage("to the owner"));
        assertEquals("to the owner", ((TextMessage) mine.receive(10000)).getText());
    }

    @Test
    void aTemporaryDestinationIsGoneAfterDeleteOrItsConnectionsClose() throws Exception
    {
        javax.jms.Connection ownConn = m_standin.connect();
        Session own = ownConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session other = m_standin.connect().createSession(false, Session.AUTO_ACKNOWLEDGE);

        TemporaryQueue deleted = own.createTemporaryQueue();
        // After delete, the queue is refused for consumers of its own connection and producers of
        // another.
        deleted.delete();
        assertThrows(InvalidDestinationException.class, () -> own.createConsumer(deleted));
        assertThrows(InvalidDestinationException.class, () -> other.createProducer(deleted));
        TemporaryTopic deletedTopic = own.createTemporaryTopic();
        deletedTopic.delete();
        assertThrows(InvalidDestinationException.class, () -> own.createConsumer(deletedTopic));

        TemporaryQueue closed = own.createTemporaryQueue();
        TemporaryTopic closedTopic = own.createTemporaryTopic();
        // Closing the owning connection ends its temporary destinations; the checks below go
        // through the other connection, which stays open.
        ownConn.close();
        assertThrows(JMSException.class, () -> other.createConsumer(other.createTopic(closedTopic.getTopicName())));
        assertThrows(InvalidDestinationException.class, () -> other.createProducer(closed));
        // By name, as a reply-to would read back, the closed queue is refused as well.
        assertThrows(JMSException.class, () -> other.createConsumer(other.createQueue(closed.getQueueName())));
    }
}
