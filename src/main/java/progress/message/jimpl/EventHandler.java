package progress.message.jimpl;

import java.util.EventObject;

/**
 * Told of the events of a session (Session.addEventHandler), such as SessionCloseEvent.
 */
public interface EventHandler
{
    void handleEvent(EventObject event);
}
