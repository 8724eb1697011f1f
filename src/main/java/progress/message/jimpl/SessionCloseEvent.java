package progress.message.jimpl;

import java.util.EventObject;

/**
 * A session is closing: sent to its event handlers before its zclient connection goes.
 */
public class SessionCloseEvent extends EventObject
{
    public SessionCloseEvent(Session session)
    {
        super(session);
    }

    public Session getSession()
    {
        return (Session) getSource();
    }
}
