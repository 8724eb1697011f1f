package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;

/**
 * A queue: each message sent to it reaches one receiver.
 */
public class Queue extends Destination implements javax.jms.Queue
{
    /**
     * @param name the queue name, with or without "node::" in front
     * @throws InvalidDestinationException the name is empty or holds a wildcard
     */
    public Queue(String name) throws JMSException
    {
        this(name, false);
        if (name == null || m_name.length() == 0 || name.indexOf('*') != -1 || name.indexOf('#') != -1)
            throw new InvalidDestinationException(prAccessor.getString("INVALID_QUEUE_NAME") + name);
    }

    /**
     * A queue of a name that needs no check: one the broker gave or this client made.
     */
    public Queue(String name, boolean trusted)
    {
        super(name);
    }

    /** The name without the routing node (getFullName keeps it). */
    public String getQueueName() throws JMSException
    {
        return getDestinationName();
    }

    public boolean isQueue()
    {
        return true;
    }

    public boolean isTopic()
    {
        return false;
    }
}
