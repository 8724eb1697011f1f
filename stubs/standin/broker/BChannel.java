// STAND-IN for the real broker, which can't be had: see StandinBroker.
package standin.broker;

import java.util.LinkedList;
import java.util.TreeMap;

import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.SessionConfig;

/**
 * One channel of a client connection, as the broker sees it: channel 0 is the connection the
 * handshake made, the others are the sub-channels its tunnelingChannel requests open (one for
 * each JMS session, durable subscriber ...). Each has its own user, appid, client id and directed
 * address, and its own subscriptions, deliveries and transactions.
 */
final class BChannel
{
    /** The link the channel's client is on; a client that resumes after a drop brings a new one. */
    volatile ClientLink link;
    final int channel;
    final String uid;
    final String appid;
    final long clientId;
    final ClientSecurityContext context;

    /** Guarded by the broker. */
    boolean started = false;
    boolean closed = false;
    final TreeMap unacked = new TreeMap();  // Long tracking -> StandinBroker.Delivery, in delivery order
    final LinkedList held = new LinkedList(); // IMgram, kept while delivery is stopped
    /** The instrumentation setting the client published (its LG admin message). */
    volatile boolean lgEnabled = false;
    volatile int lgNodeType = 0;

    BChannel(ClientLink link, int channel, String uid, String appid, long clientId, String nodeName)
    {
        this.link = link;
        this.channel = channel;
        this.uid = uid;
        this.appid = appid;
        this.clientId = clientId;
        this.context = new ClientSecurityContext(clientId, uid, appid,
                                                 SessionConfig.getDirectedSubject(uid, appid, "0", nodeName, "r"),
                                                 false, false);
    }

    public String toString()
    {
        return "channel " + channel + " " + uid + "/" + appid;
    }
}
