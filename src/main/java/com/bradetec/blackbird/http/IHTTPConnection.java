package com.bradetec.blackbird.http;

import java.net.InetAddress;

/**
 * One HTTP connection: the peer it talks to and the network link that carries it.
 */
public interface IHTTPConnection
{
    int getRemotePort();

    InetAddress getRemoteInetAddress();

    /**
     * @return the network link (IEvsNetworkLink) under this connection, or null while there is none
     */
    Object getTransport();
}
