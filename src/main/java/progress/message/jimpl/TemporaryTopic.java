package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.zclient.SessionConfig;

/**
 * A topic that lives as long as its connection, named under the temporary topics subject of
 * the connection's broker and connection id. It is known to its connection only.
 */
public class TemporaryTopic extends Topic implements javax.jms.TemporaryTopic
{
    private static int s_count = 0;

    private final transient Connection m_jconnection;
    private final String m_routingNode;
    private boolean m_deleted = false;

    public TemporaryTopic(Session session) throws JMSException
    {
        super(nextName(session.getJconnection()), true);
        m_jconnection = session.getJconnection();
        m_routingNode = m_jconnection.getRoutingNodeName();
        m_jconnection.addTemporaryTopic(getFullName(), this);
    }

    private static synchronized String nextName(Connection conn)
    {
        return SessionConfig.getDirectedSubjectPrefix("TemporaryTopics") + "." + conn.getBrokerID() + "."
            + conn.getConnectionID() + "." + (++s_count);
    }

    /** The routing node of the connection that made it. */
    public String getRoutingNodeName()
    {
        return m_routingNode;
    }

    /** Only consumers of the connection that made it may read it, and only until it is deleted. */
    public void validateForConsume(Connection conn) throws JMSException
    {
        if (m_deleted || conn != m_jconnection)
            throw new InvalidDestinationException(prAccessor.getString("TEMP_DEST_NOT_OWNER") + getFullName());
    }

    public synchronized void delete() throws JMSException
    {
        if (m_deleted)
            return;
        m_jconnection.removeTemporaryTopic(getFullName());
        m_deleted = true;
    }
}
