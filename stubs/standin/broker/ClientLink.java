// STAND-IN for the real broker, which can't be had: see StandinBroker.
package standin.broker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import progress.message.msg.IAckListHandle;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IMgram;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.v26.Mgram;
import progress.message.msg.v26.MgramCreator;
import progress.message.msg.v26.PTPFlowControlPayload;
import progress.message.net.ISocket;
import progress.message.strm.StreamFactory;
import progress.message.util.WrappedDataInputStream;
import progress.message.xa.XidImpl;
import progress.message.zclient.BrokerConnectParms;
import progress.message.zclient.ClientConnectHandshaker;
import progress.message.zclient.ConnectData;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * One client socket at the stand-in broker: the VERSION exchange and the switch to the segmented
 * stream, the connect handshake, then every mgram the client sends, on all its channels. Mgrams
 * to the client go through a queue that a writer thread empties, so the broker never waits on a
 * socket while it routes.
 */
final class ClientLink
{
    private static final int BUF = 8192;
    private static final int MAX_BUF = 65536;
    private static final int HANDSHAKE_TIMEOUT = 60000;
    private static final IMgram CLOSE = new Mgram(true);

    private final StandinBroker m_broker;
    private final ISocket m_socket;
    private final MgramCreator m_reader = StandinBroker.newConverter();
    private final MgramCreator m_writer = StandinBroker.newConverter();
    private final LinkedBlockingQueue m_out = new LinkedBlockingQueue();
    private final Map m_channels = new HashMap();   // Integer -> BChannel
    private final long m_socketId;
    private InputStream m_is;
    private OutputStream m_os;
    private Thread m_readerThread;
    private Thread m_writerThread;
    private volatile boolean m_closed = false;

    ClientLink(StandinBroker broker, ISocket socket)
    {
        m_broker = broker;
        m_socket = socket;
        m_socketId = broker.nextClientId();
    }

    void start()
    {
        m_readerThread = new Thread("standin-link-" + m_socketId) {
            public void run() { readLoop(); }
        };
        m_readerThread.setDaemon(true);
        m_readerThread.start();
    }

    void close()
    {
        if (m_closed)
            return;
        m_closed = true;
        try {
            m_socket.close();
        } catch (IOException e) {
            // gone anyway
        }
        m_out.offer(CLOSE);
        if (!m_broker.m_ft.suspend(this))
            discard();
    }

    /** Closes the channels of a link that is closed (and not kept for its client to resume). */
    void discard()
    {
        Object[] chans;
        synchronized (m_channels) {
            chans = m_channels.values().toArray();
            m_channels.clear();
        }
        for (int i = 0; i < chans.length; i++)
            m_broker.channelClosed((BChannel) chans[i]);
        m_broker.linkClosed(this);
    }

    /** Queues a mgram for the client. */
    void send(IMgram m)
    {
        if (!m_closed)
            m_out.offer(m);
    }

    private void writeNow(IMgram m) throws IOException
    {
        m_writer.deliver(m, -1, m_os, null);
        m_os.flush();
    }

    private void writeLoop()
    {
        try {
            while (true) {
                IMgram m = (IMgram) m_out.take();
                if (m == CLOSE)
                    return;
                if (StandinBroker.DEBUG)
                    System.err.println("stand-in broker: " + m_socketId + " sends type " + m.getType() + " on channel "
                                       + m.getChannel() + (m.hasSubject() ? " " + m.getSubject().getSubjectString() : "") + (m.hasTxn() ? " tid " + m.getTxnId() : "")
                               + (m.isGuarenteed() ? " trk " + m.getGuarenteedTrackingNum() : ""));
                m_writer.deliver(m, -1, m_os, null);
                if (m_out.isEmpty())
                    m_os.flush();
            }
        } catch (InterruptedException e) {
            // closing
        } catch (IOException e) {
            close();
        }
    }

    // ---------------------------------------------------------------------------------- handshake

    private void readLoop()
    {
        try {
            handshake();
            while (!m_closed)
                handle(m_reader.createMgram(m_is));
        } catch (EOFException e) {
            if (StandinBroker.DEBUG)
                e.printStackTrace();
        } catch (SocketException e) {
            if (StandinBroker.DEBUG)
                e.printStackTrace();
        } catch (Exception e) {
            if (StandinBroker.DEBUG)
                e.printStackTrace();
            else if (!m_closed)
                System.err.println("stand-in broker: connection " + m_socketId + " dropped: " + e);
        } finally {
            close();
        }
    }

