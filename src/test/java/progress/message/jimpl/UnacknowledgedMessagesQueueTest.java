/*
 * Tests UnacknowledgedMessagesQueue with text messages that differ only in their message ID:
 * finding and removing a kept message through a clone of it, taking from the end, and
 * removeAllMessages, which moves the messages out into two lists depending on whether a connection
 * consumer is attached.
 */
package progress.message.jimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.jms.ConnectionConsumer;
import javax.jms.ServerSessionPool;

import org.junit.jupiter.api.Test;

/**
 * The unacknowledged messages of a session: the copy the application holds finds the message
 * kept there, and recover splits them between connection consumers and plain consumers.
 */
class UnacknowledgedMessagesQueueTest
{
    /**
     * The messages differ only in the local id given to setMessageID.
     */
    private static TextMessage message(long localId)
    {
        TextMessage m = new TextMessage();
        m.setMessageID(1, localId, null);
        return m;
    }

    @Test
    void theApplicationsCopyFindsTheKeptMessage()
    {
        UnacknowledgedMessagesQueue q = new UnacknowledgedMessagesQueue();
        TextMessage kept = message(5);
        q.addMessage(kept);
        q.addMessage(message(6));
        Message copy = (Message) kept.protectedClone();
        // The clone is a different object, yet contains and removeSingleMessage find the kept
        // message.
        assertTrue(q.contains(copy));
        // dequeueFromEnd only takes the last message; kept is first and message 6 last, so this
        // returns null and kept stays queued.
        assertNull(q.dequeueFromEnd(copy));
        assertTrue(q.removeSingleMessage(copy));
        assertFalse(q.contains(kept));
        // Once removed, a second removal finds nothing and returns false.
        assertFalse(q.removeSingleMessage(copy));
    }

    @Test
    void dequeueFromEndTakesOnlyTheLastAndFailsWhenEmpty()
    {
        UnacknowledgedMessagesQueue q = new UnacknowledgedMessagesQueue();
        // An empty queue throws NoSuchElementException rather than returning null.
        assertThrows(NoSuchElementException.class, () -> q.dequeueFromEnd(message(1)));
        TextMessage last = message(2);
        q.enqueue(message(1));
        q.enqueue(last);
        // Given a clone of the last message, it returns the kept instance itself.
        assertSame(last, q.dequeueFromEnd((Message) last.protectedClone()));
        assertFalse(q.contains(last));
    }

    @Test
    void recoverSplitsConnectionConsumerMessagesFromTheOthersInOrder()
    {
        // A do-nothing ConnectionConsumer; only its being attached to message b matters.
        ConnectionConsumer cc = new ConnectionConsumer() {
            public ServerSessionPool getServerSessionPool()
            {
                return null;
            }

            public void close()
            {
            }
        };
        UnacknowledgedMessagesQueue q = new UnacknowledgedMessagesQueue();
        TextMessage a = message(1), b = message(2), c = message(3);
        b.setConnectionConsumer(cc, null, null);
        q.addMessage(a);
        q.addMessage(b);
        q.addMessage(c);
        LinkedList oldest = new LinkedList(), newest = new LinkedList();
        // b, the only message with a connection consumer, goes to the first list; a and c go to
        // the second in their original order, and a is no longer queued.
        q.removeAllMessages(oldest, newest);
        assertEquals(1, oldest.size());
        assertSame(b, oldest.getFirst());
        assertSame(a, newest.get(0));
        assertSame(c, newest.get(1));
        assertFalse(q.contains(a));
    }
}
