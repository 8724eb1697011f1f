package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.ISubject;

/**
 * The rules of destination names: a name may carry routing nodes in front, each followed by
 * "::" ("A::B::orders": routing "A::B", name "orders").
 */
public class DestUtil
{
    /** True when the name has a routing part. */
    public static boolean hasRoutingNode(String name)
    {
        return name != null && name.indexOf("::") != -1;
    }

    /** The routing part of the name (all before the last "::"), or null when it has none. */
    public static String getRoutingName(String name)
    {
        if (!hasRoutingNode(name))
            return null;
        return name.substring(0, name.lastIndexOf("::"));
    }

    /** The routing part of the destination's name, or null. */
    public static String getRoutingName(javax.jms.Destination dest) throws JMSException
    {
        if (dest instanceof Destination)
            return ((Destination) dest).getRouting();
        return getRoutingName(getForeignName(dest));
    }

    /** The destination's name without its routing part. */
    public static String getDestinationName(javax.jms.Destination dest) throws JMSException
    {
        if (dest instanceof Destination)
            return ((Destination) dest).getDestinationName();
        String name = getForeignName(dest);
        return hasRoutingNode(name) ? name.substring(name.lastIndexOf("::") + 2) : name;
    }

    private static String getForeignName(javax.jms.Destination dest) throws JMSException
    {
        if (dest instanceof javax.jms.Queue)
            return ((javax.jms.Queue) dest).getQueueName();
        if (dest instanceof javax.jms.Topic)
            return ((javax.jms.Topic) dest).getTopicName();
        return null;
    }

    /**
     * The destination a message names: a queue for a "$Q." subject, a multi-topic for a
     * multi-subject, else a topic; the routing node, when given, goes in front of the name.
     */
    public static javax.jms.Destination createDestination(String routing, ISubject subject)
    {
        if (subject.isMultiSubject())
            return MultiTopic.fromSubject(subject);
        String name = subject.getJMSName();
        if (routing != null && routing.length() > 0)
            name = routing + "::" + name;
        if (subject.isQueue())
            return new Queue(name, true);
        return new Topic(name, true);
    }
}
