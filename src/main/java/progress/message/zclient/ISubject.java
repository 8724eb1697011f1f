package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * A subject: a name of levels separated by '.', where a pattern level '*' stands for one level
 * and '#' for any number of levels. Queue subjects start with "$Q.". A subject may carry a
 * tracking number (the reply subject of a request carries the request's tag).
 */
public interface ISubject
{
    String getSubjectString();

    boolean isSubjectSet();

    /** The name JMS shows: a queue subject without its "$Q." prefix. */
    String getJMSName();

    boolean isQueue();

    /** True for "$SYS" and "$ISYS" subjects. */
    boolean isSystem();

    /** True for every system subject ("$SYS", "$ISYS", "$QSYS"). */
    boolean isAnySystem();

    boolean isMultiSubject();

    /** The subjects of a multi-subject (ISubject each). */
    Iterator getMultiSubjects();

    /** True when some subject matches both this one and other (wildcards on either side). */
    boolean hasIntersect(ISubject other);

    long getSubjectTracking();

    /** A copy carrying the tracking number. */
    ISubject assignTrackingNumbers(long tracking, byte trackingType);

    /** A copy that the caller may keep while this one changes. */
    ISubject protectedClone();

    /** The subject string as 2-byte length and modified UTF-8. */
    byte[] getSubjectUTF();

    int getSubjectUTFLength();

    /** Writes the subject string and its tracking (Subject.createFromStream reads it). */
    void writeToStream(OutputStream os) throws IOException;

    /** Length of what writeToStream writes. */
    int getSerializedLength();
}
