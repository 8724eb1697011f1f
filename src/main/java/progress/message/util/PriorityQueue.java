package progress.message.util;

import java.util.LinkedList;

/**
 * A queue with a fixed number of priorities (0 lowest): dequeue takes the oldest entry of the
 * highest priority that has any. A priority above the highest one counts as the highest, one
 * below 0 as 0. Not synchronized: callers lock it.
 */
public class PriorityQueue
{
    /** An entry of the queue with the priority it was enqueued at. */
    public static class PriorityQueueElement
    {
        public final Object m_payload;
        public final int m_prio;

        PriorityQueueElement(Object payload, int prio)
        {
            m_payload = payload;
            m_prio = prio;
        }
    }

    private final LinkedList[] m_levels;
    private int m_count;

    public PriorityQueue(int numPriorities)
    {
        m_levels = new LinkedList[Math.max(numPriorities, 1)];
        for (int i = 0; i < m_levels.length; i++)
            m_levels[i] = new LinkedList();
    }

    public int getNumPriorities()
    {
        return m_levels.length;
    }

    public void enqueue(Object payload, int prio)
    {
        int level = Math.min(Math.max(prio, 0), m_levels.length - 1);
        m_levels[level].addLast(new PriorityQueueElement(payload, prio));
        m_count++;
    }

    /**
     * Removes and returns the next entry, or null when the queue is empty.
     */
    public PriorityQueueElement dequeueElem()
    {
        for (int i = m_levels.length - 1; i >= 0; i--) {
            if (!m_levels[i].isEmpty()) {
                m_count--;
                return (PriorityQueueElement) m_levels[i].removeFirst();
            }
        }
        return null;
    }

    /**
     * Removes and returns the payload of the next entry, or null when the queue is empty.
     */
    public Object dequeue()
    {
        PriorityQueueElement e = dequeueElem();
        return e == null ? null : e.m_payload;
    }

    public boolean isEmpty()
    {
        return m_count == 0;
    }

    public int size()
    {
        return m_count;
    }

    /**
     * The priority level of the entry dequeue would take, or -1 when the queue is empty.
     */
    public int getHighestPriority()
    {
        for (int i = m_levels.length - 1; i >= 0; i--)
            if (!m_levels[i].isEmpty())
                return i;
        return -1;
    }
}
