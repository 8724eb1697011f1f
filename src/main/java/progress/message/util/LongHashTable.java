package progress.message.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A synchronized table keyed by long numbers (tracking numbers, transaction ids). The
 * enumerations work on a copy, so the table may change while they run.
 */
public class LongHashTable
{
    private final Map m_map;

    public LongHashTable()
    {
        this(new HashMap());
    }

    /** A table over the given map, whose order the enumerations follow. */
    protected LongHashTable(Map map)
    {
        m_map = map;
    }

    public synchronized Object put(long key, Object value)
    {
        return m_map.put(Long.valueOf(key), value);
    }

    public synchronized Object get(long key)
    {
        return m_map.get(Long.valueOf(key));
    }

    public synchronized Object remove(long key)
    {
        return m_map.remove(Long.valueOf(key));
    }

    public synchronized int size()
    {
        return m_map.size();
    }

    public synchronized boolean isEmpty()
    {
        return m_map.isEmpty();
    }

    public synchronized void clear()
    {
        m_map.clear();
    }

    /** The keys, as Long objects. */
    public synchronized Enumeration keyList()
    {
        return Collections.enumeration(new ArrayList(m_map.keySet()));
    }

    /** The values. */
    public synchronized Enumeration elements()
    {
        return Collections.enumeration(new ArrayList(m_map.values()));
    }
}
