package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.tcp.EvsTCPNetworkLink;

import java.nio.channels.SelectableChannel;

/**
 * Makes the network link for a link type.
 */
public final class EvsNetworkLinkFactory
{
    private EvsNetworkLinkFactory()
    {
    }

    /**
     * @param linkType "tcp"
     * @param mode     0 for a listening (passive) link, 1 for a client (active) link
     * @param channel  channel to build the link on, or null to open one
     * @param config   the link's settings
     */
    public static IEvsNetworkLink create(String linkType, int mode, SelectableChannel channel, INetworkLinkConfig config)
    throws EEvsIOException
    {
        if ("tcp".equalsIgnoreCase(linkType))
        {
            return new EvsTCPNetworkLink(mode, channel, config);
        }
        throw new EEvsIOException("Unsupported link type: " + linkType);
    }
}