    private void handshake() throws Exception
    {
        m_socket.setSoTimeout(HANDSHAKE_TIMEOUT);
        m_is = StreamFactory.getListenerInputStream(m_socket, MAX_BUF, 0, BUF, true);
        m_os = StreamFactory.getSenderOutputStream(m_socket, MAX_BUF, 0, BUF, true);

        IMgram version = m_reader.createMgram(m_is);
        if (version.getType() != 4)
            throw new IOException("first mgram is not VERSION but type " + version.getType());
        byte sessionVer = (byte) Math.min(version.getSessionVersion(), SessionConfig.SESSION_VER);
        byte streamVer = version.hasStreamVersion() ? version.getStreamVersion() : 0;
        byte streamFlags = version.hasStreamVersion() ? version.getStreamFlags() : 0;
        writeNow(version.hasStreamVersion()
                 ? MgramCreator.buildVersionMgram(0, Mgram.CURR_VERSION, sessionVer, streamVer, streamFlags)
                 : MgramCreator.buildVersionMgram(0, Mgram.CURR_VERSION, sessionVer));
        StreamFactory.setupSegmentedStream(m_is, streamVer, streamFlags, m_socket, MAX_BUF, 0, BUF);
        StreamFactory.setupSegmentedStream(m_os, streamVer, streamFlags, m_socket, MAX_BUF, 0, BUF);

        IMgram hello = nextConnectMgram();
        if (ClientConnectHandshaker.getSubtype(hello) != ClientConnectHandshaker.CLIENT_HELLO)
            throw new IOException("expected CLIENT_HELLO");
        byte[] hb = hello.getRawBody();
        short options = hb.length >= 4 ? (short) (((hb[2] & 0xFF) << 8) | (hb[3] & 0xFF)) : 0;
        boolean faultTolerant = (options & ClientConnectHandshaker.OPT_FAULT_TOLERANCE) != 0;

        if (sessionVer >= 25)
            writeNow(new MgramCreator().buildFailoverStatusNotification(1, new String[0], new String[0]));
        // The broker's side of ClientConnectHandshaker's CONNECT mgrams (its layout).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] nonce = null;
        if (m_broker.m_users != null) {
            nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            out.writeByte(ClientConnectHandshaker.BROKER_HELLO);
            out.writeShort(nonce.length);
            out.write(nonce);
        } else {
            out.writeByte(ClientConnectHandshaker.SEC_DISABLED);
        }
        writeNow(MgramCreator.buildConnectMgram(bytes.toByteArray(), 0));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(nextConnectMgram().getRawBody()));
        if (in.readByte() != ClientConnectHandshaker.CLIENT_ID)
            throw new IOException("expected CLIENT_ID");
        in.readByte(); // flags
        String uid = in.readUTF();
        String appid = in.readUTF();
        byte[] proof = new byte[in.readUnsignedShort()];
        in.readFully(proof);
        if (nonce != null) {
            String password = (String) m_broker.m_users.get(uid);
            if (password == null || !MessageDigest.isEqual(proof, ClientConnectHandshaker.passwordProof(password, nonce))) {
                writeNow(MgramCreator.buildErrorMgram(-25, 0, null, 0));
                throw new EOFException("user " + uid + " not let in");
            }
        }
        BChannel ch0;
        try {
            ch0 = m_broker.m_ft.hello(this, hb, options);
        } catch (FaultTolerance.NotResumable e) {
            writeNow(MgramCreator.buildErrorMgram(-39, 126, null, 0));
            throw e;
        }
        if (ch0 == null)
            ch0 = new BChannel(this, 0, uid, appid, m_broker.nextClientId(), m_broker.m_nodeName);
        synchronized (m_channels) {
            m_channels.put(Integer.valueOf(0), ch0);
        }
        bytes.reset();
        out.writeByte(ClientConnectHandshaker.SUCCESS);
        new ConnectData(ch0.context, m_socketId, new BrokerConnectParms(faultTolerant, false, 0L)).serialize(out, sessionVer);
        writeNow(MgramCreator.buildConnectMgram(bytes.toByteArray(), 0));
        writeNow(MgramCreator.buildPingRequest(new byte[0], 0));
        m_socket.setSoTimeout(0);

