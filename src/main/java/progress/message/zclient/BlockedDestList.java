package progress.message.zclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

/**
 * The messages held for one blocked destination: those the broker refused (nacked) and those not
 * sent yet. The build methods take them out of the list, as a stack whose top is the message
 * to send first (nacked ones in tracking order, then the unsent ones in the order they came).
 */
public class BlockedDestList
{
    private final String m_dest;
    private final ArrayList m_nacked = new ArrayList();
    private final ArrayList m_unsent = new ArrayList();
    private boolean m_resuming = false;

    private static final Comparator BY_TRACKING = new Comparator() {
        public int compare(Object a, Object b)
        {
            long x = ((INackable) a).getGuarenteedTrackingNum();
            long y = ((INackable) b).getGuarenteedTrackingNum();
            return x < y ? -1 : (x == y ? 0 : 1);
        }
    };

    public BlockedDestList(String dest)
    {
        m_dest = dest;
    }

    public synchronized void addNacked(INackable msg)
    {
        m_nacked.add(msg);
    }

    public synchronized void addUnsent(INackable msg)
    {
        m_unsent.add(msg);
    }

    public synchronized boolean isResuming()
    {
        return m_resuming;
    }

    public synchronized void setResuming(boolean resuming)
    {
        m_resuming = resuming;
    }

    private static Stack toStack(ArrayList ordered)
    {
        Stack s = new Stack();
        for (int i = ordered.size() - 1; i >= 0; i--)
            s.push(ordered.get(i));
        return s;
    }

    /** Takes out the nacked messages. */
    public synchronized Stack buildOrderedNackStack()
    {
        ArrayList l = new ArrayList(m_nacked);
        Collections.sort(l, BY_TRACKING);
        m_nacked.clear();
        return toStack(l);
    }

    /** Takes out the unsent messages. */
    public synchronized Stack buildOrderedUnsentStack()
    {
        ArrayList l = new ArrayList(m_unsent);
        m_unsent.clear();
        return toStack(l);
    }

    /** Takes out all messages, nacked ones first. */
    public synchronized Stack buildOrderedStack()
    {
        ArrayList l = new ArrayList(m_nacked);
        Collections.sort(l, BY_TRACKING);
        l.addAll(m_unsent);
        m_nacked.clear();
        m_unsent.clear();
        return toStack(l);
    }

    /** Drops all held messages. */
    public synchronized void emptyBlockedList()
    {
        m_nacked.clear();
        m_unsent.clear();
    }
}
