package progress.message.jimpl;

import progress.message.zclient.Envelope;

/**
 * A connection consumer of this client: it loads messages into the sessions of a server
 * session pool, and takes back those a session recovers or rolls back.
 */
public interface IConnectionConsumer extends javax.jms.ConnectionConsumer
{
    /** Delivers the message again (through a server session). */
    void redeliver(Envelope envelope);
}
