package progress.message.util;

import java.util.LinkedHashMap;

/**
 * A list in the order of appending whose entries are found by a long key (a tracking number).
 * The enumerations give the values in the order they were appended.
 */
public class IndexedList extends LongHashTable
{
    public IndexedList()
    {
        super(new LinkedHashMap());
    }

    /**
     * Appends value under key unless the key is already in the list.
     */
    public synchronized void appendNoDup(long key, Object value)
    {
        if (get(key) == null)
            put(key, value);
    }

    public int count()
    {
        return size();
    }
}
