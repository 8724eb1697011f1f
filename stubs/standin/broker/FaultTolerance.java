// STAND-IN for the real broker, which can't be had: see StandinBroker.
package standin.broker;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import progress.message.msg.IMgram;
import progress.message.zclient.ClientConnectHandshaker;

/**
 * Fault tolerant connections at the stand-in broker. A client that connects with the fault
 * tolerance option of its CLIENT_HELLO is kept when its link drops: its channels, with their
 * subscriptions and what was delivered to them and not acknowledged, wait for the reconnect
 * timeout that the client's connect parms carry (ClientConnectParms; 60 s without them; -1 no
 * end). A client that connects again within it and resumes (the resume option and the dropped
 * link's socket id) takes the channels over on its new link: channel 0 at once, each sub-channel
 * when the client tunnels it again with the recovery flag. What was sent and not acknowledged is
 * sent again, marked redelivered, and delivery goes on. A resume of a link that is not kept (its
 * timeout ran out, or another broker run) fails as not resumable: -39, reason 126 (broker state
 * discarded).
 */
final class FaultTolerance
{
    private static final long DEFAULT_RECONNECT_TIMEOUT = 60000L;

    /** A resume of a link that is not kept. */
    static final class NotResumable extends EOFException
    {
        NotResumable(long socketId)
        {
            super("connection " + socketId + " is not kept: not resumable");
        }
    }

    /** A dropped link, kept for its client. */
    private static final class Kept
    {
        final ClientLink link;
        final Set started = new HashSet();   // BChannel: delivery was started when the link dropped
        TimerTask expiry;

        Kept(ClientLink link)
        {
            this.link = link;
        }
    }

    private final StandinBroker m_broker;
    // All guarded by the broker.
    private final Map m_timeouts = new HashMap();   // ClientLink of a FT client -> Long reconnect timeout (ms)
    private final Map m_kept = new HashMap();       // Long socket id -> Kept
    private final Map m_resuming = new HashMap();   // ClientLink -> Kept it took over
    private final Map m_retunnelled = new HashMap(); // ClientLink -> List BChannel, to resume once the reply is out
    private final Timer m_timer = new Timer("standin-ft", true);
    private boolean m_closing = false;

    FaultTolerance(StandinBroker broker)
    {
        m_broker = broker;
    }

    /**
     * A link's CLIENT_HELLO body and its options, once its user is let in: a fault tolerant
     * client is noted; a resume takes the kept link's channels over and returns its channel 0.
     * Null for a new connection.
     */
    BChannel hello(ClientLink link, byte[] hello, short options) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(hello));
        in.skipBytes(4); // CLIENT_HELLO, the session version and the options
        long timeout = DEFAULT_RECONNECT_TIMEOUT;
        long resumeSocketId = -1;
        if ((options & ClientConnectHandshaker.OPT_PREFERENCES) != 0)
            in.readUTF();
        if ((options & ClientConnectHandshaker.OPT_CONNECT_PARMS) != 0) {
            // ClientConnectParms: long txBufferSize, long reconnectTimeout, int, int, long resumeSocketId, long seqNr
            in.readLong();
            timeout = in.readLong();
            in.readInt();
            in.readInt();
            resumeSocketId = in.readLong();
        }
        synchronized (m_broker) {
            if ((options & ClientConnectHandshaker.OPT_FAULT_TOLERANCE) != 0 && timeout != 0)
                m_timeouts.put(link, Long.valueOf(timeout));
            if ((options & ClientConnectHandshaker.OPT_RESUME) == 0)
                return null;
            Kept k = (Kept) m_kept.remove(Long.valueOf(resumeSocketId));
            if (k == null) {
                m_timeouts.remove(link); // a refused resume keeps nothing
                throw new NotResumable(resumeSocketId);
            }
            if (k.expiry != null)
                k.expiry.cancel();
            BChannel ch0 = null;
            Object[] chans = k.link.channels();
            for (int i = 0; i < chans.length; i++) {
                BChannel ch = (BChannel) chans[i];
                ch.link = link;
                link.adopt(ch);
                if (ch.channel == 0)
                    ch0 = ch;
            }
            m_resuming.put(link, k);
            if (ch0 != null)
                resume(ch0, k);
            return ch0;
        }
    }

    /**
     * A tunnelingChannel request with the recovery flag for a channel the link took over: true
     * (the channel is answered as it is, and resumes once the reply is out).
     */
    boolean retunnel(ClientLink link, BChannel ch, String appid, short flags)
    {
        synchronized (m_broker) {
            if ((flags & 4) == 0 || ch == null || !ch.appid.equals(appid) || !m_resuming.containsKey(link))
                return false;
            List l = (List) m_retunnelled.get(link);
            if (l == null)
                m_retunnelled.put(link, l = new ArrayList());
            l.add(ch);
            return true;
        }
    }

    /** An admin reply of the link is out: the channels it tunnelled again resume. */
    void replied(ClientLink link)
    {
        synchronized (m_broker) {
            List l = (List) m_retunnelled.remove(link);
            for (int i = 0; l != null && i < l.size(); i++)
                resume((BChannel) l.get(i), (Kept) m_resuming.get(link));
        }
    }

    /**
     * Sends again what was sent to the channel and not acknowledged, and starts its delivery if it
     * was started; what is still held was never sent, and goes out once, when delivery starts.
     */
    private void resume(BChannel ch, Kept k)
    {
        Set held = new HashSet();
        for (Iterator it = ch.held.iterator(); it.hasNext(); )
            held.add(Long.valueOf(((IMgram) it.next()).getGuarenteedTrackingNum()));
        for (Iterator it = ch.unacked.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            if (held.contains(e.getKey()))
                continue;
            IMgram out = m_broker.outgoing(ch, ((StandinBroker.Delivery) e.getValue()).mgram, ((Long) e.getKey()).longValue());
            out.setSuccessor(true);
            ch.link.send(out);
        }
        if (k.started.remove(ch))
            m_broker.startDelivery(ch);
    }

    /**
     * The link dropped: a fault tolerant client's link is kept (its channels take no delivery
     * meanwhile) and true returned; false when it is to be closed.
     */
    boolean suspend(ClientLink link)
    {
        synchronized (m_broker) {
            m_resuming.remove(link);
            m_retunnelled.remove(link);
            Long timeout = (Long) m_timeouts.remove(link);
            if (timeout == null || m_closing)
                return false;
            final Kept k = new Kept(link);
            Object[] chans = link.channels();
            for (int i = 0; i < chans.length; i++) {
                BChannel ch = (BChannel) chans[i];
                if (ch.started)
                    k.started.add(ch);
                m_broker.stopDelivery(ch);
            }
            final Long id = Long.valueOf(link.socketId());
            m_kept.put(id, k);
            if (timeout.longValue() > 0) {
                k.expiry = new TimerTask() {
                    public void run() {
                        synchronized (m_broker) {
                            if (m_kept.get(id) != k)
                                return;
                            m_kept.remove(id);
                        }
                        k.link.discard();
                    }
                };
                m_timer.schedule(k.expiry, timeout.longValue());
            }
            return true;
        }
    }

    /** The broker closes: no link is kept any more. */
    void close()
    {
        List kept;
        synchronized (m_broker) {
            m_closing = true;
            kept = new ArrayList(m_kept.values());
            m_kept.clear();
        }
        m_timer.cancel();
        for (int i = 0; i < kept.size(); i++)
            ((Kept) kept.get(i)).link.discard();
    }
}
