package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;

/**
 * A topic: each message published to it reaches every subscriber. The name is made of levels
 * separated by '.'; a subscriber's topic may use '*' for one level and '#' for any number.
 */
public class Topic extends Destination implements javax.jms.Topic
{
    /**
     * @param name the topic name, with or without "node::" in front
     * @throws InvalidDestinationException the name is empty, has an empty level or a wildcard
     *         inside a level
     */
    public Topic(String name) throws JMSException
    {
        this(name, false);
        if (!isValidName(m_name))
            throw new InvalidDestinationException(prAccessor.getString("INVALID_TOPIC_NAME") + name);
    }

    /**
     * A topic of a name that needs no check: one the broker gave or this client made.
     */
    public Topic(String name, boolean trusted)
    {
        super(name);
    }

    static boolean isValidName(String name)
    {
        if (name == null || name.length() == 0)
            return false;
        String[] levels = name.split("\\.", -1);
        for (int i = 0; i < levels.length; i++) {
            String l = levels[i];
            if (l.length() == 0)
                return false;
            if ((l.indexOf('*') != -1 || l.indexOf('#') != -1) && l.length() > 1)
                return false;
        }
        return true;
    }

    /** The name without the routing node (getFullName keeps it). */
    public String getTopicName() throws JMSException
    {
        return getDestinationName();
    }

    /** The routing node the topic lives on, or null. */
    public String getRoutingNodeName()
    {
        return getRouting();
    }

    public boolean isQueue()
    {
        return false;
    }

    public boolean isTopic()
    {
        return true;
    }
}
