package progress.message.jimpl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
 * The bodies of the five message types: what is written comes back after the trip through the
 * envelope (marshal, then the message the receiver builds from the envelope), in the read and
 * write states and with the conversions JMS gives each type.
 */
class MessageBodyTest
{
    /** The message a receiver makes of what m would send. */
    private static Message received(Message m) throws JMSException
    {
        Message sent = (Message) m.protectedClone();
        sent.marshal();
        return Message.createMessage(sent.getEnvelope());
    }

    @Test
    void text() throws JMSException
    {
        TextMessage m = new TextMessage();
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 70000; i++)
            big.append((char) ('a' + i % 26));
        m.setText(big + "\u20ac");
        TextMessage r = (TextMessage) received(m);
        assertEquals(big + "\u20ac", r.getText());
        assertThrows(MessageNotWriteableException.class, () -> r.setText("x"));
        r.clearBody();
        r.setText("again");
        assertEquals("again", r.getText());
        assertNull(((TextMessage) received(new TextMessage())).getText());
    }

    @Test
    void object() throws JMSException
    {
        ObjectMessage m = new ObjectMessage();
        ArrayList list = new ArrayList(Collections.singletonList("one"));
        m.setObject(list);
        list.add("two");
        ObjectMessage r = (ObjectMessage) received(m);
        assertEquals(Collections.singletonList("one"), r.getObject());
        assertTrue(r.getObject() != r.getObject());
        assertThrows(MessageNotWriteableException.class, () -> r.setObject("x"));
    }

    @Test
    void bytesStatesAndRoundTrip() throws JMSException
    {
        BytesMessage m = new BytesMessage();
        m.writeInt(7);
        m.writeUTF("h\u00e9");
        m.writeObject(new Double(2.5));
        m.writeBytes(new byte[] { 1, 2, 3 });
        assertThrows(MessageNotReadableException.class, () -> m.readInt());
        assertThrows(MessageNotReadableException.class, () -> m.getBodyLength());

        BytesMessage r = (BytesMessage) received(m);
        assertEquals(4 + 2 + 3 + 8 + 3, r.getBodyLength());
        assertEquals(7, r.readInt());
        assertEquals("h\u00e9", r.readUTF());
        assertEquals(2.5, r.readDouble());
        byte[] two = new byte[2];
        assertEquals(2, r.readBytes(two));
        assertEquals(1, r.readBytes(two));
        assertEquals(3, two[0]);
        assertEquals(-1, r.readBytes(two));
        assertThrows(MessageEOFException.class, () -> r.readByte());
        assertThrows(MessageNotWriteableException.class, () -> r.writeInt(1));
        assertThrows(MessageFormatException.class, () -> m.writeObject(new Object()));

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
        m.writeInt(5);
        m.writeString("12");
        m.writeString("x");
        m.writeBytes(new byte[] { 1, 2, 3 });
        m.writeObject(null);
        m.writeFloat(1.5f);
        m.writeChar('c');
        assertThrows(MessageNotReadableException.class, () -> m.readInt());

        StreamMessage r = (StreamMessage) received(m);
        // int: not readable as short; a failed read leaves the position
        assertThrows(MessageFormatException.class, () -> r.readShort());
        assertEquals(5L, r.readLong());
        assertEquals(12, r.readInt());
        assertThrows(NumberFormatException.class, () -> r.readInt());
        assertEquals("x", r.readString());
        assertThrows(MessageFormatException.class, () -> r.readString());
        byte[] two = new byte[2];
        assertEquals(2, r.readBytes(two));
        assertThrows(MessageFormatException.class, () -> r.readInt());
        assertEquals(1, r.readBytes(two));
        assertEquals(-1, r.readBytes(two));
        assertNull(r.readObject());
        assertEquals(1.5, r.readDouble());
        assertEquals('c', r.readChar());
        assertThrows(MessageEOFException.class, () -> r.readBoolean());
        assertThrows(MessageNotWriteableException.class, () -> r.writeInt(1));

        r.reset();
        assertEquals("5", r.readString());
    }

    @Test
    void mapConversions() throws JMSException
    {
        MapMessage m = new MapMessage();
        m.setShort("s", (short) 3);
        m.setString("n", "42");
        m.setBytes("b", new byte[] { 4 });
        m.setBoolean("t", true);
        assertThrows(MessageFormatException.class, () -> m.setObject("o", new Object()));

        MapMessage r = (MapMessage) received(m);
        assertEquals(3, r.getInt("s"));
        assertEquals("3", r.getString("s"));
        assertThrows(MessageFormatException.class, () -> r.getByte("s"));
        assertEquals(42L, r.getLong("n"));
        assertThrows(MessageFormatException.class, () -> r.getString("b"));
        assertArrayEquals(new byte[] { 4 }, r.getBytes("b"));
        assertEquals("true", r.getString("t"));
        assertFalse(r.getBoolean("missing"));
        assertNull(r.getString("missing"));
        assertThrows(NumberFormatException.class, () -> r.getInt("missing"));
        assertTrue(r.itemExists("n"));
        assertEquals(4, Collections.list(r.getMapNames()).size());
        assertThrows(MessageNotWriteableException.class, () -> r.setInt("x", 1));
    }
}