        m_writerThread = new Thread("standin-writer-" + m_socketId) {
            public void run() { writeLoop(); }
        };
        m_writerThread.setDaemon(true);
        m_writerThread.start();
    }

    /** The next CONNECT mgram; pings in between are answered. */
    private IMgram nextConnectMgram() throws Exception
    {
        while (true) {
            IMgram m = m_reader.createMgram(m_is);
            if (m.getType() == 1)
                return m;
            if (m.getType() == 0 && m.isRequest())
                writeNow(MgramCreator.buildPingReply(m));
            else if (m.getType() != 0)
                throw new IOException("unexpected mgram type " + m.getType() + " in the handshake");
        }
    }

    // ---------------------------------------------------------------------------------- mgrams

    long socketId()
    {
        return m_socketId;
    }

    /** Takes over a channel of a link whose client resumed on this one. */
    void adopt(BChannel ch)
    {
        synchronized (m_channels) {
            m_channels.put(Integer.valueOf(ch.channel), ch);
        }
    }

    /** The open channels, a snapshot. */
    Object[] channels()
    {
        synchronized (m_channels) {
            return m_channels.values().toArray();
        }
    }

    private BChannel channel(int ch)
    {
        synchronized (m_channels) {
            return (BChannel) m_channels.get(Integer.valueOf(ch));
        }
    }

    private void handle(IMgram m) throws Exception
    {
        if (StandinBroker.DEBUG)
            System.err.println("stand-in broker: " + m_socketId + " got type " + m.getType() + " on channel " + m.getChannel()
                               + (m.hasSubject() ? " " + m.getSubject().getSubjectString() : ""));
        BChannel ch = channel(m.getChannel());
        if (ch == null && m.getType() != 0 && m.getType() != 37)
            return; // on a channel that is not open (any more): nothing to do
        switch (m.getType()) {
        case 0:
            if (m.isRequest())
                send(MgramCreator.buildPingReply(m));
            break;
        case 2:
        case 12:
            handleMessage(ch, m);
            break;
        case 3:
        case 14:
            handleAck(ch, m);
            break;
        case 27:
            handleBatch(ch, m);
            break;
        case 28:
            handleAckList(ch, m);
            break;
        case 25:
            handleOperation(ch, m);
            break;
        case 7:
            disconnect(ch);
            break;
        case 8:
            handleTxn(m);
            break;
        case 26:
            handleXa(m);
            break;
        case 37:
            // The client's answer to RESUME_BEGIN: the resume is complete.
            if (m.getPTPFlowControlHandle().getSubType() == 3)
                sendPTPFlowControl(m.getChannel(), m.getPTPFlowControlHandle().getFlowSubject(), (byte) 4);
            break;
        default:
            // flow control (6) and the rest ask nothing of this broker
            break;
        }
    }

    private void ack(IMgram m, short err)
    {
        send(MgramCreator.buildAck(m.getGuarenteedTrackingNum(), -1, err, m.getChannel()));
    }

    private void handleMessage(BChannel ch, IMgram m) throws Exception
    {
        if (!m.hasSubject())
            return;
        String subject = m.getSubject().getSubjectString();
        if (subject.startsWith(SessionConfig.ADMIN_PREFIX + ".")) {
            if (m.isGuarenteed())
                ack(m, (short) 0);
            admin(ch, m, subject.substring(subject.lastIndexOf('.') + 1));
            return;
        }
        if (m.hasTxn()) {
            m_broker.txn(ch, m.getTxnId()).sends.add(m);
        } else if (!m_broker.route(m, ch)) {
            // The queue is full (the sender is held by PTP flow control): refuse this message.
            IMgram nack = MgramCreator.buildAck(m.getGuarenteedTrackingNum(), -1, (short) 0, m.getChannel());
            nack.setType((byte) 20);
            send(nack);
            return;
        }
        if (m.isGuarenteed())
            ack(m, (short) 0);
    }

    /**
     * A batch of sends (type 27): sent in a transaction (the transaction manager is used), its
     * sends wait for the commit; else the batch is the whole transaction, routed at once. Like a
     * commit, it is not held by PTP flow control (only the container is acknowledged).
     */
    private void handleBatch(BChannel ch, IMgram batch) throws Exception
    {
        synchronized (m_broker) {
            for (Iterator it = batch.getOperationHandle().getMgramList().iterator(); it.hasNext(); ) {
                IMgram m = (IMgram) it.next();
                if (batch.hasTxn())
                    m_broker.txn(ch, batch.getTxnId()).sends.add(m);
                else
                    m_broker.route(m, null);
            }
        }
        if (batch.isGuarenteed())
            ack(batch, (short) 0);
    }

    private void handleAck(BChannel ch, IMgram a)
    {
        long tracking = a.getAckHandle().getTrackingNumber();
        if (a.hasTxn()) // acknowledged in a transaction: applied on commit
            m_broker.txn(ch, a.getTxnId()).acks.add(Long.valueOf(tracking));
        else
            m_broker.acknowledged(ch, tracking);
        if (a.isGuarenteed()) {
            // a synchronous ack waits for the broker's ack of it
            IMgram ackAck = MgramCreator.buildAck(a.getGuarenteedTrackingNum(), -1, (short) 0, a.getChannel());
            ackAck.setType(a.getType());
            send(ackAck);
        }
    }

    private void handleAckList(BChannel ch, IMgram m)
    {
        IAckListHandle l = m.getAckListHandle();
        for (Iterator it = l.getPtpList().iterator(); it.hasNext(); )
            handleAck(ch, (IMgram) it.next());
        for (Iterator it = l.getPubSubList().iterator(); it.hasNext(); )
            handleAck(ch, (IMgram) it.next());
        if (m.isGuarenteed()) // a synchronous ack list waits for the broker's ack, on its acks' channel
            send(MgramCreator.buildAck(m.getGuarenteedTrackingNum(), -1, (short) 0, ackChannel(m)));
    }

    /** The channel of an ack list's acks (the list's own when it holds none). */
    private static int ackChannel(IMgram m)
    {
        IAckListHandle l = m.getAckListHandle();
        java.util.Collection acks = l.getPtpList().isEmpty() ? l.getPubSubList() : l.getPtpList();
        return acks.isEmpty() ? m.getChannel() : ((IMgram) acks.iterator().next()).getChannel();
    }

    /**
     * An operation (25), such as zclient.Session.processUndeliverable's: the ack lists it holds
     * are applied (an undeliverable message leaves its queue), then it is acknowledged, on the
     * channel of the acks it holds (where the sender waits for it).
     */
    private void handleOperation(BChannel ch, IMgram op)
    {
        int channel = op.getChannel();
        for (Iterator it = op.getOperationHandle().getMgramList().iterator(); it.hasNext(); ) {
            IMgram m = (IMgram) it.next();
            if (m.getType() == 28) {
                handleAckList(ch, m);
                channel = ackChannel(m);
            }
        }
        if (op.isGuarenteed())
            send(MgramCreator.buildAck(op.getGuarenteedTrackingNum(), -1, (short) 0, channel));
    }

    private void disconnect(BChannel ch)
    {
        synchronized (m_channels) {
            m_channels.remove(Integer.valueOf(ch.channel));
        }
        m_broker.channelClosed(ch);
        IMgram reply = new Mgram(true);
        reply.setType((byte) 7);
        ((Mgram) reply).setRequestReplyType(3);
        reply.setPriority((byte) 11);
        reply.setChannel(ch.channel);
        reply.setBody(new byte[1]);
        send(reply);
    }

    /** Begin, commit or roll back; the reply carries the tid of the transaction that follows. */
    private void handleTxn(IMgram m)
    {
        ITXNRequestHandle h = m.getTXNRequestHandle();
        short code = m_broker.m_duplicates.check((progress.message.msg.v26.TXNRequestPayload) h); // 7: a duplicate "no dup" commit
        if (h.getType() == MgramConstants.TX_REQUEST_ABORT_SUBTYPE || code != 0)
            m_broker.abort(h.getTID(), false);
        else if (Duplicates.commits(h.getType()))
            m_broker.commit(h.getTID()); // a transaction nothing was sent in is unknown here: committed all the same
        send(MgramCreator.buildTxnReply(code, m_broker.nextTid(), h.getReplyTracking(), m.getChannel()));
    }

    /**
     * An XA operation on a global transaction (0 start, 1 end, 2 prepare, 3 commit, 4 join,
     * 5 resume, 6 suspend, 7 rollback); the reply code is 0, 11 for a start of a known xid, 12 for
     * an unknown xid (zclient.Session maps it to EXAThereIsNoXidException in every XA operation; a
     * 2 would make commitWork report a broker rollback and rollbackWork drop the session's own
     * transaction), then the transaction's tid.
     */
    private void handleXa(IMgram m)
    {
        IExtendedTXNRequestHandle h = m.getExtendedTXNRequestHandle();
        int op = h.getOp();
        Integer tid = m_broker.xaTid(h.getXid());
        short code = 0;
        int replyTid = tid == null ? h.getTID() : tid.intValue();
        if (op == 0) {
            if (tid != null)
                code = 11;
            else
                replyTid = m_broker.xaStart(h.getXid());
        } else if (tid == null) {
            code = 12;
        } else if (op == 2) {
            m_broker.xaPrepared(h.getXid());
        } else if (op == 3 || op == 7) {
            m_broker.xaEnd(h.getXid());
            if (op == 3)
                m_broker.commit(tid.intValue());
            else
                m_broker.abort(tid.intValue(), true);
            replyTid = m_broker.nextTid();
        }
        send(MgramCreator.buildTxnReply(code, replyTid, h.getReplyTracking(), m.getChannel()));
    }

    void sendPTPFlowControl(int channel, ISubject flowSubject, byte subType)
    {
        Mgram m = new Mgram(true);
        m.setType((byte) 37);
        m.setPriority((byte) 12);
        m.setChannel(channel);
        PTPFlowControlPayload p = new PTPFlowControlPayload(m);
        m.setPayload(p);
        p.setSubType(subType);
        p.setPubSub(false);
        p.setFlowSubject(flowSubject);
        p.setRouting(null);
        m.sync();
        send(m);
    }

    // ---------------------------------------------------------------------------------- admin

    /** Answers a request with a NORMAL reply carrying the request's reply tracking. */
    private void reply(IMgram request, Message body)
    {
        if (!request.isRequest())
            return; // a publish, not a request: nothing to answer
        IMgram r = new Mgram(true);
        r.setType((byte) 2);
        r.setReply(request);
        r.setPriority((byte) 10);
        r.setChannel(request.getChannel());
        r.setBody(body.getBody());
        send(r);
    }

    private void admin(BChannel ch, IMgram m, String op) throws IOException
    {
        Message in = new Message(m.getRawBody());
        Message out = new Message();
        if (op.equals("getRoutingNodeName")) {
            out.writeBoolean(true);
            out.writeUTF(m_broker.m_nodeName);
        } else if (op.equals("getConnectionID")) {
            long connId = m_broker.nextClientId();
            m_broker.m_temps.connectionId(connId, this);
            out.writeLong(1L);
            out.writeLong(connId);
        } else if (op.equals("startDelivery")) {
            m_broker.startDelivery(ch);
            out.writeInt(0);
        } else if (op.equals("stopDelivery")) {
            m_broker.stopDelivery(ch);
            out.writeInt(0);
        } else if (op.equals("subscribeP28")) {
            ISubject s = Subject.createFromStream(new WrappedDataInputStream(in));
            Label.unserialize(in);
            String selector = in.readUTF();
            in.readInt();
            byte flags = in.readByte();
            out.writeInt(m_broker.subscribe(ch, s.getSubjectString(), (flags & 4) != 0, selector, (flags & 1) != 0));
        } else if (op.equals("unsubscribeP28")) {
            m_broker.unsubscribe(ch, Subject.createFromStream(new WrappedDataInputStream(in)).getSubjectString());
            out.writeInt(0);
        } else if (op.equals("unsubscribeAll")) {
            m_broker.unsubscribeAll(ch);
            out.writeInt(0);
        } else if (op.equals("checkUnsubscribeDurable") || op.equals("unsubscribeDurable")) {
            String name = in.readUTF();
            String clientId = in.readUTF();
            String appid = SessionConfig.createDurableAppid(clientId, name, false);
            if (op.equals("checkUnsubscribeDurable"))
                out.writeInt(m_broker.durableInUse(ch.uid, appid) ? 129 : 0);
            else {
                int rc = m_broker.unsubscribeDurable(ch.uid, appid);
                if (rc == 157) // none of that name: a connection consumer's ($CC$ form)?
                    rc = m_broker.unsubscribeDurable(ch.uid, SessionConfig.createDurableAppid(clientId, name, true));
                out.writeInt(rc);
            }
        } else if (op.equals("tunnelingChannel")) {
            tunnel(in, out);
        } else if (op.equals("openSender")) {
            answer(out, !m_broker.m_temps.isGone(in.readUTF()), "no such destination", 3005); // a deleted temporary queue
        } else if (op.equals("setTempQueue")) {
            answer(out, m_broker.addTempQueue(in.readUTF(), this), "temporary queue exists", -1);
        } else if (op.equals("delTempQueue")) {
            answer(out, m_broker.deleteTempQueue(in.readUTF(), this), "no such temporary queue", -1);
        } else if (op.equals("browseQueue")) {
            String queue = in.readUTF();
            if (in.readBoolean())
                in.readUTF();
            Selection selection = new Selection();
            selection.add(in.readUTF(), true);
            List l = m_broker.browse(queue, selection, in.readInt(), in.readInt());
            out.writeBoolean(true);
            out.writeInt(l.size());
            for (int i = 0; i < l.size(); i++) {
                byte[] b = m_broker.toBytes((IMgram) l.get(i));
                out.writeInt(b.length);
                out.write(b);
            }
        } else if (op.equals("ackAndForward")) {
            String queue = in.readUTF();
            if (in.readBoolean())
                in.readUTF();
            in.readUTF(); // client ID
            long tracking = in.readLong();
            in.readBoolean(); // the received message was persistent
            int rc = m_broker.ackAndForward(ch, tracking, queue, in.readInt(), in.readInt(), in.readLong());
            answer(out, rc == 0, rc == 3005 ? "no such destination" : "no such delivery: " + tracking, rc);
        } else if (op.equals("getPreparedGlobalTransactions")) {
            List xids = m_broker.xaPreparedList();
            out.writeInt(xids.size());
            for (int i = 0; i < xids.size(); i++)
                out.writeObject(xids.get(i));
        } else if (op.equals("isThereXid")) {
            try {
                out.writeBoolean(m_broker.xaTid((XidImpl) in.readObject()) != null);
            } catch (ClassNotFoundException e) {
                out.writeBoolean(false);
            }
        } else if (op.equals("LG")) {
            ch.lgEnabled = in.readBoolean();
            ch.lgNodeType = in.readInt();
            m_broker.lgPublished(ch);
        } else {
            answer(out, false, "operation not supported by the stand-in broker: " + op, -1);
        }
        reply(m, out);
        m_broker.m_ft.replied(this);
    }

    /** An admin reply's status: true, or false with the error text and code. */
    private static void answer(Message out, boolean ok, String error, int code) throws IOException
    {
        out.writeBoolean(ok);
        if (!ok) {
            out.writeUTF(error);
            out.writeInt(code);
        }
    }

    /**
     * Opens a sub-channel: long socketId, UTF uid, UTF appid, int channel, long parentId, short
     * flags, short ackMode. Reply: true and the channel's security context, or false, int error,
     * UTF text, byte 0 (no other appid to try).
     */
    private void tunnel(Message in, Message out) throws IOException
    {
        in.readLong();
        String uid = in.readUTF();
        String appid = in.readUTF();
        int channel = in.readInt();
        in.readLong();
        if (m_broker.m_ft.retunnel(this, channel(channel), appid, in.readShort())) {
            out.writeBoolean(true);
            channel(channel).context.serialize(out);
            return;
        }
        if (appid.startsWith(SessionConfig.JMS_DURABLE_APPID_PREFIX) && m_broker.durableInUse(uid, appid)) {
            out.writeBoolean(false);
            out.writeInt(-17);
            out.writeUTF("durable subscription " + appid + " is in use");
            out.writeByte(0);
            return;
        }
        BChannel ch = new BChannel(this, channel, uid, appid, m_broker.nextClientId(), m_broker.m_nodeName);
        BChannel old;
        synchronized (m_channels) {
            old = (BChannel) m_channels.put(Integer.valueOf(channel), ch);
        }
        if (old != null)
            m_broker.channelClosed(old);
        out.writeBoolean(true);
        ch.context.serialize(out);
    }
}
