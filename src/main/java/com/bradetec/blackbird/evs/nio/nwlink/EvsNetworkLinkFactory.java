package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.http.EvsHTTPNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.http.proxy.EvsHTTPProxyNetworkLink;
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
     * @param linkType "tcp" or "http"
     * @param mode     0 for a listening (passive) link, 1 for a client (active) link
     * @param channel  channel to build the link on, or null to open one
     * @param config   the link's settings
     */
    public static IEvsNetworkLink create(String linkType, int mode, SelectableChannel channel, INetworkLinkConfig config)
    throws EEvsIOException
    {
        if ("http".equalsIgnoreCase(linkType))
        {
            // HTTP tunnel framing; its HTTP connections ask this factory for their "tcp" links
            return EvsHTTPNetworkLink.create(mode, channel, config);
        }
        if (mode == 1 && config.getHTTPProxyEnabled())
        {
            // through the HTTP proxy: a CONNECT tunnel, or (for an HTTP transport) straight to it
            return EvsHTTPProxyNetworkLink.create(mode, config);
        }
        if ("tcp".equalsIgnoreCase(linkType))
        {
            return new EvsTCPNetworkLink(mode, channel, config);
        }
        throw new EEvsIOException("Unsupported link type: " + linkType);
    }
}
