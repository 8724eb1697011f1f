/*
 * Makes topic connections to the broker the factory is set up with. The no-argument call forwards
 * to the user-and-password form, which calls checkSPILoginBind and then builds a
 * jimpl.TopicConnection from the factory's broker URL, connect ID, applet, client ID and env.
 * getReference lets JNDI bind the factory and rebuild it through AdministeredObjectFactory.
 */
package progress.message.jclient;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

/**
 * A connection factory that makes topic connections.
 */
public class TopicConnectionFactory extends ConnectionFactory implements javax.jms.TopicConnectionFactory
{
    public TopicConnectionFactory() throws JMSException
    {
        super();
    }

    public TopicConnectionFactory(String brokerURL) throws JMSException
    {
        super(brokerURL);
    }

    public TopicConnectionFactory(String brokerURL, String connectID) throws JMSException
    {
        super(brokerURL, connectID);
    }

    public TopicConnectionFactory(String brokerURL, String username, String password) throws JMSException
    {
        super(brokerURL, username, password);
    }

    public TopicConnectionFactory(String brokerURL, String connectID, String username, String password)
        throws JMSException
    {
        super(brokerURL, connectID, username, password);
    }

    protected TopicConnectionFactory(Hashtable env) throws JMSException
    {
        super(env);
    }

    public javax.jms.TopicConnection createTopicConnection() throws JMSException
    {
        // The factory's default user and password stand in for the credentials, so every topic
        // connection is built in the method below.
        return createTopicConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.TopicConnection createTopicConnection(String userName, String password) throws JMSException
    {
        checkSPILoginBind();
        return new progress.message.jimpl.TopicConnection(getBrokerURL(), getConnectID(), userName, password,
                                                           getApplet(), getClientID(), env);
    }

    /** A reference naming this class, so that JNDI rebuilds a topic connection factory. */
    public Reference getReference() throws NamingException
    {
        // The runtime class is named, not TopicConnectionFactory itself, so an inheriting subclass
        // such as XATopicConnectionFactory is rebuilt from JNDI as that subclass.
        Reference ref = new Reference(getClass().getName(), AdministeredObjectFactory.class.getName(), null);
        addReferences(ref);
        return ref;
    }
}
