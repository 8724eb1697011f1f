package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.TimeUnit;

import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Connect, a topic and a queue message over http:// (the HTTP tunnel) to the stand-in's HTTP port. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class HttpJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    @Test
    void topicAndQueueMessageOverHttp() throws Exception
    {
        // The HTTP port actually in use is read back from the broker rather than fixed in the URL.
        int httpPort = m_standin.broker("httpPort=0", "users=alice:secret").getHttpPort();
        javax.jms.Connection c = m_standin.closeAfter(
            new ConnectionFactory("http://127.0.0.1:" + httpPort, "alice", "secret").createConnection());
        c.setClientID("http-client");
        // Started before any receive, since a stopped connection delivers nothing.
        c.start();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);

        Topic topic = s.createTopic("http.topic");
        // The subscriber exists before the publish, since a non-durable topic consumer gets only
        // messages published while it exists.
        MessageConsumer subscriber = s.createConsumer(topic);
        s.createProducer(topic).send(s.createTextMessage("over http, topic"));
        TextMessage got = (TextMessage) subscriber.receive(10000);
        assertNotNull(got, "no topic message");
        assertEquals("over http, topic", got.getText());

        Queue queue = s.createQueue("http.queue");
        MessageConsumer receiver = s.createConsumer(queue);
        s.createProducer(queue).send(s.createTextMessage("over http, queue"));
        got = (TextMessage) receiver.receive(10000);
        assertNotNull(got, "no queue message");
        assertEquals("over http, queue", got.getText());
    }
}
