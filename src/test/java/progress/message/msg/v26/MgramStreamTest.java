/*
 * Builds mgrams with MgramFactory and MgramCreator, writes them as bytes with the version 26
 * converter, reads them back and checks the fields. bytes writes each given mgram in turn to one
 * byte stream through a fresh converter. roundTrip reads one mgram back and requires that writing
 * it again gives identical bytes, so a field dropped or changed on either side fails. Later tests
 * read two mgrams from one stream and feed a wrong version byte.
 */
package progress.message.msg.v26;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.Subject;

/**
 * Mgrams built the way the client builds them go out as bytes and come back equal through the
 * converter that MgramFactory gives, as the client's sender and listener use it.
 */
@Timeout(10)
class MgramStreamTest
{
    /**
     * Each call returns a new, initialized converter, so no state carries over between a write and
     * a read.
     */
    private static IMgramConverter converter() throws Exception {
        IMgramConverter c = MgramFactory.getMgramConverter((byte)26);
        Hashtable props = new Hashtable();
        // TTE_TTL_CONVERT is set true for every converter here, for writing and reading alike.
        props.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
        c.initializeConverter(props);
        return c;
    }

    private static byte[] bytes(IMgram... mgrams) throws Exception {
        IMgramConverter c = converter();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (IMgram m : mgrams)
            c.deliver(m, -1, bos, null);
        return bos.toByteArray();
    }

    /** Reads one mgram and checks that it goes out again as the same bytes. */
    private static IMgram roundTrip(IMgram m) throws Exception {
        byte[] sent = bytes(m);
        // A separate converter reads, as a receiving side would.
        IMgram back = converter().createMgram(new ByteArrayInputStream(sent));
        // Equal bytes on rewrite show the read mgram holds every written field.
        assertArrayEquals(sent, bytes(back));
        return back;
    }

    private static IMgram publication(String subject, String body) {
        // Every publication has type 2, the subject with 3 as the second argument, and the body as
        // body's bytes in the platform default charset.
        IMgram m = MgramFactory.getMgramFactory().createMgram(true);
        m.setType((byte)2);
        m.setSubject(new Subject(subject), 3);
        m.setBody(body.getBytes());
        return m;
    }

    @Test
    void publishReadsBackEqual() throws Exception {
        IMgram m = publication("sports.news", "hello");
        m.setChannel(3);
        m.setPriority((byte)4);
        m.setGuarenteed(1234L);
        m.setJMSPersistent(true);
        m.setTxn(17);
        // The sideband data must exist before the correlation ID and properties are set on it.
        m.createSidebandDataIfNeeded();
        m.getSidebandData().setCorrelationID("corr-1");
        m.getSidebandData().getProperties().put("count", Integer.valueOf(5));
        m.getSidebandData().getProperties().put("name", "x");

        IMgram back = roundTrip(m);
        assertEquals(2, back.getType());
        assertEquals(3, back.getChannel());
        assertEquals(4, back.getPriority());
        // setGuarenteed(1234L) sets the flag and tracking number 1234; setTxn(17) sets hasTxn and
        // id 17.
        assertTrue(back.isGuarenteed() && back.isJMSPersistent() && back.hasTxn());
        assertEquals(1234L, back.getGuarenteedTrackingNum());
        assertEquals(17, back.getTxnId());
        assertEquals("sports.news", back.getSubject().getSubjectString());
        assertEquals("hello", new String(back.getRawBody()));
        // Properties come back with their types: count as an Integer, name as a String.
        assertEquals("corr-1", back.getSidebandDataReadOnly().getCorrelationID());
        assertEquals(Integer.valueOf(5), back.getSidebandDataReadOnly().getProperty("count"));
        assertEquals("x", back.getSidebandDataReadOnly().getProperty("name"));
    }

    @Test
    void timeToExpireTravelsAsTimeToLive() throws Exception {
        IMgram m = publication("t", "b");
        // The expiry is one minute ahead of now.
        long tte = System.currentTimeMillis() + 60000;
        m.setTTE(tte);
        // Read back without roundTrip, and the expiry is compared only to within 2000 ms of the
        // time set.
        IMgram back = converter().createMgram(new ByteArrayInputStream(bytes(m)));
        assertTrue(back.isTTE());
        assertTrue(Math.abs(back.getTTE() - tte) < 2000, "TTE " + back.getTTE() + " vs " + tte);
    }

