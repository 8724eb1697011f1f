// STAND-IN for the real broker, which can't be had: a plain in-memory program that lets the
// messaging client run (the example, the tests). It is not the product's broker and not a rebuild
// of it.
package standin.broker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import progress.message.msg.IMgram;
import progress.message.msg.MgramConstants;
import progress.message.msg.v26.MgramCreator;
import progress.message.net.ProgressSocketFactory;
import progress.message.xa.XidImpl;
import progress.message.zclient.Subject;

/**
 * The stand-in broker: listens on a loopback TCP port, speaks the connect handshake of
 * zclient.ClientConnectHandshaker and routes what its clients send: topics to every matching
 * subscriber ('*' one level, '#' any number of levels), queues ("$Q.name") to one receiver each,
 * durable subscriptions kept while their subscriber is away, transactions, temporary queues.
 * Everything is held in memory; nothing survives a restart of the program. stop() and restart()
 * take it down and back up on the same ports within the program, as a broker restart that keeps
 * its state; fault tolerant clients resume their connections (FaultTolerance).
 * <p>
 * Settings, as args "name=value" or system properties "standin.name": port (default 2506; 0 takes
 * a free port), httpPort (the HTTP tunnel's port, through ProgressEvsServerSocket; none set: no HTTP
 * port; 0 takes a free port), users ("user:password,user2:password2"; none set lets anyone in), queueMaxSize
 * (messages a queue holds before senders are held by PTP flow control; 0 = no limit).
 */
public class StandinBroker
{
    /** System property standin.debug: print what the broker reads and why links drop. */
    static final boolean DEBUG = Boolean.getBoolean("standin.debug");

    final int m_queueMaxSize;
    /** user -> password; null lets anyone in. */
    final Map m_users;
    final String m_nodeName = "standin";

    private ServerSocket m_server;
    private Thread m_acceptThread;
    private HttpListener m_http;
    final FaultTolerance m_ft = new FaultTolerance(this);
    private volatile boolean m_closed = false;
    private final Set m_links = new HashSet();

    // The routing state; all of it is guarded by this broker.
    private final List m_subs = new ArrayList();             // Sub
    private final Map m_queues = new HashMap();              // queue name -> BQueue
    private final Map m_durables = new HashMap();            // uid/appid -> Durable
    private final Map m_txns = new HashMap();                // Integer tid -> Txn
    final TemporaryDestinations m_temps = new TemporaryDestinations();
    final Duplicates m_duplicates = new Duplicates();
    private long m_nextTracking = 1;
    private long m_nextClientId = 1;
    private int m_nextTid = 1;

    public static void main(String[] args) throws IOException
    {
        StandinBroker b = start(args);
        System.out.println("Stand-in broker (not the real broker) listening on tcp://127.0.0.1:" + b.getPort()
                           + (b.m_http == null ? "" : " and http://127.0.0.1:" + b.getHttpPort())
                           + (b.m_users == null ? ", anyone is let in" : ", users " + b.m_users.keySet()));
    }

    /** Starts a broker with these settings; it runs until close(). */
    public static StandinBroker start(String[] args) throws IOException
    {
        Properties p = new Properties();
        for (Iterator it = System.getProperties().keySet().iterator(); it.hasNext(); ) {
            String k = String.valueOf(it.next());
            if (k.startsWith("standin."))
                p.setProperty(k.substring("standin.".length()), System.getProperty(k));
        }
        for (int i = 0; args != null && i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0)
                throw new IllegalArgumentException("setting is not name=value: " + args[i]);
            p.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        return new StandinBroker(p);
    }

    StandinBroker(Properties p) throws IOException
    {
        m_queueMaxSize = Integer.parseInt(p.getProperty("queueMaxSize", "0"));
        String users = p.getProperty("users", "").trim();
        if (users.length() == 0) {
            m_users = null;
        } else {
            m_users = new HashMap();
            String[] pairs = users.split(",");
            for (int i = 0; i < pairs.length; i++) {
                int c = pairs[i].indexOf(':');
                if (c < 0)
                    m_users.put(pairs[i].trim(), "");
                else
                    m_users.put(pairs[i].substring(0, c).trim(), pairs[i].substring(c + 1));
            }
        }
        int port = Integer.parseInt(p.getProperty("port", "2506"));
        String httpPort = p.getProperty("httpPort", "").trim();
        listen(port, httpPort.length() == 0 ? -1 : Integer.parseInt(httpPort));
    }

