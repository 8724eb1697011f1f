package progress.message.zclient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A subject (see ISubject). On the wire (format 5) it is the subject string as writeUTF writes
 * it, followed by the tracking number as a long. An mgram may also hand over only the encoded
 * string (initSubjectUTF), which is decoded when first asked for.
 */
public class Subject implements ISubject, Cloneable
{
    private static final String QUEUE_PREFIX = "$Q.";

    private String m_subject;
    private byte[] m_utf;
    private long m_tracking = 0;
    private byte m_trackingType = 0;
    private List m_multiSubjects = null;

    /** An empty subject; initSubjectUTF sets it. */
    public Subject()
    {
    }

    public Subject(String subject)
    {
        m_subject = subject;
    }

    /**
     * A subject as the broker reports it; the string is kept as given, wildcards included.
     */
    public Subject(String subject, boolean fromBroker)
    {
        this(subject);
    }

    /**
     * A multi-subject: the subjects (ISubject each) a message is published to at once; the
     * string names them for display.
     */
    public Subject(String subject, List multiSubjects)
    {
        this(subject);
        m_multiSubjects = multiSubjects;
    }

    /** Reads a subject written by writeToStream. */
    public static ISubject createFromStream(InputStream is) throws IOException
    {
        DataInputStream in = new DataInputStream(is);
        Subject s = new Subject(in.readUTF());
        s.m_tracking = in.readLong();
        return s;
    }

    /** Sets the subject from its encoded string (2-byte length and modified UTF-8). */
    public void initSubjectUTF(byte[] utf)
    {
        m_utf = utf;
        m_subject = null;
    }

    public synchronized String getSubjectString()
    {
        if (m_subject == null && m_utf != null) {
            try {
                m_subject = new DataInputStream(new java.io.ByteArrayInputStream(m_utf)).readUTF();
            } catch (IOException e) {
                throw new progress.message.util.EAssertFailure(e);
            }
        }
        return m_subject;
    }

    public boolean isSubjectSet()
    {
        String s = getSubjectString();
        return s != null && s.length() > 0;
    }

    public boolean isQueue()
    {
        String s = getSubjectString();
        return s != null && s.startsWith(QUEUE_PREFIX);
    }

    public String getJMSName()
    {
        String s = getSubjectString();
        return isQueue() ? s.substring(QUEUE_PREFIX.length()) : s;
    }

    public boolean isSystem()
    {
        String s = getSubjectString();
        if (s == null)
            return false;
        String first = SubjectUtil.levels(s)[0];
        return first.equals(SessionConfig.SYS) || first.equals(SessionConfig.ISYS);
    }

    public boolean isAnySystem()
    {
        String s = getSubjectString();
        return s != null && SessionConfig.isSystemSubject(s);
    }

    public boolean isMultiSubject()
    {
        return m_multiSubjects != null;
    }

    public Iterator getMultiSubjects()
    {
        return m_multiSubjects == null ? Collections.EMPTY_LIST.iterator() : m_multiSubjects.iterator();
    }

    public boolean hasIntersect(ISubject other)
    {
        if (other == null || !isSubjectSet() || !other.isSubjectSet())
            return false;
        if (isMultiSubject()) {
            for (Iterator it = getMultiSubjects(); it.hasNext();)
                if (((ISubject) it.next()).hasIntersect(other))
                    return true;
            return false;
        }
        if (other.isMultiSubject())
            return other.hasIntersect(this);
        return SubjectUtil.intersect(getSubjectString(), other.getSubjectString());
    }

    public long getSubjectTracking()
    {
        return m_tracking;
    }

    public ISubject assignTrackingNumbers(long tracking, byte trackingType)
    {
        Subject s = (Subject) protectedClone();
        s.m_tracking = tracking;
        s.m_trackingType = trackingType;
        return s;
    }

    public ISubject protectedClone()
    {
        try {
            return (ISubject) clone();
        } catch (CloneNotSupportedException e) {
            throw new progress.message.util.EAssertFailure(e);
        }
    }

    public synchronized byte[] getSubjectUTF()
    {
        if (m_utf == null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                new DataOutputStream(bos).writeUTF(m_subject == null ? "" : m_subject);
            } catch (IOException e) {
                throw new progress.message.util.EAssertFailure(e);
            }
            m_utf = bos.toByteArray();
        }
        return m_utf;
    }

    public int getSubjectUTFLength()
    {
        return getSubjectUTF().length;
    }

    public void writeToStream(OutputStream os) throws IOException
    {
        os.write(getSubjectUTF());
        DataOutputStream out = new DataOutputStream(os);
        out.writeLong(m_tracking);
        out.flush();
    }

    public int getSerializedLength()
    {
        return getSubjectUTFLength() + 8;
    }

    /** Subjects are equal when their strings are; the tracking does not count. */
    public boolean equals(Object o)
    {
        if (!(o instanceof ISubject))
            return false;
        String s = getSubjectString();
        String t = ((ISubject) o).getSubjectString();
        return s == null ? t == null : s.equals(t);
    }

    public int hashCode()
    {
        String s = getSubjectString();
        return s == null ? 0 : s.hashCode();
    }

    public String toString()
    {
        return getSubjectString();
    }
}
