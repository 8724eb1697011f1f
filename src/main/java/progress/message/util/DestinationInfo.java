package progress.message.util;

/**
 * The parts of a destination name as messages carry it: "$Q." before a queue's name, and
 * "node::" before the name of a destination on another routing node, as in "$Q.node::orders".
 */
public class DestinationInfo
{
    private final boolean m_queue;
    private final String m_routing;
    private final String m_subject;

    /**
     * @param name the destination name
     * @param nodeName the routing node of the connection the name is seen from; the caller
     *        takes it for an empty routing part, so it does not change the parts
     */
    public DestinationInfo(String name, String nodeName)
    {
        m_queue = name.startsWith("$Q.");
        if (m_queue)
            name = name.substring(3);
        int sep = name.indexOf("::");
        m_routing = sep >= 0 ? name.substring(0, sep) : null;
        m_subject = sep >= 0 ? name.substring(sep + 2) : name;
    }

    public boolean isQueue()
    {
        return m_queue;
    }

    /**
     * The routing node the name gives (empty for a name that starts with "::"), or null when
     * it gives none.
     */
    public String getRouting()
    {
        return m_routing;
    }

    /** The name less its "$Q." and routing node. */
    public String getSubject()
    {
        return m_subject;
    }
}
