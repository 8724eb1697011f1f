/*
 * Sends one message of each body kind through a single queue on the Standin broker and checks the
 * received copy: text, bytes, map, stream and object bodies, then the XML and multipart messages
 * that the implementation's Session creates. connect opens the session, producer and consumer
 * before each test, and trip sends a message and receives it back with a matching ID, so every
 * check reads the received copy rather than the sent one. Each message is taken off the queue
 * before the next is sent.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Each body type (and the XML and multipart messages of XMessageFactory) comes back through
 * the stand-in as it was sent: its items in order, the typed reads and conversions, and the
 * failures JMS gives for a read past the end or of the wrong type.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class MessageBodyJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    /**
     * Shared by trip and the test; one queue carries every message, so each trip must receive
     * before the next send.
     */
    private Session m_session;
    private MessageProducer m_producer;
    private MessageConsumer m_consumer;

    @BeforeEach
    void connect() throws Exception
    {
        // connect returns a started connection, so the receive in trip gets messages without
        // another start call.
        m_session = m_standin.connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Queue q = m_session.createQueue("bodies");
        m_producer = m_session.createProducer(q);
        m_consumer = m_session.createConsumer(q);
    }

    private javax.jms.Message trip(javax.jms.Message m) throws Exception
    {
        m_producer.send(m);
        javax.jms.Message r = m_consumer.receive(10000);
        // Matching IDs show the receive got this message and not some other one.
        assertEquals(m.getJMSMessageID(), r.getJMSMessageID());
        return r;
    }

    @Test
    void everyBodyTypeComesBack() throws Exception
    {
        TextMessage t = (TextMessage) trip(m_session.createTextMessage("gr\u00fc\u00dfe \u20ac"));
        assertEquals("gr\u00fc\u00dfe \u20ac", t.getText());
        // A received body is read-only until clearBody, so setText throws.
        assertThrows(MessageNotWriteableException.class, () -> t.setText("x"));

        BytesMessage b = m_session.createBytesMessage();
        b.writeInt(-7);
        b.writeUTF("two");
        b.writeDouble(2.5);
        b.writeBytes(new byte[] { 1, 2, 3 });
        BytesMessage rb = (BytesMessage) trip(b);
        // 4 bytes for the int, 5 for writeUTF's 2-byte length plus the 3 bytes of "two", 8 for the
        // double and 3 raw bytes: 20 in all.
        assertEquals(4 + 5 + 8 + 3, rb.getBodyLength());
        assertEquals(-7, rb.readInt());
        assertEquals("two", rb.readUTF());
        assertEquals(2.5, rb.readDouble());
        byte[] two = new byte[2];
        // readBytes fills at most the array's length and returns the count: 2 of the 3 remaining
        // bytes, then the last 1, which lands in two[0]; a further read is past the end.
        assertEquals(2, rb.readBytes(two));
        assertEquals(1, rb.readBytes(two));
        assertEquals(3, two[0]);
        assertThrows(MessageEOFException.class, () -> rb.readByte());

        MapMessage m = m_session.createMapMessage();
        m.setInt("int", 12);
        m.setString("str", "34");
        m.setBoolean("bool", true);
        m.setBytes("bytes", new byte[] { 5 });
        MapMessage rm = (MapMessage) trip(m);
        assertEquals(new HashSet(Arrays.asList("int", "str", "bool", "bytes")), new HashSet(java.util.Collections.list(rm.getMapNames())));
        // JMS map conversions: an int reads as long or String and the String "34" as int, while
        // int to short and boolean to int are not allowed and throw MessageFormatException.
        assertEquals(12L, rm.getLong("int"));
        assertEquals("12", rm.getString("int"));
        assertEquals(34, rm.getInt("str"));
        assertTrue(rm.getBoolean("bool"));
        assertArrayEquals(new byte[] { 5 }, rm.getBytes("bytes"));
        assertThrows(MessageFormatException.class, () -> rm.getShort("int"));
        assertThrows(MessageFormatException.class, () -> rm.getInt("bool"));
        assertFalse(rm.itemExists("none"));

        StreamMessage s = m_session.createStreamMessage();
        s.writeShort((short) 5);
        s.writeString("6");
        s.writeBoolean(true);
        s.writeFloat(1.5f);
        StreamMessage rs = (StreamMessage) trip(s);
        // A failed stream read does not move the position, so after readByte refuses the short 5,
        // readInt still gets it; "6" reads as long, true as the String "true", the float fails as
        // int but reads as double 1.5, and readObject past the last item throws
        // MessageEOFException.
        assertThrows(MessageFormatException.class, () -> rs.readByte());
        assertEquals(5, rs.readInt());
        assertEquals(6L, rs.readLong());
        assertEquals("true", rs.readString());
        assertThrows(MessageFormatException.class, () -> rs.readInt());
        assertEquals(1.5, rs.readDouble());
        assertThrows(MessageEOFException.class, () -> rs.readObject());

        ObjectMessage o = (ObjectMessage) trip(m_session.createObjectMessage(new java.util.ArrayList(Arrays.asList("a", 1))));
        // List equality compares elements, so the serialized ArrayList must come back with its
        // order and values.
        assertEquals(Arrays.asList("a", 1), o.getObject());

        // XML and multipart messages come from the implementation's Session, hence the cast.
        progress.message.jimpl.Session js = (progress.message.jimpl.Session) m_session;
        javax.jms.Message x = trip(js.createXMLMessage("<a><b>1</b></a>"));
        assertTrue(x instanceof XMLMessage);
        assertEquals("<a><b>1</b></a>", ((TextMessage) x).getText());

        MultipartMessage mp = js.createMultipartMessage();
        // One part of raw bytes with a content type and one wrapping a JMS text message, which the
        // received copy must tell apart through isMessagePart.
        mp.addPart(new Part("plain".getBytes("UTF-8"), "text/plain"));
        mp.addPart(mp.createMessagePart(m_session.createTextMessage("inner"), "jms/text"));
        javax.jms.Message r = trip(mp);
        assertTrue(r instanceof MultipartMessage);
        MultipartMessage rmp = (MultipartMessage) r;
        assertEquals(2, rmp.getPartCount());
        assertFalse(rmp.getPart(0).isMessagePart());
        assertEquals("plain", new String(rmp.getPart(0).getContentBytes(), "UTF-8"));
        assertEquals("text/plain", rmp.getPart(0).getContentType());
        assertTrue(rmp.getPart(1).isMessagePart());
        assertEquals("inner", ((TextMessage) ((MessagePart) rmp.getPart(1)).getMessage()).getText());
        // The received multipart body is read-only like the others; clearBody empties it and makes
        // it writable, leaving only the one new part.
        assertThrows(MessageNotWriteableException.class, () -> rmp.addPart(new Part(new byte[0], "x")));
        rmp.clearBody();
        rmp.addPart(new Part(new byte[] { 7 }, "one"));
        assertEquals(1, rmp.getPartCount());

        // Every trip consumed its message, so nothing is left on the queue.
        assertNull(m_consumer.receiveNoWait());
    }
}
