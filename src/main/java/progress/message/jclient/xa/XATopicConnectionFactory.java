/*
 * Adds the XA calls to a topic connection factory. Both createXAConnection methods forward to
 * createXATopicConnection, so any XA connection made here is an XA topic connection. It is built
 * after checkSPILoginBind from the factory's broker URL, connect ID, applet, client ID and
 * getEnv(). The plain topic calls and getReference are inherited.
 */
package progress.message.jclient.xa;

import javax.jms.JMSException;

import progress.message.jclient.TopicConnectionFactory;

/**
 * A topic connection factory that makes XA topic connections.
 */
public class XATopicConnectionFactory extends TopicConnectionFactory implements javax.jms.XATopicConnectionFactory
{
    public XATopicConnectionFactory(String brokerURL, String connectID, String username, String password)
        throws JMSException
    {
        super(brokerURL, connectID, username, password);
    }

    public javax.jms.XAConnection createXAConnection() throws JMSException
    {
        // The XA topic connection is returned as the wider XAConnection type.
        return createXATopicConnection();
    }

    public javax.jms.XAConnection createXAConnection(String userName, String password) throws JMSException
    {
        return createXATopicConnection(userName, password);
    }

    public javax.jms.XATopicConnection createXATopicConnection() throws JMSException
    {
        // With no credentials, the factory's default user and password are used.
        return createXATopicConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.XATopicConnection createXATopicConnection(String userName, String password) throws JMSException
    {
        checkSPILoginBind();
        return new progress.message.jimpl.XATopicConnection(getBrokerURL(), getConnectID(), userName, password,
                                                        getApplet(), getClientID(), getEnv());
    }
}
