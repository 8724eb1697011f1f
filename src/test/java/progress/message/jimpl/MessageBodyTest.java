/*
 * Each test fills a body on a new message, passes it through received and checks what the
 * receiver's message reads, which exceptions its state and conversions raise, and, for bytes, how
 * reset and clearBody change the sender's own message.
 */
package progress.message.jimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import org.junit.jupiter.api.Test;

/**
 * The rules of the five message bodies that MessageBodyJobTest's trip through the stand-in does
 * not reach: a text of 64 KB or more, an object kept by value, the read and write states, and the
 * conversions and failures JMS gives each type. The trip here is through the envelope (marshal,
 * then the message the receiver builds from the envelope).
 */
class MessageBodyTest
{
    /** The message a receiver makes of what m would send. */
    private static Message received(Message m) throws JMSException
    {
        // A clone is marshalled, so m itself stays writable for the checks that follow the trip.
        Message sent = (Message) m.protectedClone();
        sent.marshal();
        // createMessage picks the body type from the envelope, so the casts in the tests also
        // check that the type survives.
        return Message.createMessage(sent.getEnvelope());
    }

    @Test
    void text() throws JMSException
    {
        TextMessage m = new TextMessage();
        StringBuilder big = new StringBuilder();
        // 70000 characters put the text over 64 KB, and the euro sign adds a character outside
        // ASCII.
        for (int i = 0; i < 70000; i++)
            big.append((char) ('a' + i % 26));
        m.setText(big + "\u20ac");
        TextMessage r = (TextMessage) received(m);
        assertEquals(big + "\u20ac", r.getText());
        // clearBody makes the read-only received message writable again.
        r.clearBody();
        r.setText("again");
        assertEquals("again", r.getText());
        // A text never set reads back as null, not as an empty string.
        assertNull(((TextMessage) received(new TextMessage())).getText());
    }

    @Test
    void object() throws JMSException
    {
        ObjectMessage m = new ObjectMessage();
        ArrayList list = new ArrayList(Collections.singletonList("one"));
        m.setObject(list);
        // The list changes after setObject, yet the receiver sees only "one": the object is kept
        // by value as it was when set.
        list.add("two");
        ObjectMessage r = (ObjectMessage) received(m);
        assertEquals(Collections.singletonList("one"), r.getObject());
        // Each getObject call returns a new copy.
        assertTrue(r.getObject() != r.getObject());
        assertThrows(MessageNotWriteableException.class, () -> r.setObject("x"));
    }

    @Test
    void bytesStates() throws JMSException
    {
        BytesMessage m = new BytesMessage();
        m.writeInt(7);
        // writeObject takes a boxed primitive such as Double; a plain Object is refused below with
        // MessageFormatException.
        m.writeObject(new Double(2.5));
        // A message being written cannot be read, not even for its length, until reset.
        assertThrows(MessageNotReadableException.class, () -> m.readInt());
        assertThrows(MessageNotReadableException.class, () -> m.getBodyLength());
        assertThrows(MessageFormatException.class, () -> m.writeObject(new Object()));

        BytesMessage r = (BytesMessage) received(m);
        assertEquals(7, r.readInt());
        assertEquals(2.5, r.readDouble());
        // Both values are read, so the body is used up and readBytes gives -1.
        assertEquals(-1, r.readBytes(new byte[2]));
        assertThrows(MessageNotWriteableException.class, () -> r.writeInt(1));

        // reset puts the sender's own message in read mode from the start; clearBody empties it
        // and returns it to write mode.
        m.reset();
        assertEquals(7, m.readInt());
        m.clearBody();
        m.writeByte((byte) 9);
        m.reset();
        assertEquals(9, m.readByte());
    }

    @Test
    void streamConversions() throws JMSException
    {
        StreamMessage m = new StreamMessage();
        m.writeString("x");
        m.writeBytes(new byte[] { 1, 2, 3 });
        m.writeObject(null);
        m.writeChar('c');
        assertThrows(MessageNotReadableException.class, () -> m.readString());

        StreamMessage r = (StreamMessage) received(m);
        // "x" cannot be read as an int; the failed read leaves the string in place, so readString
        // still gets it.
        assertThrows(NumberFormatException.class, () -> r.readInt());
        assertEquals("x", r.readString());
        // The next field is bytes, which cannot be read as a String.
        assertThrows(MessageFormatException.class, () -> r.readString());
        byte[] two = new byte[2];
        // The 3-byte field fills two bytes, readInt then fails mid-field, the next readBytes gets
        // the last 1 byte, and -1 marks the field's end.
        assertEquals(2, r.readBytes(two));
        assertThrows(MessageFormatException.class, () -> r.readInt());
        assertEquals(1, r.readBytes(two));
        assertEquals(-1, r.readBytes(two));
        // The null written with writeObject reads back as null.
        assertNull(r.readObject());
        assertEquals('c', r.readChar());
        assertThrows(MessageNotWriteableException.class, () -> r.writeInt(1));

        // reset rewinds the received message to its first field.
        r.reset();
        assertEquals("x", r.readString());
    }

    @Test
    void mapConversions() throws JMSException
    {
        MapMessage m = new MapMessage();
        m.setBytes("b", new byte[] { 4 });
        // setObject refuses a type outside those a map body holds.
        assertThrows(MessageFormatException.class, () -> m.setObject("o", new Object()));

        MapMessage r = (MapMessage) received(m);
        // A byte array cannot be read as a String; a missing name reads as false or null, but as
        // an int it raises NumberFormatException.
        assertThrows(MessageFormatException.class, () -> r.getString("b"));
        assertFalse(r.getBoolean("missing"));
        assertNull(r.getString("missing"));
        assertThrows(NumberFormatException.class, () -> r.getInt("missing"));
        assertThrows(MessageNotWriteableException.class, () -> r.setInt("x", 1));
    }
}
