/*
 * Makes queue connections to the broker the factory is set up with. Both create calls end in the
 * user-and-password form, which calls checkSPILoginBind and then builds a jimpl.QueueConnection
 * from the factory's broker URL, connect ID, applet, client ID and env. getReference lets JNDI
 * bind the factory and rebuild it later through AdministeredObjectFactory.
 */
package progress.message.jclient;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

/**
 * A connection factory that makes queue connections.
 */
public class QueueConnectionFactory extends ConnectionFactory implements javax.jms.QueueConnectionFactory
{
    public QueueConnectionFactory() throws JMSException
    {
        super();
    }

    public QueueConnectionFactory(String brokerURL) throws JMSException
    {
        super(brokerURL);
    }

    public QueueConnectionFactory(String brokerURL, String connectID) throws JMSException
    {
        super(brokerURL, connectID);
    }

    public QueueConnectionFactory(String brokerURL, String username, String password) throws JMSException
    {
        super(brokerURL, username, password);
    }

    public QueueConnectionFactory(String brokerURL, String connectID, String username, String password)
        throws JMSException
    {
        super(brokerURL, connectID, username, password);
    }

    protected QueueConnectionFactory(Hashtable env) throws JMSException
    {
        super(env);
    }

    public javax.jms.QueueConnection createQueueConnection() throws JMSException
    {
        // With no credentials given, the factory's default user and password are used, so both
        // create calls share one path.
        return createQueueConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.QueueConnection createQueueConnection(String userName, String password) throws JMSException
    {
        checkSPILoginBind();
        return new progress.message.jimpl.QueueConnection(getBrokerURL(), getConnectID(), userName, password,
                                                           getApplet(), getClientID(), env);
    }

    /** A reference naming this class, so that JNDI rebuilds a queue connection factory. */
    public Reference getReference() throws NamingException
    {
        // getClass() is used instead of a fixed class name, so a subclass that inherits this
        // method, such as XAQueueConnectionFactory, is rebuilt as that subclass and not as a plain
        // queue factory.
        Reference ref = new Reference(getClass().getName(), AdministeredObjectFactory.class.getName(), null);
        addReferences(ref);
        return ref;
    }
}
