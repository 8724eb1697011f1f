package progress.message.jclient;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * A queue that can be bound in JNDI: its reference holds the name, from which
 * AdministeredObjectFactory rebuilds it.
 */
public class Queue extends progress.message.jimpl.Queue implements Referenceable
{
    public Queue(String name) throws JMSException
    {
        super(name);
    }

    public Reference getReference() throws NamingException
    {
        Reference ref = new Reference(Queue.class.getName(), AdministeredObjectFactory.class.getName(), null);
        ref.add(new StringRefAddr("name", getFullName()));
        return ref;
    }
}
