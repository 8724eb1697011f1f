package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;

/**
 * A queue that lives as long as its connection. The broker is told of it when it is made
 * (Connection.addTemporaryQueue) and when it is deleted.
 */
public class TemporaryQueue extends Queue implements javax.jms.TemporaryQueue
{
    private final transient Connection m_jconnection;
    private final boolean m_global;
    private boolean m_deleted = false;

    /**
     * @param session the session that makes it
     * @param global true when every session of the connection may use it
     * @param name the queue name
     */
    public TemporaryQueue(Session session, boolean global, String name) throws JMSException
    {
        super(name, true);
        m_jconnection = session.getJconnection();
        m_global = global;
        m_jconnection.addTemporaryQueue(name, this);
    }

    public boolean isGlobal()
    {
        return m_global;
    }

    /** Only consumers of the connection that made it may read it, and only until it is deleted. */
    public void validateForConsume(Connection conn) throws JMSException
    {
        if (m_deleted || conn != m_jconnection)
            throw new InvalidDestinationException(prAccessor.getString("TEMP_DEST_NOT_OWNER") + getFullName());
        super.validateForConsume(conn);
    }

    public synchronized void delete() throws JMSException
    {
        if (m_deleted)
            return;
        m_jconnection.removeTemporaryQueue(getFullName());
        m_deleted = true;
    }
}
