/*
 * Passes every connection argument unchanged to Connection and adds the topic-typed entry points.
 * It makes topic sessions owned by this connection, and it hands connection consumers for a topic
 * to the general destination form of createConnectionConsumer.
 */
package progress.message.jimpl;

import java.applet.Applet;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * A connection whose sessions are topic sessions.
 */
public class TopicConnection extends Connection implements javax.jms.TopicConnection
{
    public TopicConnection(String url, String applicationId, String userId, String password, Applet applet,
                           String clientID, Hashtable properties) throws JMSException
    {
        super(url, applicationId, userId, password, applet, clientID, properties);
    }

    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // checkClosed runs first, so a closed connection makes no session.
        checkClosed();
        return new TopicSession(this, transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(javax.jms.Topic topic, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        // The cast makes the call resolve to the Connection overload that takes a
        // javax.jms.Destination; without it the call would pick this method again and recurse
        // without end.
        return createConnectionConsumer((javax.jms.Destination) topic, messageSelector, sessionPool, maxMessages);
    }
}
