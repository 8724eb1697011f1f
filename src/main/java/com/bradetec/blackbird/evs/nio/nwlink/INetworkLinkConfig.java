package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.util.Properties;

/**
 * Settings of a network link: its type ("tcp", "http", ...), blocking mode, addresses, socket
 * options and buffer sizes, and the HTTP tunnel and proxy settings.
 */
public interface INetworkLinkConfig
{
    // link
    String getLinkType();
    boolean getBlockingIO();

    // addresses
    String getLocalInterfaceAddress();
    int getLocalPort();
    String getRemoteInterfaceAddress();
    int getRemotePort();

    // TCP socket options and buffer sizes
    int getTCPServerBackLog();
    boolean getTCPKeelAlive();
    boolean getTCPNoDelay();
    int getSocketSoTimeout();
    int getSocketMaxSendBufferSize();
    int getSocketMaxRcvBufferSize();
    int getSocketInitialSendBufferSize();
    int getSocketInitialRcvBufferSize();
    int getSocketMinSendBufferSize();
    int getSocketMinRcvBufferSize();
    boolean getTCPLinger();
    int getTCPLingerTime();

    // HTTP
    IHTTPCredentialsProvider getHTTPCredentialsProvider();
    boolean getHTTPMapHostToIp();
    int getHTTPMaxMessagetSize();
    int getHTTPRetryAttempts();
    boolean getHTTPAllowUserInteraction();
    long getHTTPServerReadResponseTimeout();
    long getHTTPServerLinkIdleTimeout();
    long getHTTPServerConnectionIdleTimeout();
    boolean getHTTPPipeliningEnabled();
    int getHTTPConnectTimeout();
    int getHTTPCloseTimeout();
    Properties getHTTPCustomHeaders();

    // HTTP proxy
    boolean getHTTPProxyEnabled();
    boolean getHTTPProxyTunnel();
    String getHTTPProxyProtocol();
    String getHTTPProxyHost();
    int getHTTPProxyPort();
    IHTTPCredentialsProvider getHTTPProxyCredentialsProvider();
}