    /** Listens on the TCP port and, unless it is -1, on the HTTP port. */
    private void listen(int port, int httpPort) throws IOException
    {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        m_server = server;
        m_acceptThread = new Thread("standin-accept-" + getPort()) {
            public void run() { acceptLoop(server); }
        };
        m_closed = false;
        m_acceptThread.start();
        m_http = httpPort < 0 ? null : new HttpListener(this, httpPort);
    }

    public int getPort()
    {
        return m_server.getLocalPort();
    }

    /** The HTTP port; -1 when none is set. */
    public int getHttpPort()
    {
        return m_http == null ? -1 : m_http.getPort();
    }

    /** Stops listening and drops every client connection; nothing is kept. */
    public void close()
    {
        m_ft.close();
        stop();
    }

    /**
     * Goes down as a broker does: stops listening and drops every client link. What it holds stays:
     * fault tolerant connections wait for their clients to resume until their reconnect timeout.
     */
    public void stop()
    {
        m_closed = true;
        try {
            m_server.close();
        } catch (IOException e) {
            // closing anyway
        }
        if (m_http != null)
            m_http.close();
        List links;
        synchronized (this) {
            links = new ArrayList(m_links);
        }
        for (int i = 0; i < links.size(); i++)
            ((ClientLink) links.get(i)).close();
        try {
            m_acceptThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Comes back after stop(): listens again on the same ports. */
    public void restart() throws IOException
    {
        listen(getPort(), getHttpPort());
    }

    private void acceptLoop(ServerSocket server)
    {
        while (!m_closed) {
            Socket s;
            try {
                s = server.accept();
                s.setTcpNoDelay(true);
            } catch (IOException e) {
                if (!m_closed)
                    System.err.println("stand-in broker: accept failed: " + e);
                return;
            }
            linkAccepted(new ClientLink(this, new ProgressSocketFactory.TcpSocket(s)));
        }
    }

    /** Serves a link accepted on the TCP or the HTTP port (closed at once if the broker is closing). */
    void linkAccepted(ClientLink link)
    {
        synchronized (this) {
            if (m_closed) {
                link.close();
                return;
            }
            m_links.add(link);
        }
        link.start();
    }

    synchronized void linkClosed(ClientLink link)
    {
        m_links.remove(link);
        for (Iterator it = m_queues.values().iterator(); it.hasNext(); ) {
            BQueue q = (BQueue) it.next();
            if (q.owner == link) {
                it.remove();
                m_temps.gone(q.name);
            }
        }
        m_temps.linkClosed(link);
    }

    // ---------------------------------------------------------------------------------- codec

    /** A converter for one reader or writer, set up as the client sets up its own. */
    static MgramCreator newConverter()
    {
        MgramCreator c = new MgramCreator();
        Hashtable props = new Hashtable();
        props.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
        c.initializeConverter(props);
        return c;
    }

    private final MgramCreator m_copier = newConverter();

    /** An independent copy of a mgram (its wire form read back). */
    synchronized IMgram copy(IMgram m)
    {
        try {
            return m_copier.createMgram(new ByteArrayInputStream(toBytes(m)));
        } catch (IOException e) {
            throw new IllegalStateException("mgram copy: " + e);
        }
    }

    synchronized byte[] toBytes(IMgram m) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m_copier.deliver(m, -1, out, null);
        return out.toByteArray();
    }

    /** Each instrumentation setting the clients published (their LG admin messages), in order. */
    private final List m_lgSettings = new ArrayList(); // "enabled nodeType"

    synchronized void lgPublished(BChannel ch)
    {
        m_lgSettings.add(ch.lgEnabled + " " + ch.lgNodeType);
    }

    /** The instrumentation settings published so far, in order: "enabled nodeType" each. */
    public synchronized List getLGSettings()
    {
        return new ArrayList(m_lgSettings);
    }

    synchronized long nextClientId()
    {
        return m_nextClientId++;
    }

    // ---------------------------------------------------------------------------------- names

    /** "$Q.node::name" and "$Q.name" name the same queue here: the key is "name". */
    static String queueName(String subject)
    {
        String s = subject.startsWith("$Q.") ? subject.substring(3) : subject;
        int r = s.indexOf("::");
        return r >= 0 ? s.substring(r + 2) : s;
    }

    static boolean isQueueSubject(String subject)
    {
        return subject.startsWith("$Q.");
    }

    /**
     * Subject pattern match: '*' is one level, '#' any number of levels (none too). A publish to
     * a multi-topic names its topics joined by ','; it matches when one of them does.
     */
    static boolean matches(String pattern, String subject)
    {
        String[] topics = subject.split(",");
        for (int i = 0; i < topics.length; i++)
            if (match(pattern.split("\\.", -1), 0, topics[i].split("\\.", -1), 0))
                return true;
        return false;
    }

    private static boolean match(String[] p, int i, String[] s, int j)
    {
        if (i == p.length)
            return j == s.length;
        if (p[i].equals("#")) {
            for (int k = j; k <= s.length; k++)
                if (match(p, i + 1, s, k))
                    return true;
            return false;
        }
        if (j == s.length)
            return false;
        if (!p[i].equals("*") && !p[i].equals(s[j]))
            return false;
        return match(p, i + 1, s, j + 1);
    }

    // ---------------------------------------------------------------------------------- routing

    /** A subscription of a channel: a topic pattern, a queue receiver or a durable subscription. */
    static final class Sub
    {
        final BChannel channel;
        final String subject;
        final boolean queue;
        final Durable durable;
        final Selection selection = new Selection();

        Sub(BChannel channel, String subject, Durable durable)
        {
            this.channel = channel;
            this.subject = queueNameOrSubject(subject);
            this.queue = isQueueSubject(subject);
            this.durable = durable;
        }

        private static String queueNameOrSubject(String s)
        {
            return isQueueSubject(s) ? queueName(s) : s;
        }

        /** True for the channel's subscription to this subject (a queue's by its name). */
        boolean is(BChannel ch, String subject)
        {
            return channel == ch && queue == isQueueSubject(subject) && this.subject.equals(queueNameOrSubject(subject));
        }
    }

    /** A queue: what waits for a receiver, and the senders held by flow control. */
    static final class BQueue
    {
        final String name;
        final ClientLink owner;                   // a temporary queue's connection, else null
        final LinkedList pending = new LinkedList(); // IMgram, in order
        int unacked = 0;
        int nextReceiver = 0;
        final Map blocked = new HashMap();        // BChannel -> ISubject flow subject

        BQueue(String name, ClientLink owner)
        {
            this.name = name;
            this.owner = owner;
        }
    }

    /** A durable subscription: its subject and what is kept for it while no subscriber is there. */
    static final class Durable
    {
        final String key;
        String subject;
        BChannel active;
        final LinkedList kept = new LinkedList(); // IMgram
        String selector = "";
        Selection selection = null; // of its last subscriber: what is kept while it is away

        Durable(String key, String subject)
        {
            this.key = key;
            this.subject = subject;
        }
    }

    /**
     * A broker transaction: its sends and acknowledgements, applied on commit. It is kept until
     * it is committed or rolled back, also when its channel closes.
     */
    static final class Txn
    {
        final BChannel channel;
        final List sends = new ArrayList();   // IMgram
        final List acks = new ArrayList();    // Long tracking

        Txn(BChannel channel)
        {
            this.channel = channel;
        }
    }

    /** What a channel has been handed and not yet acknowledged. */
    static final class Delivery
    {
        final IMgram mgram;   // as the sender sent it
        final BQueue queue;
        final Durable durable;

        Delivery(IMgram mgram, BQueue queue, Durable durable)
        {
            this.mgram = mgram;
            this.queue = queue;
            this.durable = durable;
        }
    }

    synchronized BQueue queue(String name, boolean create)
    {
        BQueue q = (BQueue) m_queues.get(name);
        if (q == null && create) {
            q = new BQueue(name, null);
            m_queues.put(name, q);
        }
        return q;
    }

    synchronized boolean addTempQueue(String subject, ClientLink owner)
    {
        String name = queueName(subject);
        if (m_queues.containsKey(name))
            return false;
        m_queues.put(name, new BQueue(name, owner));
        m_temps.created(name);
        return true;
    }

    synchronized boolean deleteTempQueue(String subject, ClientLink owner)
    {
        BQueue q = (BQueue) m_queues.get(queueName(subject));
        if (q == null || q.owner != owner)
            return false;
        m_queues.remove(q.name);
        m_temps.gone(q.name);
        return true;
    }

    /**
     * Subscribes a channel: 0 on success, else the error status of the subscribe reply. A
     * durable subscription (jms flag) is keyed by the channel's uid and appid. The message
     * selector is applied here for a queue or when atBroker is set.
     */
    synchronized int subscribe(BChannel ch, String subject, boolean durable, String selector, boolean atBroker)
    {
        if (isQueueSubject(subject)) {
            BQueue q = (BQueue) m_queues.get(queueName(subject));
            if (q != null && q.owner != null && q.owner != ch.link)
                return -1; // another connection's temporary queue
            if (q == null && m_temps.isGone(queueName(subject)))
                return -1;
            if (q == null)
                queue(queueName(subject), true);
        } else if (!m_temps.mayConsume(subject, ch.link)) {
            return -1; // another connection's temporary topic
        }
        Durable d = null;
        if (durable && !isQueueSubject(subject)) {
            String key = durableKey(ch.uid, ch.appid);
            d = (Durable) m_durables.get(key);
            if (d != null && (!d.subject.equals(subject) || !d.selector.equals(selector))) {
                d.kept.clear(); // a new topic or selector starts the subscription afresh
                d.subject = subject;
            }
            if (d == null) {
                d = new Durable(key, subject);
                m_durables.put(key, d);
            }
            d.active = ch;
        }
        for (int i = 0; i < m_subs.size(); i++) {
            Sub s = (Sub) m_subs.get(i);
            if (s.is(ch, subject))
                return select(s, selector, atBroker);
        }
        Sub sub = new Sub(ch, subject, d);
        if (select(sub, selector, atBroker) != 0)
            return -1;
        m_subs.add(sub);
        if (d != null) {
            d.selector = selector;
            d.selection = sub.selection;
            while (!d.kept.isEmpty())
                deliver(ch, (IMgram) d.kept.removeFirst(), null, d);
        }
        if (isQueueSubject(subject))
            dispatch(queue(queueName(subject), true));
        return 0;
    }

    /** Adds the subscribe's selector to the subscription: 0, or -1 for a selector that does not parse. */
    private static int select(Sub s, String selector, boolean atBroker)
    {
        return s.selection.add(selector, atBroker || s.queue) ? 0 : -1;
    }

    synchronized void unsubscribe(BChannel ch, String subject)
    {
        for (Iterator it = m_subs.iterator(); it.hasNext(); ) {
            Sub s = (Sub) it.next();
            if (s.is(ch, subject)) {
                it.remove();
                if (s.durable != null)
                    s.durable.active = null;
            }
        }
    }

    synchronized void unsubscribeAll(BChannel ch)
    {
        for (Iterator it = m_subs.iterator(); it.hasNext(); ) {
            Sub s = (Sub) it.next();
            if (s.channel == ch) {
                it.remove();
                if (s.durable != null && s.durable.active == ch)
                    s.durable.active = null;
            }
        }
    }

    /** A durable subscription is keyed by its user and appid. */
    private static String durableKey(String uid, String appid)
    {
        return uid + "/" + appid;
    }

    /** Ends a durable subscription: 0, 129 while a subscriber is on it, 157 when there is none. */
    synchronized int unsubscribeDurable(String uid, String appid)
    {
        Durable d = (Durable) m_durables.get(durableKey(uid, appid));
        if (d == null)
            return 157;
        if (d.active != null)
            return 129;
        m_durables.remove(d.key);
        return 0;
    }

    /** True when a durable subscription's appid is in use by a channel now. */
    synchronized boolean durableInUse(String uid, String appid)
    {
        Durable d = (Durable) m_durables.get(durableKey(uid, appid));
        return d != null && d.active != null && !d.active.closed;
    }

    /**
     * A message a client sent (outside a transaction, or its transaction committed): to every
     * matching subscriber of a topic, or into its queue. False when the queue is full: the
     * sender is then held by PTP flow control until the queue has room.
     */
    synchronized boolean route(IMgram m, BChannel from)
    {
        String subject = m.getSubject().getSubjectString();
        if (expired(m))
            return true; // expired on the way
        if (isQueueSubject(subject)) {
            if (m_temps.isGone(queueName(subject)))
                return true; // a deleted temporary queue takes nothing
            BQueue q = queue(queueName(subject), true);
            if (m_queueMaxSize > 0 && from != null && q.pending.size() + q.unacked >= m_queueMaxSize) {
                block(q, from, m.getSubject());
                return false;
            }
            q.pending.addLast(m);
            dispatch(q);
            return true;
        }
        Set durablesDone = new HashSet();
        Set channelsDone = new HashSet(); // a session's subscriptions that overlap (a multi-topic's) get one copy
        for (int i = 0; i < m_subs.size(); i++) {
            Sub s = (Sub) m_subs.get(i);
            if (s.queue || !matches(s.subject, subject) || !s.selection.selects(m, this) || !channelsDone.add(s.channel))
                continue;
            if (s.durable != null)
                durablesDone.add(s.durable);
            deliver(s.channel, m, null, s.durable);
        }
        for (Iterator it = m_durables.values().iterator(); it.hasNext(); ) {
            Durable d = (Durable) it.next();
            if (!durablesDone.contains(d) && d.active == null && matches(d.subject, subject)
                && (d.selection == null || d.selection.selects(m, this)))
                d.kept.addLast(m);
        }
        return true;
    }

    /** True when the message's time to live has run out. */
    private static boolean expired(IMgram m)
    {
        return m.isTTE() && m.getTTE() > 0 && m.getTTE() < System.currentTimeMillis();
    }

    /** Hands a queue's waiting messages to its receivers that take delivery, in turn. */
    synchronized void dispatch(BQueue q)
    {
        for (int k = 0; k < q.pending.size(); ) {
            IMgram m = (IMgram) q.pending.get(k);
            List receivers = new ArrayList();
            for (int i = 0; i < m_subs.size(); i++) {
                Sub s = (Sub) m_subs.get(i);
                if (s.queue && s.subject.equals(q.name) && s.channel.started && !s.channel.closed
                    && s.selection.selects(m, this))
                    receivers.add(s.channel);
            }
            if (receivers.isEmpty()) {
                k++; // no receiver selects it: it waits, the next ones may go
                continue;
            }
            BChannel ch = (BChannel) receivers.get(q.nextReceiver++ % receivers.size());
            q.pending.remove(k);
            if (expired(m))
                continue;
            q.unacked++;
            deliver(ch, m, q, null);
        }
        resumeSenders(q);
    }

    /** Lets the senders held on a full queue go on once it has room. */
    private void resumeSenders(BQueue q)
    {
        if (q.blocked.isEmpty() || (m_queueMaxSize > 0 && q.pending.size() + q.unacked >= m_queueMaxSize))
            return;
        for (Iterator it = q.blocked.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            BChannel ch = (BChannel) e.getKey();
            if (!ch.closed)
                ch.link.sendPTPFlowControl(ch.channel, (progress.message.zclient.ISubject) e.getValue(), (byte) 2);
        }
        q.blocked.clear();
    }

    private void block(BQueue q, BChannel ch, progress.message.zclient.ISubject flowSubject)
    {
        if (!q.blocked.containsKey(ch)) {
            q.blocked.put(ch, flowSubject);
            ch.link.sendPTPFlowControl(ch.channel, flowSubject, (byte) 1);
        }
    }

    /** A copy of m to the channel, tracked until the channel acknowledges it. */
    private void deliver(BChannel ch, IMgram m, BQueue q, Durable d)
    {
        long tracking = m_nextTracking++;
        ch.unacked.put(Long.valueOf(tracking), new Delivery(m, q, d));
        IMgram out = outgoing(ch, m, tracking);
        if (ch.started)
            ch.link.send(out);
        else
            ch.held.addLast(out);
    }

    /** The copy of m that goes out on the channel under this tracking number, outside any transaction. */
    IMgram outgoing(BChannel ch, IMgram m, long tracking)
    {
        IMgram out = copy(m);
        if (out.hasTxn())
            out.removeTxn();
        out.setChannel(ch.channel);
        out.setGuarenteed(tracking);
        return out;
    }

    /**
     * Takes a delivery off the books: acknowledgements come on the channel of the session that
     * received the message, which need not be the channel it was delivered on (a durable
     * subscriber has a channel of its own), so the link's other channels are looked at too.
     */
    private Delivery takeDelivery(BChannel ch, Long tracking)
    {
        Delivery dl = (Delivery) ch.unacked.remove(tracking);
        Object[] chans = ch.link.channels();
        for (int i = 0; dl == null && i < chans.length; i++)
            dl = (Delivery) ((BChannel) chans[i]).unacked.remove(tracking);
        return dl;
    }

    /** The channel acknowledged one delivery. */
    synchronized void acknowledged(BChannel ch, long tracking)
    {
        acknowledged(takeDelivery(ch, Long.valueOf(tracking)));
    }

    private void acknowledged(Delivery dl)
    {
        if (dl != null && dl.queue != null) {
            dl.queue.unacked--;
            dispatch(dl.queue);
        }
    }

    /**
     * Acknowledge and forward, in one step: the channel's delivery under this tracking number is
     * acknowledged, and a copy of it with the given delivery mode, priority and expiration (0:
     * none) goes to the named queue. 0; 3005 for a queue that is gone; -1 for no such delivery.
     */
    synchronized int ackAndForward(BChannel ch, long tracking, String queue, int deliveryMode, int priority,
                                   long expiration)
    {
        String name = queueName(queue);
        if (m_temps.isGone(name))
            return 3005;
        Delivery dl = takeDelivery(ch, Long.valueOf(tracking));
        if (dl == null)
            return -1;
        IMgram m = copy(dl.mgram);
        m.setSubject(new Subject("$Q." + name), 5);
        m.setJMSPersistent(deliveryMode == javax.jms.DeliveryMode.PERSISTENT);
        m.setDiscardable(deliveryMode == progress.message.jclient.DeliveryMode.DISCARDABLE);
        m.setNonPersistentReplicated(deliveryMode == progress.message.jclient.DeliveryMode.NON_PERSISTENT_REPLICATED);
        m.setPriority((byte) priority);
        if (expiration > 0)
            m.setTTE(expiration);
        else
            m.removeTTE();
        acknowledged(dl);
        route(m, null);
        return 0;
    }

    /** The channel is gone: queue messages it held go back, durable ones are kept. */
    synchronized void channelClosed(BChannel ch)
    {
        if (ch.closed)
            return;
        ch.closed = true;
        unsubscribeAll(ch);
        Set queues = new HashSet();
        for (Iterator it = ch.unacked.descendingMap().values().iterator(); it.hasNext(); ) { // addFirst: last first
            Delivery dl = (Delivery) it.next();
            if (dl.queue != null)
                requeue(dl, queues);
            else if (dl.durable != null && m_durables.get(dl.durable.key) == dl.durable)
                dl.durable.kept.addFirst(redelivered(dl));
        }
        ch.unacked.clear();
        ch.held.clear();
        for (Iterator it = m_queues.values().iterator(); it.hasNext(); )
            ((BQueue) it.next()).blocked.remove(ch);
        for (Iterator it = queues.iterator(); it.hasNext(); )
            dispatch((BQueue) it.next());
    }

    /** A copy of what was delivered, marked redelivered. */
    private IMgram redelivered(Delivery dl)
    {
        IMgram m = copy(dl.mgram);
        m.setSuccessor(true);
        return m;
    }

    /** Puts a queue's delivery back in front of the queue, marked redelivered; the queue is added to queues. */
    private void requeue(Delivery dl, Set queues)
    {
        dl.queue.unacked--;
        dl.queue.pending.addFirst(redelivered(dl));
        queues.add(dl.queue);
    }

    synchronized void startDelivery(BChannel ch)
    {
        ch.started = true;
        while (!ch.held.isEmpty())
            ch.link.send((IMgram) ch.held.removeFirst());
        for (Iterator it = new ArrayList(m_queues.values()).iterator(); it.hasNext(); )
            dispatch((BQueue) it.next());
    }

    synchronized void stopDelivery(BChannel ch)
    {
        ch.started = false;
    }

    // ---------------------------------------------------------------------------------- transactions

    /** The transaction of a channel, begun on first use. */
    synchronized Txn txn(BChannel ch, int tid)
    {
        Txn t = (Txn) m_txns.get(Integer.valueOf(tid));
        if (t == null) {
            t = new Txn(ch);
            m_txns.put(Integer.valueOf(tid), t);
            if (tid >= m_nextTid)
                m_nextTid = tid + 1;
        }
        return t;
    }

    /** Commits: the sends are routed, the acks applied. Returns false for an unknown tid. */
    synchronized boolean commit(int tid)
    {
        Txn t = (Txn) m_txns.remove(Integer.valueOf(tid));
        if (t == null)
            return false;
        for (int i = 0; i < t.sends.size(); i++)
            route((IMgram) t.sends.get(i), null);
        for (int i = 0; i < t.acks.size(); i++)
            acknowledged(t.channel, ((Long) t.acks.get(i)).longValue());
        return true;
    }

    /**
     * Rolls back: the sends and the acks are dropped. A local rollback keeps what the transaction
     * received delivered to its channel: the client hands it out again itself
     * (jimpl.Session.rollback -> recoverInternal) and acknowledges it anew. An XA rollback
     * (redeliver) sends it back to its queue or durable subscription, marked redelivered.
     */
    synchronized boolean abort(int tid, boolean redeliver)
    {
        Txn t = (Txn) m_txns.remove(Integer.valueOf(tid));
        if (t == null || !redeliver)
            return t != null;
        Set queues = new HashSet();
        for (int i = t.acks.size() - 1; i >= 0; i--) {
            Delivery dl = takeDelivery(t.channel, (Long) t.acks.get(i));
            if (dl == null)
                continue;
            if (dl.queue != null)
                requeue(dl, queues);
            else
                deliver(t.channel, redelivered(dl), null, dl.durable);
        }
        for (Iterator it = queues.iterator(); it.hasNext(); )
            dispatch((BQueue) it.next());
        return true;
    }

    // ---------------------------------------------------------------------------------- XA

    private final Map m_xids = new HashMap();       // XidImpl -> Integer tid
    private final List m_prepared = new ArrayList(); // XidImpl

    synchronized Integer xaTid(XidImpl xid)
    {
        return xid == null ? null : (Integer) m_xids.get(xid);
    }

    synchronized int xaStart(XidImpl xid)
    {
        int tid = m_nextTid++;
        m_xids.put(xid, Integer.valueOf(tid));
        return tid;
    }

    synchronized void xaPrepared(XidImpl xid)
    {
        if (!m_prepared.contains(xid))
            m_prepared.add(xid);
    }

    synchronized List xaPreparedList()
    {
        return new ArrayList(m_prepared);
    }

    synchronized void xaEnd(XidImpl xid)
    {
        m_xids.remove(xid);
        m_prepared.remove(xid);
    }

    synchronized int nextTid()
    {
        return m_nextTid++;
    }

    /** The messages waiting in a queue that the selection selects, from position pos, at most max. */
    synchronized List browse(String subject, Selection selection, int pos, int max)
    {
        BQueue q = (BQueue) m_queues.get(queueName(subject));
        List l = new ArrayList();
        if (q == null)
            return l;
        for (int i = 0; i < q.pending.size() && l.size() < max; i++)
            if (selection.selects((IMgram) q.pending.get(i), this) && pos-- <= 0)
                l.add(q.pending.get(i));
        return l;
    }
}
