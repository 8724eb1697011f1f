package com.bradetec.blackbird.evs.nio.nwlink.util;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A link result that can wait on a Selector for the operations the link asked for.
 */
public class SelectableNetworkLinkResult extends EvsNetworkLinkResult
{
    public SelectableNetworkLinkResult()
    {
    }

    /**
     * Registers channel with the selector for blockingOps and waits until one of them is ready
     * (at most maxMsBeforeRetry ms when that is positive), or only polls when immediate is set.
     * The operations that became ready are cleared from blockingOps, so an unchanged blockingOps
     * means no progress. Returns at once when there is no channel or nothing to wait for.
     */
    public void select(Selector selector, boolean immediate) throws IOException
    {
        if (channel == null || blockingOps == 0)
        {
            return;
        }
        SelectionKey key = channel.keyFor(selector);
        if (key != null && !key.isValid())
        {
            // a cancelled key leaves the selector only with its next selection
            selector.selectNow();
            key = null;
        }
        if (key == null)
        {
            key = channel.register(selector, blockingOps);
        }
        else
        {
            key.interestOps(blockingOps);
        }
        if (immediate)
        {
            selector.selectNow();
        }
        else
        {
            selector.select(maxMsBeforeRetry > 0 ? maxMsBeforeRetry : 0);
        }
        if (selector.selectedKeys().remove(key) && key.isValid())
        {
            blockingOps &= ~key.readyOps();
        }
        selector.selectedKeys().clear();
    }
}
