/*
 * Adds the XA calls to a queue connection factory. Both createXAConnection methods forward to
 * createXAQueueConnection, so any XA connection made here is an XA queue connection. It is built
 * after checkSPILoginBind from the factory's broker URL, connect ID, applet, client ID and
 * getEnv(). The plain queue calls and getReference are inherited.
 */
package progress.message.jclient.xa;

import javax.jms.JMSException;

import progress.message.jclient.QueueConnectionFactory;

/**
 * A queue connection factory that makes XA queue connections.
 */
public class XAQueueConnectionFactory extends QueueConnectionFactory implements javax.jms.XAQueueConnectionFactory
{
    public XAQueueConnectionFactory(String brokerURL, String connectID, String username, String password)
        throws JMSException
    {
        super(brokerURL, connectID, username, password);
    }

    public javax.jms.XAConnection createXAConnection() throws JMSException
    {
        // The XA queue connection is returned as the wider XAConnection type.
        return createXAQueueConnection();
    }

    public javax.jms.XAConnection createXAConnection(String userName, String password) throws JMSException
    {
        return createXAQueueConnection(userName, password);
    }

    public javax.jms.XAQueueConnection createXAQueueConnection() throws JMSException
    {
        // With no credentials, the factory's default user and password are used.
        return createXAQueueConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException
    {
        checkSPILoginBind();
        return new progress.message.jimpl.XAQueueConnection(getBrokerURL(), getConnectID(), userName, password,
                                                        getApplet(), getClientID(), getEnv());
    }
}
