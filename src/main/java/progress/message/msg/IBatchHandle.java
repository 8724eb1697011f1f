/*
 * Exposes the mgrams of a batch container for counting and iteration, and pushes the sync,
 * security and per-message encryption settings down to each of them.
 */
package progress.message.msg;

import java.util.Iterator;

import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IMessageProtection;

/**
 * Access to the mgrams of a batch container (type 27).
 */
public interface IBatchHandle
{
    public int getBatchSize();
    public Iterator getBatchIterator();
    /**
     * In BatchPayload this is true exactly when the batch carries a nonzero tid.
     */
    public boolean isAtomic();
    public void syncBatch();
    public void syncBatchSecurity();
    public void syncPerMsgEnc(ClientSecurityContext csc, IMessageProtection mp);
}
