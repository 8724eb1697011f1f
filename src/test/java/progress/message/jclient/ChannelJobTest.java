/*
 * Tests that a message carrying a ChannelImpl delivers a 200000-byte body, and that the receiving
 * connection lists the channel as unfinished until its data has been read. sendOnChannel fills
 * m_body with seeded random bytes and sends it from a separate "channel-sender" connection. The
 * receive-side tests therefore create their consumer first and compare what arrives against that
 * same array. Two further tests cover transacted sessions: the commit overload that refuses a
 * sequence number already reached, and a channel send being refused.
 */
package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import progress.message.jimpl.channel.ChannelImpl;

/**
 * A large body sent on a channel arrives whole; a channel its receiver left unfinished is
 * listed by another connection of the client, restored and finished there.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ChannelJobTest
{
    @RegisterExtension
    final Standin m_standin = new Standin();

    /**
     * Filled by sendOnChannel and compared against what the receiver reads; the fixed seed gives
     * it the same contents on every send.
     */
    private final byte[] m_body = new byte[200000];

    private progress.message.jimpl.Connection connect(String clientID) throws Exception
    {
        ConnectionFactory f = m_standin.factory();
        // The client ID is set on the factory before createConnection, so the connection carries
        // it from the start; the restore test depends on two connections sharing
        // "channel-receiver".
        f.setClientID(clientID);
        // The cast exposes the implementation's channel bookkeeping (hasUnfinishedChannels,
        // getUnfinishedChannelIDs, getChannel) that the tests query.
        return (progress.message.jimpl.Connection) m_standin.started(f.createConnection());
    }

    /** Sends a message announcing a channel that carries m_body; returns the channel's ID. */
    private String sendOnChannel(Queue q) throws Exception
    {
        // The bytes are written into the shared array before the ChannelImpl is built from it.
        new Random(15).nextBytes(m_body);
        progress.message.jimpl.Connection sender = connect("channel-sender");
        Session s = sender.createSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.TextMessage m = s.createTextMessage("the body follows on the channel");
        ChannelImpl ch = new ChannelImpl(m_body);
        ((progress.message.jimpl.Message) m).setChannel(ch);
        s.createProducer(q).send(m);
        assertFalse(sender.hasUnfinishedChannels(), "the sender's side is done once send returns");
        // The ID read from the sender's channel object is what the receiving side must report,
        // which ties the two ends together.
        return ch.getChannelID();
    }

    @Test
    void largeBodyOnAChannelArrivesWhole() throws Exception
    {
        progress.message.jimpl.Connection receiver = connect("channel-receiver");
        Session rs = receiver.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue q = rs.createQueue("channel.q");
        MessageConsumer c = rs.createConsumer(q);
        String id = sendOnChannel(q);

        progress.message.jimpl.Message got = (progress.message.jimpl.Message) c.receive(10000);
        assertEquals("the body follows on the channel", ((javax.jms.TextMessage) got).getText());
        assertThrows(javax.jms.IllegalStateException.class, got::getChannel); // not acknowledged yet
        // In CLIENT_ACKNOWLEDGE mode, acknowledging is what makes getChannel usable, as the
        // assertion above shows.
        got.acknowledge();
        ChannelImpl ch = (ChannelImpl) got.getChannel();
        assertEquals(id, ch.getChannelID());
        // A second getChannel returns the same object rather than a new one.
        assertSame(ch, got.getChannel());
        // Before getData is called, the channel appears exactly once in the receiving connection's
        // unfinished list.
        assertEquals(Collections.singletonList(id), Collections.list(receiver.getUnfinishedChannelIDs()));
        // Reading the data finishes the channel: afterwards it is off the unfinished list, and
        // getChannel(id) gives null.
        assertArrayEquals(m_body, ch.getData());
        assertFalse(receiver.hasUnfinishedChannels());
        assertNull(receiver.getChannel(id));
    }

    @Test
    void channelOfAnAutoAcknowledgedMessageOpens() throws Exception
    {
        // With AUTO_ACKNOWLEDGE, getChannel works straight after receive without an explicit
        // acknowledge, unlike the CLIENT_ACKNOWLEDGE case.
        Session rs = connect("channel-auto").createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = rs.createQueue("channel.auto");
        MessageConsumer c = rs.createConsumer(q);
        String id = sendOnChannel(q);
        ChannelImpl ch = (ChannelImpl) ((progress.message.jimpl.Message) c.receive(10000)).getChannel();
        assertEquals(id, ch.getChannelID());
        assertArrayEquals(m_body, ch.getData());
    }

    @Test
    void unfinishedChannelIsListedAndFinishedByAnotherConnectionOfTheClient() throws Exception
    {
        // The client ID matches the one used by the second connection below, which is how that
        // connection sees this one's channel.
        progress.message.jimpl.Connection first = connect("channel-receiver");
        Session rs = first.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue q = rs.createQueue("channel.q2");
        MessageConsumer c = rs.createConsumer(q);
        String id = sendOnChannel(q);
        progress.message.jimpl.Message got = (progress.message.jimpl.Message) c.receive(10000);
        got.acknowledge();
        ChannelImpl taken = (ChannelImpl) got.getChannel();
        first.close(); // before the body was read

        progress.message.jimpl.Connection again = connect("channel-receiver");
        assertTrue(again.hasUnfinishedChannel(id));
        // The listed channel equals the object taken on the first connection, since list equality
        // compares elements with equals.
        assertEquals(Collections.singletonList(taken), Collections.list(again.getUnfinishedChannels()));
        ChannelImpl restored = (ChannelImpl) again.getChannel(id);
        // The restored channel stays unfinished until getData reads the whole body; only then does
        // the connection stop listing it.
        assertFalse(restored.isFinished());
        assertArrayEquals(m_body, restored.getData());
        assertTrue(restored.isFinished());
        assertFalse(again.hasUnfinishedChannel(id));
    }

    @Test
    void channelCommitOfASequenceAlreadyReachedIsRefusedAsADuplicate() throws Exception
    {
        progress.message.jimpl.Connection c = connect("channel-dup");
        progress.message.jimpl.Session s =
            (progress.message.jimpl.Session) c.createSession(true, Session.SESSION_TRANSACTED);
        Queue q = s.createQueue("channel.dup");
        MessageProducer p = s.createProducer(q);
        p.send(s.createTextMessage("chunk 0"));
        // The fourth argument acts as a sequence for channel "ch". Committing 0 succeeds, a second
        // commit at 0 is refused with code -18, and 1 is accepted afterwards.
        s.commit("ch", 0, true, 0, "ch");
        p.send(s.createTextMessage("chunk 0 again"));
        // The refused commit rolls back "chunk 0 again", so the receives below see only chunk 0
        // and chunk 1, then nothing within 500 ms.
        javax.jms.JMSException e =
            assertThrows(javax.jms.TransactionRolledBackException.class, () -> s.commit("ch", 0, true, 0, "ch"));
        assertEquals("-18", e.getErrorCode());
        p.send(s.createTextMessage("chunk 1"));
        s.commit("ch", 0, true, 1, "ch");

        // A separate non-transacted session reads back what the transacted commits delivered.
        Session rs = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer r = rs.createConsumer(q);
        assertEquals("chunk 0", ((javax.jms.TextMessage) r.receive(5000)).getText());
        assertEquals("chunk 1", ((javax.jms.TextMessage) r.receive(5000)).getText());
        assertNull(r.receive(500));
    }

    @Test
    void channelSendIsRefusedInATransactedSession() throws Exception
    {
        progress.message.jimpl.Connection c = connect("channel-tx");
        Session s = c.createSession(true, Session.SESSION_TRANSACTED);
        javax.jms.Message m = s.createMessage();
        ((progress.message.jimpl.Message) m).setChannel(new ChannelImpl(new byte[10]));
        MessageProducer p = s.createProducer(s.createQueue("channel.tx"));
        // The send is refused before any channel is registered, so the connection has nothing
        // unfinished afterwards.
        assertThrows(javax.jms.IllegalStateException.class, () -> p.send(m));
        assertFalse(c.hasUnfinishedChannels());
    }
}
