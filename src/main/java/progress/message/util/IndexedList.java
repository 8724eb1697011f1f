package progress.message.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * A list in the order of appending whose entries are found by a long key (a tracking number).
 */
public class IndexedList
{
    private final LinkedHashMap m_entries = new LinkedHashMap();

    /**
     * Appends value under key unless the key is already in the list.
     */
    public synchronized void appendNoDup(long key, Object value)
    {
        Long k = Long.valueOf(key);
        if (!m_entries.containsKey(k))
            m_entries.put(k, value);
    }

    /** The value under key, or null. */
    public synchronized Object get(long key)
    {
        return m_entries.get(Long.valueOf(key));
    }

    public synchronized Object remove(long key)
    {
        return m_entries.remove(Long.valueOf(key));
    }

    public synchronized int count()
    {
        return m_entries.size();
    }

    /** The values in the order they were appended; the list may change while this runs. */
    public synchronized Enumeration elements()
    {
        return Collections.enumeration(new ArrayList(m_entries.values()));
    }

    public synchronized void clear()
    {
        m_entries.clear();
    }
}
