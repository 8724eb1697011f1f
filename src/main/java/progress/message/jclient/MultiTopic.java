package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A topic made of several topics: a message sent to it reaches the subscribers of each.
 */
public interface MultiTopic extends MultiDestination, javax.jms.Topic
{
    /** Adds a topic. */
    void addTopic(javax.jms.Topic topic) throws JMSException;
}
