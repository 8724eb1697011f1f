// STAND-IN for the real broker, which can't be had: a plain in-memory program that lets the
// messaging client run (the example, the tests). It is not the product's broker and not a rebuild
// of it.
package standin.broker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import progress.message.msg.MgramConstants;
import progress.message.msg.v26.TXNRequestPayload;

/**
 * The duplicate detection of "no dup" commits, which the client's channels send each chunk
 * with: a commit that names a transaction ID committed before (TX_REQUEST_COMMIT_NO_DUP), or a
 * channel commit whose client (its number, in the lifespan field) already reached that sequence
 * (the channel state) on that channel (TX_REQUEST_COMMIT_CHANNEL_NO_DUP) is a duplicate: reply 7,
 * and the transaction is rolled back. An update sets a client's sequence on a channel, a delete
 * drops the channel's records.
 */
final class Duplicates
{
    private final Set m_ids = new HashSet();        // transaction IDs committed
    private final Map m_channels = new HashMap();   // "id/channelID" -> (Long client -> Integer sequence)

    /** True for the subtypes that commit the transaction (update and delete only touch the records). */
    static boolean commits(short type)
    {
        return type == MgramConstants.TX_REQUEST_COMMIT_SUBTYPE || type == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE
            || type == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE;
    }

    /** The reply code of a transaction request: 7 for a duplicate commit, else 0 (records updated). */
    synchronized short check(TXNRequestPayload h)
    {
        String key = h.getTransactionId() + "/" + h.getChannelID();
        Map clients = (Map) m_channels.get(key);
        Long client = Long.valueOf(h.getLifespan());
        switch (h.getType()) {
        case MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE:
            return m_ids.add(h.getTransactionId()) ? (short) 0 : (short) 7;
        case MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE:
            Integer reached = clients == null ? null : (Integer) clients.get(client);
            if (reached != null && reached.intValue() >= h.getChannelState())
                return 7;
            // fall through: the commit takes the client to this sequence
        case MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE:
            if (clients == null)
                m_channels.put(key, clients = new HashMap());
            clients.put(client, Integer.valueOf(h.getChannelState()));
            return 0;
        case MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE:
            m_channels.remove(key);
            return 0;
        default:
            return 0;
        }
    }
}
