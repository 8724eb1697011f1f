package progress.message.jimpl;

import java.util.LinkedList;

/**
 * The messages a consumer received and has not yet handed out, oldest first. Each message taken
 * lowers the session's count of received messages (the count that wakes its delivery thread);
 * whoever adds or puts back a message raises it.
 */
public class ReceivedMessagesQueue
{
    private final LinkedList m_messages = new LinkedList();
    private final Session m_session;

    ReceivedMessagesQueue(Session session)
    {
        m_session = session;
    }

    /** Adds a message at the end and wakes a waiting receive. */
    synchronized void add(Message msg)
    {
        m_messages.addLast(msg);
        notifyAll();
    }

    /** Puts a message back in front, to be handed out again next (recover, rollback). */
    public synchronized void putMessageBack(Message msg)
    {
        m_messages.addFirst(msg);
        notifyAll();
    }

    /** The oldest message, taken out, or null when there is none. */
    public synchronized Message nextMessageIfAny()
    {
        if (m_messages.isEmpty())
            return null;
        m_session.decrementReceivedMessageCount();
        return (Message) m_messages.removeFirst();
    }

    synchronized int size()
    {
        return m_messages.size();
    }

    /** Drops every message. */
    synchronized void clear()
    {
        while (nextMessageIfAny() != null)
            ;
        notifyAll();
    }

    /** Wakes the threads waiting in receive (stop, start, close). */
    synchronized void wakeUp()
    {
        notifyAll();
    }
}
