package progress.message.zclient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The dispatch list for senders with many channels: only the channels that announced mgrams are
 * visited, in the order they announced them. A send cycle visits the channels announced before it
 * started; those that still have mgrams (reenqueue) are visited again after the others, until
 * all are drained. Channels announced during a cycle wait for the next one.
 */
public class CDispatchListImpl extends DebugObject implements ICDispatchList
{
    private final LinkedHashSet m_ready = new LinkedHashSet();
    private ArrayList m_pass = new ArrayList();
    private ArrayList m_again = new ArrayList();
    private int m_next = 0;

    public CDispatchListImpl()
    {
        super(progress.message.util.DebugState.GLOBAL_DEBUG_ON ? "CDispatchListImpl" : null);
    }

    public synchronized boolean addDispatchable(IDispatchable d)
    {
        return m_ready.add(d);
    }

    public synchronized IDispatchable startDispatch()
    {
        m_pass = new ArrayList(m_ready);
        m_ready.clear();
        m_again = new ArrayList();
        m_next = 0;
        return next();
    }

    public synchronized IDispatchable getNextDispatchable(IDispatchable id, boolean reenqueue)
    {
        if (reenqueue && id != null)
            m_again.add(id);
        return next();
    }

    private IDispatchable next()
    {
        if (m_next >= m_pass.size() && !m_again.isEmpty()) {
            m_pass = m_again;
            m_again = new ArrayList();
            m_next = 0;
        }
        if (m_next >= m_pass.size())
            return null;
        return (IDispatchable) m_pass.get(m_next++);
    }

    public synchronized void remove(IDispatchable d)
    {
        m_ready.remove(d);
        for (Iterator it = m_again.iterator(); it.hasNext();)
            if (it.next() == d)
                it.remove();
        for (int i = m_pass.size() - 1; i >= m_next; i--)
            if (m_pass.get(i) == d)
                m_pass.remove(i);
    }

    public synchronized void removeAll()
    {
        m_ready.clear();
        m_pass = new ArrayList();
        m_again = new ArrayList();
        m_next = 0;
    }

    public synchronized int getSize()
    {
        return m_ready.size();
    }
}
