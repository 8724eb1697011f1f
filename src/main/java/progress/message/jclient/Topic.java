package progress.message.jclient;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * A topic that can be bound in JNDI: its reference holds the name, from which
 * AdministeredObjectFactory rebuilds it.
 */
public class Topic extends progress.message.jimpl.Topic implements Referenceable
{
    public Topic(String name) throws JMSException
    {
        super(name);
    }

    public Reference getReference() throws NamingException
    {
        Reference ref = new Reference(Topic.class.getName(), AdministeredObjectFactory.class.getName(), null);
        ref.add(new StringRefAddr("name", getFullName()));
        return ref;
    }
}
