package progress.message.jimpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The messages a session handed out and that wait for their acknowledgement (client
 * acknowledge, single-message acknowledge, transactions), oldest first. A message is found by
 * Message.equals (its original message ID), so the copy the application holds finds the one
 * kept here.
 */
public class UnacknowledgedMessagesQueue
{
    private final LinkedList m_messages = new LinkedList();

    public synchronized void addMessage(Message msg)
    {
        m_messages.addLast(msg);
    }

    public synchronized void enqueue(Message msg)
    {
        m_messages.addLast(msg);
    }

    /**
     * Takes out the last message when it is msg.
     * @return the message taken out, or null when the last one is another
     * @throws NoSuchElementException the queue is empty
     */
    public synchronized Message dequeueFromEnd(Message msg)
    {
        Message last = (Message) m_messages.getLast();
        if (!last.equals(msg))
            return null;
        m_messages.removeLast();
        return last;
    }

    public synchronized void removeAllMessages()
    {
        m_messages.clear();
    }

    /**
     * Moves every message into out.
     * @return false when there was none
     */
    public synchronized boolean removeAllMessages(ArrayList out)
    {
        if (m_messages.isEmpty())
            return false;
        out.addAll(m_messages);
        m_messages.clear();
        return true;
    }

    /**
     * Moves every message out, in order: those of a connection consumer into oldest (they are
     * redelivered through it), the others into newest (they go back to their consumer's queue).
     */
    public synchronized void removeAllMessages(LinkedList oldest, LinkedList newest)
    {
        for (Iterator it = m_messages.iterator(); it.hasNext();) {
            Message m = (Message) it.next();
            (m.getConnectionConsumer() != null ? oldest : newest).add(m);
        }
        m_messages.clear();
    }

    /** Takes out the message. @return false when it was not here */
    public synchronized boolean removeSingleMessage(Message msg)
    {
        return m_messages.remove(msg);
    }

    public synchronized boolean contains(Message msg)
    {
        return m_messages.contains(msg);
    }

    /** True when a message of the consumer waits here. */
    public synchronized boolean contains(MessageConsumer consumer)
    {
        for (Iterator it = m_messages.iterator(); it.hasNext();)
            if (((Message) it.next()).getConsumer() == consumer)
                return true;
        return false;
    }
}
