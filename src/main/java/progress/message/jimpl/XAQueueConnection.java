/*
 * A QueueConnection that can also hand out XA sessions. createXASession gives a general XASession
 * and createXAQueueSession a queue-typed one, both owned by this connection.
 */
package progress.message.jimpl;

import java.applet.Applet;
import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * A connection whose sessions can join global (XA) transactions.
 */
public class XAQueueConnection extends QueueConnection implements javax.jms.XAQueueConnection
{
    public XAQueueConnection(String url, String applicationId, String userId, String password, Applet applet,
                        String clientID, Hashtable properties) throws JMSException
    {
        super(url, applicationId, userId, password, applet, clientID, properties);
    }

    public javax.jms.XASession createXASession() throws JMSException
    {
        checkClosed();
        return new XASession(this);
    }

    public javax.jms.XAQueueSession createXAQueueSession() throws JMSException
    {
        // As in createXASession, checkClosed runs before the session is made.
        checkClosed();
        return new XAQueueSession(this);
    }
}
