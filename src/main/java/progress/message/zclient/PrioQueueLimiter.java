package progress.message.zclient;

/**
 * Counts the bytes of a queue per priority and quenches the producers when the queue is full:
 * above the limit, the lowest priority that may still be enqueued is raised above every user
 * priority that has bytes queued; once the queue has drained by the hysteresis, it goes back
 * to 0. The quencher is told only when the floor changes.
 */
public class PrioQueueLimiter
{
    /** Priorities 0-9 are the users', 10-12 the system's. */
    public static final int NUM_PRIORITIES = 13;
    private static final int MAX_USER_PRIORITY = 9;

    private final IQuencher m_quencher;
    private final long m_limit;
    private final long m_resume;
    private final long[] m_bytes = new long[NUM_PRIORITIES];
    private long m_total = 0;
    private int m_floor = 0;

    /**
     * @param quencher told of the lowest priority that may be enqueued
     * @param limit bytes above which the queue quenches
     * @param hysteresis bytes the queue must drain below the limit before the quench is lifted
     */
    public PrioQueueLimiter(IQuencher quencher, int limit, int hysteresis)
    {
        m_quencher = quencher;
        m_limit = limit;
        m_resume = Math.max(0, limit - hysteresis);
    }

    private static int level(int prio)
    {
        return Math.min(Math.max(prio, 0), NUM_PRIORITIES - 1);
    }

    /** Adds (or, negative, removes) bytes at a priority. */
    public void add(int size, int prio)
    {
        int newFloor;
        synchronized (this) {
            int l = level(prio);
            m_bytes[l] += size;
            if (m_bytes[l] < 0)
                m_bytes[l] = 0;
            m_total += size;
            if (m_total < 0)
                m_total = 0;
            newFloor = m_floor;
            if (m_total > m_limit) {
                int high = getMaxNonEmptyPriorityBelow(MAX_USER_PRIORITY + 1);
                if (high >= 0 && high + 1 > m_floor)
                    newFloor = high + 1;
            } else if (m_total <= m_resume) {
                newFloor = 0;
            }
            if (newFloor == m_floor)
                return;
            m_floor = newFloor;
        }
        if (m_quencher != null)
            m_quencher.setMinEnqueuePriority(newFloor);
    }

    /** Bytes queued at priorities below prio. */
    public synchronized long getBytesBelow(int prio)
    {
        long n = 0;
        for (int p = 0; p < NUM_PRIORITIES && p < prio; p++)
            n += m_bytes[p];
        return n;
    }

    /** The highest priority below prio that has bytes queued, or -1. */
    public synchronized int getMaxNonEmptyPriorityBelow(int prio)
    {
        for (int p = Math.min(prio, NUM_PRIORITIES) - 1; p >= 0; p--)
            if (m_bytes[p] > 0)
                return p;
        return -1;
    }

    /** Forgets all bytes and lifts the quench. */
    public void reset()
    {
        synchronized (this) {
            java.util.Arrays.fill(m_bytes, 0);
            m_total = 0;
            if (m_floor == 0)
                return;
            m_floor = 0;
        }
        if (m_quencher != null)
            m_quencher.setMinEnqueuePriority(0);
    }
}
