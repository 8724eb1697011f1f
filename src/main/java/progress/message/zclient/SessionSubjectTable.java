package progress.message.zclient;

import java.util.Vector;

/**
 * The subject space of a connection: subject patterns bound to the message handlers
 * (HandlerIHandlerContainer) that take the messages published on them.
 */
public class SessionSubjectTable extends SubjectSpace
{
    /** The handler bindings whose patterns the subject matches. */
    public Vector getHandlers(ISubject subject)
    {
        return lookup(subject);
    }
}