    @Test
    void requestAndReplyCarryTheTracking() throws Exception {
        IMgram request = publication("$ISYS.admin.u.a.startDelivery", "req");
        // Tracking 77 and a reply subject; the reply below is built from the request as read back,
        // not from the original.
        request.setRequest(77, "$ISYS.USERS.startDelivery.u.a");
        IMgram readRequest = roundTrip(request);
        assertTrue(readRequest.isRequest());
        assertEquals("$ISYS.USERS.startDelivery.u.a", readRequest.getReplySubject().getSubjectString());

        IMgram reply = MgramFactory.getMgramFactory().createMgram(true);
        reply.setType((byte)2);
        // The reply's tracking comes back as 77 and its subject as the request's reply subject.
        reply.setReply(readRequest);
        reply.setBody(new byte[] { 1 });
        IMgram readReply = roundTrip(reply);
        assertTrue(readReply.isReply());
        assertEquals(77, readReply.getReplyTracking());
        assertEquals("$ISYS.USERS.startDelivery.u.a", readReply.getSubject().getSubjectString());
    }

    @Test
    void acksReadBackEqual() throws Exception {
        MgramFactory f = MgramFactory.getMgramFactory();
        // Read back: type 3, channel 2, tracking 55, client id 9, error 0, the guaranteed and
        // transaction flags, and tracking number 66.
        IMgram ack = roundTrip(f.buildAck(55L, 9L, (short)0, true, 66L, true, 4, 2));
        assertEquals(3, ack.getType());
        assertEquals(2, ack.getChannel());
        assertEquals(55L, ack.getAckHandle().getTrackingNumber());
        assertEquals(9L, ack.getAckHandle().getClientID());
        assertEquals(0, ack.getAckHandle().getErr());
        assertTrue(ack.isGuarenteed() && ack.hasTxn());
        assertEquals(66L, ack.getGuarenteedTrackingNum());

        // A negative error code, -3, survives the trip.
        IMgram qack = roundTrip(f.buildAck(8L, (short)-3, 1));
        assertEquals(-3, qack.getAckHandle().getErr());

        // 21 and 22 come back as receipt and storage tracking numbers, 5 as the transaction id,
        // with type 33.
        IMgram window = roundTrip(f.buildWindowAck(21L, 22L, (short)0, false, 0, true, 5, 1));
        assertEquals(33, window.getType());
        assertEquals(21L, window.getWindowAckHandle().getReceiptTrackingNumber());
        assertEquals(22L, window.getWindowAckHandle().getStorageTrackingNumber());
        assertEquals(5, window.getWindowAckHandle().getTxnId());

        // An ack list with one pub/sub ack and one queue ack; each sublist is checked by its first
        // element.
        IMgram list = f.buildAckList();
        list.getAckListHandle().addAck(31L, 1);
        list.getAckListHandle().addQAck(32L, 7L, false, 0, true, 9, 1);
        IMgram listBack = roundTrip(list);
        assertEquals(31L, ((IMgram)listBack.getAckListHandle().getPubSubList().iterator().next()).getAckHandle().getTrackingNumber());
        IMgram q = (IMgram)listBack.getAckListHandle().getPtpList().iterator().next();
        // The queue ack inside the list has type 14 and keeps client id 7.
        assertEquals(14, q.getType());
        assertEquals(7L, q.getAckHandle().getClientID());
    }

    @Test
    void versionMgramCarriesSessionAndStreamVersion() throws Exception {
        // The version mgram and a ping go into one stream; the first is read by
        // MgramFactory.createMgram, not by a converter.
        IMgram version = MgramFactory.getMgramFactory().buildVersionMgram(0);
        version.setStreamVersion((byte)1);
        version.setStreamFlags((byte)1);
        IMgram ping = MgramFactory.getMgramFactory().buildPingRequest(new byte[] { 9, 8 }, 0);

        InputStream in = new ByteArrayInputStream(bytes(version, ping));
        IMgram v = MgramFactory.getMgramFactory().createMgram(in);
        assertEquals(4, v.getType());
        // The stream version and flags set above come back as 1 and 1, with type 4, version 26 and
        // session version 30.
        assertEquals(26, v.getVersion());
        assertEquals(30, v.getSessionVersion());
        assertTrue(v.hasStreamVersion());
        assertEquals(1, v.getStreamVersion());
        assertEquals(1, v.getStreamFlags());

        // the session version byte is consumed: the next mgram starts right after it
        IMgram p = converter().createMgram(in);
        // The ping reads back as type 0 and a request.
        assertTrue(p.getType() == 0 && p.isRequest());
        // buildPingReply answers with the ping's body 9, 8, marked as a reply.
        IMgram pong = roundTrip(MgramCreator.buildPingReply(p));
        assertTrue(pong.isReply());
        assertArrayEquals(new byte[] { 9, 8 }, pong.getRawBody());
    }

