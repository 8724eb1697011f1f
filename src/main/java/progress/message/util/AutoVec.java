package progress.message.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A vector indexed by slot (a channel number, say) that grows as slots are set. Empty slots hold
 * null. size() is one past the highest filled slot, so it drops back as the last slots are
 * cleared; numElements() counts the filled slots. Not synchronized: callers lock the vector.
 */
public class AutoVec implements Cloneable
{
    private Object[] m_slots;
    private int m_size;
    private int m_count;

    public AutoVec()
    {
        this(8);
    }

    public AutoVec(int capacity)
    {
        m_slots = new Object[Math.max(capacity, 1)];
    }

    /**
     * The element in slot i, or null when the slot is empty or past the end.
     */
    public Object elementAt(int i)
    {
        return (i >= 0 && i < m_size) ? m_slots[i] : null;
    }

    /**
     * Puts o in slot i, growing the vector as needed; null empties the slot.
     */
    public void setElementAt(Object o, int i)
    {
        if (i < 0)
            throw new ArrayIndexOutOfBoundsException(i);
        if (i >= m_slots.length) {
            if (o == null)
                return;
            m_slots = Arrays.copyOf(m_slots, Math.max(i + 1, m_slots.length * 2));
        }
        Object old = m_slots[i];
        m_slots[i] = o;
        if (old == null && o != null)
            m_count++;
        else if (old != null && o == null)
            m_count--;
        if (o != null) {
            if (i >= m_size)
                m_size = i + 1;
        } else {
            while (m_size > 0 && m_slots[m_size - 1] == null)
                m_size--;
        }
    }

    /**
     * The lowest empty slot.
     */
    public int getFirstEmpty()
    {
        for (int i = 0; i < m_size; i++)
            if (m_slots[i] == null)
                return i;
        return m_size;
    }

    /** One past the highest filled slot. */
    public int size()
    {
        return m_size;
    }

    /** The number of filled slots. */
    public int numElements()
    {
        return m_count;
    }

    /**
     * The slots from 0 to size() - 1 in order, empty ones as null.
     */
    public Enumeration elements()
    {
        return Collections.enumeration(Arrays.asList(Arrays.copyOf(m_slots, m_size)));
    }

    /**
     * A shallow copy: the same elements in the same slots.
     */
    public Object clone()
    {
        try {
            AutoVec v = (AutoVec) super.clone();
            v.m_slots = m_slots.clone();
            return v;
        } catch (CloneNotSupportedException e) {
            throw new EAssertFailure(e);
        }
    }
}
