// STAND-IN for the real broker, which can't be had: see StandinBroker.
package standin.broker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import progress.message.zclient.SessionConfig;

/**
 * What the stand-in knows of temporary destinations beyond its queues: which connection each
 * connection id (getConnectionID) was handed to, so that a temporary topic
 * ("$ISYS.USERS.TemporaryTopics.broker.connection.n") is read only by its own connection, and
 * the temporary queues that are gone (deleted, or their connection closed), to which nothing
 * is sent any more.
 */
final class TemporaryDestinations
{
    private static final String TEMP_TOPICS = SessionConfig.getDirectedSubjectPrefix("TemporaryTopics") + ".";

    private final Map m_connIds = new HashMap();  // Long connection id -> ClientLink
    private final Set m_goneQueues = new HashSet(); // queue name

    synchronized void connectionId(long id, ClientLink link)
    {
        m_connIds.put(Long.valueOf(id), link);
    }

    /** False for a temporary topic of another connection, or of one that is gone. */
    synchronized boolean mayConsume(String subject, ClientLink link)
    {
        if (!subject.startsWith(TEMP_TOPICS))
            return true;
        String[] parts = subject.substring(TEMP_TOPICS.length()).split("\\.");
        try {
            return parts.length >= 2 && m_connIds.get(Long.valueOf(parts[1])) == link;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    synchronized void created(String queue)
    {
        m_goneQueues.remove(queue);
    }

    synchronized void gone(String queue)
    {
        m_goneQueues.add(queue);
    }

    synchronized boolean isGone(String queue)
    {
        return m_goneQueues.contains(queue);
    }

    synchronized void linkClosed(ClientLink link)
    {
        for (Iterator it = m_connIds.values().iterator(); it.hasNext(); )
            if (it.next() == link)
                it.remove();
    }
}
