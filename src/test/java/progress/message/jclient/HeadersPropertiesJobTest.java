/*
 * Sends one fully populated TextMessage and checks on the receiver its headers and property
 * conversions, then recover and redelivery, then expiry. The same CLIENT_ACKNOWLEDGE session both
 * produces and consumes on queue "headers", so recover applies to the message received by c. For
 * the expiry part, the first consumer is closed before two more messages are sent. Those messages
 * wait in the queue until a later consumer is created after 400 ms.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The headers a producer sets or the send sets (message ID, timestamp, priority, expiration
 * from the time to live, delivery mode) and the typed properties with their conversions reach the
 * receiver; an expired message is not delivered; a recovered message comes back redelivered.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class HeadersPropertiesJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    @Test
    void headersAndPropertiesComeBack() throws Exception
    {
        // With CLIENT_ACKNOWLEDGE the received message stays unacknowledged, so recover can bring
        // it back.
        Session s = m_standin.connect().createSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue q = s.createQueue("headers");
        MessageProducer p = s.createProducer(q);
        MessageConsumer c = s.createConsumer(q);

        TextMessage t = s.createTextMessage("h");
        t.setJMSCorrelationID("corr-1");
        t.setJMSType("order");
        t.setJMSReplyTo(s.createTopic("replies"));
        t.setBooleanProperty("bool", true);
        t.setByteProperty("byte", (byte) 3);
        t.setIntProperty("int", 42);
        t.setLongProperty("long", 1L << 40);
        t.setFloatProperty("float", 1.5f);
        t.setStringProperty("str", "17");
        t.setObjectProperty("obj", Short.valueOf((short) 9));
        t.setIntProperty("JMSXDeliveryCount", 5); // a JMSX name the client may not set: not sent
        // An empty name is rejected as soon as it is set, and an ArrayList is not an allowed
        // object property type.
        assertThrows(IllegalArgumentException.class, () -> t.setIntProperty("", 1));
        assertThrows(MessageFormatException.class, () -> t.setObjectProperty("list", new java.util.ArrayList()));
        long before = System.currentTimeMillis();
        // The send fixes priority 7 and a 60000 ms time to live, and writes message ID, timestamp
        // and expiration into t itself.
        p.send(t, DeliveryMode.PERSISTENT, 7, 60000);

        assertNotNull(t.getJMSMessageID());
        assertTrue(t.getJMSMessageID().startsWith("ID:"));
        assertTrue(t.getJMSTimestamp() >= before && t.getJMSTimestamp() <= System.currentTimeMillis());
        // Expiration is the send time plus the 60000 ms time to live, so it lies between before +
        // 60000 and now + 60000.
        assertTrue(t.getJMSExpiration() >= before + 60000 && t.getJMSExpiration() <= System.currentTimeMillis() + 60000);

        Message r = c.receive(10000);
        assertEquals(t.getJMSMessageID(), r.getJMSMessageID());
        assertEquals(t.getJMSTimestamp(), r.getJMSTimestamp());
        // A delta of 1000 ms lets the receiver's expiration differ slightly from the sender's.
        assertEquals(t.getJMSExpiration(), r.getJMSExpiration(), 1000);
        assertEquals(7, r.getJMSPriority());
        assertEquals(DeliveryMode.PERSISTENT, r.getJMSDeliveryMode());
        assertEquals("corr-1", r.getJMSCorrelationID());
        assertEquals("order", r.getJMSType());
        assertEquals("replies", ((javax.jms.Topic) r.getJMSReplyTo()).getTopicName());
        assertEquals("headers", ((Queue) r.getJMSDestination()).getQueueName());
        assertFalse(r.getJMSRedelivered());

        assertTrue(r.getBooleanProperty("bool"));
        // JMS conversions: the boolean reads as "true", the byte as long 3, the int as "42", the
        // float as double 1.5 exactly, and the string "17" as int 17.
        assertEquals("true", r.getStringProperty("bool"));
        assertEquals(3, r.getLongProperty("byte"));
        assertEquals(42, r.getIntProperty("int"));
        assertEquals("42", r.getStringProperty("int"));
        assertEquals(1L << 40, r.getLongProperty("long"));
        assertEquals(1.5, r.getDoubleProperty("float"));
        assertEquals(17, r.getIntProperty("str"));
        assertEquals(Short.valueOf((short) 9), r.getObjectProperty("obj"));
        // The receiver sees 1, not the 5 set above, because the client-set value was not sent.
        assertEquals(1, r.getIntProperty("JMSXDeliveryCount"));
        // Long to int and int to boolean are not allowed conversions, so both throw
        // MessageFormatException.
        assertThrows(MessageFormatException.class, () -> r.getIntProperty("long"));
        assertThrows(MessageFormatException.class, () -> r.getBooleanProperty("int"));
        // A missing property read as int throws NumberFormatException, as Integer.valueOf(null)
        // would, while read as a string it gives null.
        assertThrows(NumberFormatException.class, () -> r.getIntProperty("none"));
        assertNull(r.getStringProperty("none"));
        assertFalse(r.propertyExists("none"));
        // Properties of a received message are read-only.
        assertThrows(MessageNotWriteableException.class, () -> r.setIntProperty("int", 1));

        // Recover redelivers the unacknowledged message with the same ID, now flagged as
        // redelivered.
        s.recover();
        Message again = c.receive(10000);
        assertEquals(t.getJMSMessageID(), again.getJMSMessageID());
        assertTrue(again.getJMSRedelivered());
        // Acknowledged here so it is gone before the expiry part reads the queue.
        again.acknowledge();

        // a message whose time to live passes while it waits in the queue is not delivered
        c.close();
        // A 200 ms time to live with a 400 ms wait expires the first message in the queue; a time
        // to live of 0 means no expiry, so "stays" has expiration 0.
        p.send(s.createTextMessage("expires"), DeliveryMode.NON_PERSISTENT, 4, 200);
        p.send(s.createTextMessage("stays"), DeliveryMode.NON_PERSISTENT, 4, 0);
        Thread.sleep(400);
        MessageConsumer later = s.createConsumer(q);
        Message left = later.receive(10000);
        assertEquals("stays", ((TextMessage) left).getText());
        assertEquals(0, left.getJMSExpiration());
        assertEquals(DeliveryMode.NON_PERSISTENT, left.getJMSDeliveryMode());
        left.acknowledge();
        // Only "stays" was left; nothing else arrives within 300 ms.
        assertNull(later.receive(300));
    }
}
