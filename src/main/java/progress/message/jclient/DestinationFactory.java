package progress.message.jclient;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;

/**
 * Makes the destinations of this client, and turns another provider's destination into one.
 */
public class DestinationFactory
{
    public static javax.jms.Topic createTopic(String name) throws JMSException
    {
        return new Topic(name);
    }

    public static javax.jms.Queue createQueue(String name) throws JMSException
    {
        return new Queue(name);
    }

    /** An empty multi-topic; topics are added with addTopic. */
    public static MultiTopic createMultiTopic()
    {
        return new progress.message.jimpl.MultiTopic();
    }

    /**
     * The destination itself when it is one of this client's (or null), else a queue or topic of
     * the same name.
     * @throws InvalidDestinationException it is neither a queue nor a topic
     */
    public static javax.jms.Destination createSonicDestination(javax.jms.Destination dest) throws JMSException
    {
        if (dest == null || dest instanceof progress.message.jimpl.Destination)
            return dest;
        if (dest instanceof javax.jms.Queue)
            return new Queue(((javax.jms.Queue) dest).getQueueName());
        if (dest instanceof javax.jms.Topic)
            return new Topic(((javax.jms.Topic) dest).getTopicName());
        throw new InvalidDestinationException(prAccessor.getString("MSG_UNKNOWN_DEST_TYPE") + dest.getClass().getName());
    }
}
