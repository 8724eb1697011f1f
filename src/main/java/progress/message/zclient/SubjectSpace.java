package progress.message.zclient;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Subject patterns (wildcards allowed) with the objects bound to each. lookup(subject) gives the
 * objects of every pattern the subject matches, in the order they were put.
 */
public class SubjectSpace
{
    /** pattern string -> Vector of the objects bound to it; kept in the order of put */
    private final Hashtable m_patterns = new Hashtable();
    private final Vector m_order = new Vector();

    /** Binds o to the subject pattern; an object is bound to a pattern once. */
    public synchronized void put(ISubject subject, Object o)
    {
        String key = subject.getSubjectString();
        Vector v = (Vector) m_patterns.get(key);
        if (v == null) {
            v = new Vector();
            m_patterns.put(key, v);
            m_order.addElement(key);
        }
        if (!v.contains(o))
            v.addElement(o);
    }

    /** Unbinds o from the subject pattern. */
    public synchronized void removeSubjectObject(ISubject subject, Object o)
    {
        String key = subject.getSubjectString();
        Vector v = (Vector) m_patterns.get(key);
        if (v == null)
            return;
        v.removeElement(o);
        if (v.isEmpty()) {
            m_patterns.remove(key);
            m_order.removeElement(key);
        }
    }

    /** The objects bound to the patterns that subject matches; each object once. */
    public synchronized Vector lookup(ISubject subject)
    {
        Vector result = new Vector();
        String s = subject == null ? null : subject.getSubjectString();
        if (s == null)
            return result;
        String[] topics;
        if (subject.isMultiSubject()) {
            List l = new ArrayList();
            for (Iterator it = subject.getMultiSubjects(); it.hasNext();)
                l.add(((ISubject) it.next()).getSubjectString());
            topics = (String[]) l.toArray(new String[l.size()]);
        } else
            topics = s.split(","); // a publish received for a multi-topic names its topics joined by ','
        for (Enumeration e = m_order.elements(); e.hasMoreElements();) {
            String pattern = (String) e.nextElement();
            boolean hit = false;
            for (int t = 0; t < topics.length && !hit; t++)
                hit = SubjectUtil.matches(pattern, topics[t]);
            if (hit) {
                Vector v = (Vector) m_patterns.get(pattern);
                for (int i = 0; i < v.size(); i++)
                    if (!result.contains(v.elementAt(i)))
                        result.addElement(v.elementAt(i));
            }
        }
        return result;
    }

    public synchronized boolean isEmpty()
    {
        return m_patterns.isEmpty();
    }
}
