/*
 * A topic connection that makes XA sessions and XA topic sessions bound to itself, after checking
 * it is still open; connecting is left wholly to the topic connection constructor.
 */
package progress.message.jimpl;

import java.applet.Applet;
import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * A connection whose sessions can join global (XA) transactions.
 */
public class XATopicConnection extends TopicConnection implements javax.jms.XATopicConnection
{
    public XATopicConnection(String url, String applicationId, String userId, String password, Applet applet,
                        String clientID, Hashtable properties) throws JMSException
    {
        super(url, applicationId, userId, password, applet, clientID, properties);
    }

    public javax.jms.XASession createXASession() throws JMSException
    {
        // checkClosed runs first, so no session is made on a closed connection.
        checkClosed();
        return new XASession(this);
    }

    public javax.jms.XATopicSession createXATopicSession() throws JMSException
    {
        checkClosed();
        return new XATopicSession(this);
    }
}
