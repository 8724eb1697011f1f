/*
 * Makes XA connections. The no-argument call uses the factory's default user and password, and
 * both calls reach checkSPILoginBind before a jimpl.XAConnection is built from the factory's
 * broker URL, connect ID, applet, client ID and getEnv(). getReference names the runtime class, so
 * JNDI rebuilds this factory type through AdministeredObjectFactory.
 */
package progress.message.jclient.xa;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.AdministeredObjectFactory;
import progress.message.jclient.ConnectionFactory;

/**
 * A connection factory that makes XA connections.
 */
public class XAConnectionFactory extends ConnectionFactory implements javax.jms.XAConnectionFactory
{
    public XAConnectionFactory(String brokerURL, String connectID, String username, String password)
        throws JMSException
    {
        super(brokerURL, connectID, username, password);
    }

    public javax.jms.XAConnection createXAConnection() throws JMSException
    {
        return createXAConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.XAConnection createXAConnection(String userName, String password) throws JMSException
    {
        // This is called before the connection is built, so if it throws, no connection object is
        // made.
        checkSPILoginBind();
        return new progress.message.jimpl.XAConnection(getBrokerURL(), getConnectID(), userName, password,
                                                        getApplet(), getClientID(), getEnv());
    }

    /** A reference naming this class, so that JNDI rebuilds an XA connection factory. */
    public Reference getReference() throws NamingException
    {
        Reference ref = new Reference(getClass().getName(), AdministeredObjectFactory.class.getName(), null);
        addReferences(ref);
        return ref;
    }
}