    @Test
    void handshakeAndControlMgrams() throws Exception {
        // The connect body, bytes 1 and 30, is carried unchanged, with type 1.
        IMgram connect = roundTrip(MgramCreator.buildConnectMgram(new byte[] { 1, 30 }, 0));
        assertEquals(1, connect.getType());
        assertArrayEquals(new byte[] { 1, 30 }, connect.getRawBody());

        // State 2 and one local URL come back; null is passed as the third argument.
        IMgram fsn = roundTrip(new MgramCreator().buildFailoverStatusNotification(2, new String[] { "tcp://a:1" }, null));
        assertEquals(2, fsn.getFailoverStatusNotificationHandle().getState());
        assertEquals("tcp://a:1", fsn.getFailoverStatusNotificationHandle().getLocalURLs()[0]);

        // Error code -17 and info 3 survive the trip.
        IMgram err = roundTrip(MgramFactory.getMgramFactory().buildErrorMgram(-17, 3, null, 0));
        assertEquals(-17, err.getErrorHandle().getErrCode());
        assertEquals(3, err.getErrorHandle().getErrInfo());

        // The commit request keeps the commit subtype and 40 as its reply tracking.
        IMgram commit = roundTrip(MgramFactory.getMgramFactory().buildCommitTxnRequest(false, false, 12, 40, 99L, 1));
        assertEquals(MgramConstants.TX_REQUEST_COMMIT_SUBTYPE, commit.getTXNRequestHandle().getType());
        assertEquals(40, commit.getTXNRequestHandle().getReplyTracking());

        // 6 comes back as the minimum priority.
        IMgram flow = roundTrip(MgramFactory.getMgramFactory().buildFlowControlMgram((byte)6, 1));
        assertEquals(6, flow.getFlowControlHandle().getMinPriority());
    }

    @Test
    void batchAndOperationContainersCarryTheirMgrams() throws Exception {
        // The batch starts with one publication and a second is added through the operation
        // handle; read back, both are there in order, with type 27, txn 7, atomic and pub/sub.
        IMgram batch = MgramFactory.getMgramFactory().buildTxnBatchMgram(publication("q", "one"), 7);
        batch.getOperationHandle().addMgram(publication("q", "two"));
        IMgram back = roundTrip(batch);
        assertEquals(27, back.getType());
        assertTrue(back.getBatchHandle().isAtomic() && back.isPubSub());
        assertEquals(7, back.getTxnId());
        assertEquals(2, back.getBatchHandle().getBatchSize());
        Iterator it = back.getBatchHandle().getBatchIterator();
        assertEquals("one", new String(((IMgram)it.next()).getRawBody()));
        assertEquals("two", new String(((IMgram)it.next()).getRawBody()));

        // The rejection ack wraps the rejected publication: operation type 30, a payload that
        // starts with true, and the wrapped mgram's body.
        IMgram op = MgramCreator.buildRejectionAck(publication("q", "rejected"), 5, "why", 2);
        IMgram opBack = roundTrip(op);
        assertEquals(30, opBack.getOperationHandle().getOperationType());
        assertTrue(opBack.getPayloadInputStreamHandle().readBoolean());
        assertEquals("rejected", new String(((IMgram)opBack.getOperationHandle().getMgramList().getFirst()).getRawBody()));
    }

    @Test
    void otherVersionIsRefused() throws Exception {
        byte[] b = bytes(publication("t", "b"));
        // Overwriting the first byte with 25 in place of the converter's 26 makes the read fail
        // with a version mismatch.
        b[0] = 25;
        assertThrows(EMgramVersionMismatch.class, () -> converter().createMgram(new ByteArrayInputStream(b)));
    }
}
