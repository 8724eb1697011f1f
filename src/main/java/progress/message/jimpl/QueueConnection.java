/*
 * Gives a connection queue-typed entry points: queue sessions are built on it, and a queue
 * connection consumer is handed to the general connection consumer code with the same selector,
 * pool and message count.
 */
package progress.message.jimpl;

import java.applet.Applet;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * A connection whose sessions are queue sessions.
 */
public class QueueConnection extends Connection implements javax.jms.QueueConnection
{
    public QueueConnection(String url, String applicationId, String userId, String password, Applet applet,
                           String clientID, Hashtable properties) throws JMSException
    {
        super(url, applicationId, userId, password, applet, clientID, properties);
    }

    public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // A closed connection throws here, before any session is built.
        checkClosed();
        return new QueueSession(this, transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(javax.jms.Queue queue, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        // The cast picks the inherited Destination overload; without it this call would resolve to
        // this method and recurse without end.
        return createConnectionConsumer((javax.jms.Destination) queue, messageSelector, sessionPool, maxMessages);
    }
}
