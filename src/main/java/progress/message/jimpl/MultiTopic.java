/*
 * Groups several topics into one topic destination whose name and routing subject are derived from
 * its member list. Members arrive through addTopic, fromSubject, protectedClone or initFromStream,
 * and every path goes through add, which rebuilds the name and drops the cached multi-subject so
 * that getSubject rebuilds it. getReference writes the members' full names for JNDI, and
 * initFromStream reads that same layout back.
 */
package progress.message.jimpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.BinaryRefAddr;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

import progress.message.client.prAccessor;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * Several topics as one destination: a message published to it reaches the subscribers of each
 * topic once. Its subject is a multi-subject of the topics' subjects.
 */
public class MultiTopic extends Destination implements progress.message.jclient.MultiTopic, Referenceable
{
    /**
     * Member topics in insertion order; every entry is a Topic, and the name and subject follow
     * this order.
     */
    private Vector m_topics = new Vector();

    /**
     * Cached subject, null until getSubject builds it and reset by add; being transient, it is
     * rebuilt after deserialization.
     */
    private transient ISubject m_multiSubject;

    public MultiTopic()
    {
        super("");
    }

    static MultiTopic fromSubject(ISubject subject)
    {
        MultiTopic mt = new MultiTopic();
        for (Iterator it = subject.getMultiSubjects(); it.hasNext();)
            mt.add(new Topic(((ISubject) it.next()).getJMSName(), true));
        return mt;
    }

    public synchronized void addTopic(javax.jms.Topic topic) throws JMSException
    {
        // Null and nested multi-topics are refused.
        if (topic == null || topic instanceof progress.message.jclient.MultiTopic)
            throw new InvalidDestinationException(prAccessor.getString("MULTI_TOPIC_NOT_ALLOWED"));
        // Converts any JMS topic to this library's Topic, so the later casts to Topic hold.
        add((Topic) progress.message.jclient.DestinationFactory.createSonicDestination(topic));
    }

    private synchronized void add(Topic t)
    {
        // A topic equal to one already held is ignored, leaving name and subject unchanged.
        if (!m_topics.contains(t)) {
            m_topics.addElement(t);
            // The name is the full names joined by commas, e.g. members A and B give "A,B".
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < m_topics.size(); i++)
                sb.append(i == 0 ? "" : ",").append(((Topic) m_topics.elementAt(i)).getFullName());
            setName(sb.toString());
            // Forces getSubject to include the new member.
            m_multiSubject = null;
        }
    }

    public synchronized boolean contains(javax.jms.Destination dest) throws JMSException
    {
        if (!(dest instanceof javax.jms.Topic))
            return false;
        // Matches on topic name, not on the full name used to build this destination's name.
        String name = ((javax.jms.Topic) dest).getTopicName();
        for (int i = 0; i < m_topics.size(); i++)
            if (((Topic) m_topics.elementAt(i)).getTopicName().equals(name))
                return true;
        return false;
    }

    public String getTopicName() throws JMSException
    {
        return getFullName();
    }

    public boolean isQueue()
    {
        return false;
    }

    public boolean isTopic()
    {
        return true;
    }

    public boolean isMultiDestination()
    {
        return true;
    }

    /** A multi-topic names no single routing node. */
    public String getRouting()
    {
        return null;
    }

    public synchronized ISubject getSubject()
    {
        // Built under the same lock as add, so it reflects the member list at the time of the
        // call.
        if (m_multiSubject == null) {
            List subjects = new ArrayList();
            for (int i = 0; i < m_topics.size(); i++)
                subjects.add(((Topic) m_topics.elementAt(i)).getSubject());
            m_multiSubject = new Subject(getFullName(), subjects);
        }
        return m_multiSubject;
    }

    /** A copy with its own list of topics. */
    public synchronized MultiTopic protectedClone()
    {
        MultiTopic mt = new MultiTopic();
        // The copy gets a new list but holds the same Topic objects.
        for (int i = 0; i < m_topics.size(); i++)
            mt.add((Topic) m_topics.elementAt(i));
        return mt;
    }

    /** Reads the topics that getReference wrote. */
    public void initFromStream(ObjectInputStream in) throws IOException
    {
        // A count followed by that many full names; add drops any repeated name.
        int n = in.readInt();
        for (int i = 0; i < n; i++)
            add(new Topic(in.readUTF(), true));
    }

    public synchronized Reference getReference() throws NamingException
    {
        Reference ref = new Reference(MultiTopic.class.getName(),
                                      progress.message.jclient.AdministeredObjectFactory.class.getName(), null);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeInt(m_topics.size());
            for (int i = 0; i < m_topics.size(); i++)
                out.writeUTF(((Topic) m_topics.elementAt(i)).getFullName());
            out.close();
            ref.add(new BinaryRefAddr("subject", bos.toByteArray()));
        } catch (IOException e) {
            NamingException ne = new NamingException(e.toString());
            ne.setRootCause(e);
            throw ne;
        }
        return ref;
    }
}
