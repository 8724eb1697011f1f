package progress.message.jimpl;

import java.io.Serializable;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * A queue or topic of this client. Its name may carry the routing node it lives on, in front of
 * the name and separated by "::" ("node::orders"); the subject sent to the broker is the name
 * without that part, with "$Q." in front for a queue.
 */
public abstract class Destination implements javax.jms.Destination, Serializable
{
    /** The name as given, routing part included. */
    String m_fullName;

    /** The name without its routing part. */
    String m_name;

    /** The routing node, or null when the name has none. */
    String m_routing;

    private transient ISubject m_subject;

    protected Destination(String fullName)
    {
        setName(fullName);
    }

    void setName(String fullName)
    {
        m_fullName = fullName;
        m_routing = (fullName == null) ? null : DestUtil.getRoutingName(fullName);
        m_name = (m_routing == null) ? fullName : fullName.substring(fullName.lastIndexOf("::") + 2);
        m_subject = null;
    }

    public abstract boolean isQueue();

    public abstract boolean isTopic();

    public boolean isMultiDestination()
    {
        return false;
    }

    /** The name without the routing node. */
    public String getDestinationName()
    {
        return m_name;
    }

    /** The name with the routing node, as given. */
    public String getFullName()
    {
        return m_fullName;
    }

    /** The routing node, or null. */
    public String getRouting()
    {
        return m_routing;
    }

    /** The subject the broker routes by. */
    public ISubject getSubject()
    {
        if (m_subject == null)
            m_subject = new Subject(getSubjectString());
        return m_subject;
    }

    String getSubjectString()
    {
        return isQueue() ? "$Q." + m_name : m_name;
    }

    /**
     * A consumer can only read a destination of its own routing node.
     */
    public void validateForConsume(Connection conn) throws JMSException
    {
        if (m_routing != null && m_routing.length() > 0 && !m_routing.equals(conn.getRoutingNodeName()))
            throw new InvalidDestinationException(prAccessor.getString("DEST_REMOTE_CONSUME") + m_fullName);
    }

    /**
     * A message is sent to one destination: not to a pattern of topics.
     */
    public void validateForSend(javax.jms.Message msg) throws JMSException
    {
        if (isTopic() && (m_name.indexOf('*') != -1 || m_name.indexOf('#') != -1))
            throw new InvalidDestinationException(prAccessor.getString("DEST_WILDCARD_SEND") + m_fullName);
    }

    public boolean equals(Object o)
    {
        if (o == null || o.getClass() != getClass())
            return false;
        String other = ((Destination) o).m_fullName;
        return m_fullName == null ? other == null : m_fullName.equals(other);
    }

    public int hashCode()
    {
        return m_fullName == null ? 0 : m_fullName.hashCode();
    }

    public String toString()
    {
        return m_fullName;
    }
}
