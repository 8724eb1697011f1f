/*
 * Runs one round trip on a topic and one on a queue over a single non-transacted,
 * auto-acknowledged session, and prints each received text. The topic subscriber is created before
 * publishing, because a topic delivers only to consumers present at send time. The queue receiver
 * is created after sending, because the queue holds the message until it is consumed. The
 * connection is closed in finally even when a step throws.
 */
package example;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import progress.message.jclient.ConnectionFactory;

/**
 * The short example: connects to a broker (the stand-in broker in stubs/ will do), publishes and
 * receives on a topic, sends and receives on a queue, and prints what came back.
 * Arguments: [brokerURL [user [password]]], default tcp://127.0.0.1:2506.
 */
public class Example
{
    public static void main(String[] args) throws JMSException
    {
        String url = args.length > 0 ? args[0] : "tcp://127.0.0.1:2506";
        String user = args.length > 1 ? args[1] : null;
        String password = args.length > 2 ? args[2] : null;

        Connection connection = new ConnectionFactory(url, user, password).createConnection();
        try {
            // Without start, receive delivers nothing and each wait runs to its full timeout.
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            Topic topic = session.createTopic("example.topic");
            MessageConsumer subscriber = session.createConsumer(topic);
            MessageProducer publisher = session.createProducer(topic);
            publisher.send(session.createTextMessage("hello, topic"));
            // receive waits at most ten seconds and returns null on timeout.
            System.out.println("topic " + topic.getTopicName() + ": " + text(subscriber.receive(10000)));

            Queue queue = session.createQueue("example.queue");
            MessageProducer sender = session.createProducer(queue);
            sender.send(session.createTextMessage("hello, queue"));
            MessageConsumer receiver = session.createConsumer(queue);
            System.out.println("queue " + queue.getQueueName() + ": " + text(receiver.receive(10000)));
        } finally {
            connection.close();
        }
    }

    private static String text(javax.jms.Message m) throws JMSException
    {
        // Both sends use createTextMessage, so the cast holds for every reply; null means the wait
        // timed out.
        return m == null ? "(nothing came back)" : ((TextMessage) m).getText();
    }
}
