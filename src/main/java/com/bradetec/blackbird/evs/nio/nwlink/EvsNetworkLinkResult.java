package com.bradetec.blackbird.evs.nio.nwlink;

import java.nio.channels.SelectableChannel;

/**
 * What a link hands back when an operation could not complete without blocking: the channel to
 * wait on and the SelectionKey operations (OP_READ, OP_WRITE, OP_CONNECT, OP_ACCEPT) to wait for.
 * blockingOps 0 means nothing to wait for.
 */
public class EvsNetworkLinkResult
{
    /** channel to wait on */
    public SelectableChannel channel;

    /** SelectionKey operation bits that the operation waits for */
    public int blockingOps;

    /** longest wait before the operation should be retried anyway; 0 waits without limit */
    public long maxMsBeforeRetry;

    /** set by a writer that needs its buffers back to go on */
    public boolean freeBuf;

    public EvsNetworkLinkResult()
    {
    }

    public String toString()
    {
        return new StringBuffer("EvsNetworkLinkResult{channel=").append(channel)
            .append(",blockingOps=").append(blockingOps)
            .append(",maxMsBeforeRetry=").append(maxMsBeforeRetry)
            .append(",freeBuf=").append(freeBuf).append('}').toString();
    }
}
