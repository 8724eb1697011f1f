package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.util.Properties;

/**
 * Link settings for the tests, with the defaults the product's configuration uses, until that
 * configuration class builds (it needs the client core).
 */
public final class TestLinkConfig implements INetworkLinkConfig
{
    public String linkType = "http";
    public boolean blocking;
    public String localHost = "127.0.0.1";
    public int localPort = 0;
    public String remoteHost = "127.0.0.1";
    public int remotePort;
    public int maxMessageSize = 65535;
    public long idleTimeout = 10000;
    public long readTimeout = 10000;
    public String proxyHost;
    public int proxyPort = -1;
    public IHTTPCredentialsProvider proxyCredentials;

    public TestLinkConfig(boolean blocking)
    {
        this.blocking = blocking;
    }

    public String getLinkType() { return linkType; }
    public boolean getBlockingIO() { return blocking; }
    public String getLocalInterfaceAddress() { return localHost; }
    public int getLocalPort() { return localPort; }
    public String getRemoteInterfaceAddress() { return remoteHost; }
    public int getRemotePort() { return remotePort; }
    public int getTCPServerBackLog() { return 50; }
    public boolean getTCPKeelAlive() { return false; }
    public boolean getTCPNoDelay() { return true; }
    public int getSocketSoTimeout() { return 0; }
    public int getSocketMaxSendBufferSize() { return 65536; }
    public int getSocketMaxRcvBufferSize() { return 65536; }
    public int getSocketInitialSendBufferSize() { return 2048; }
    public int getSocketInitialRcvBufferSize() { return 2048; }
    public int getSocketMinSendBufferSize() { return 2048; }
    public int getSocketMinRcvBufferSize() { return 2048; }
    public boolean getTCPLinger() { return false; }
    public int getTCPLingerTime() { return 0; }
    public IHTTPCredentialsProvider getHTTPCredentialsProvider() { return HTTPClientFactory.getDefaultCredentialsProvider(); }
    public boolean getHTTPMapHostToIp() { return true; }
    public int getHTTPMaxMessagetSize() { return maxMessageSize; }
    public int getHTTPRetryAttempts() { return 3; }
    public boolean getHTTPAllowUserInteraction() { return false; }
    public long getHTTPServerReadResponseTimeout() { return readTimeout; }
    public long getHTTPServerLinkIdleTimeout() { return idleTimeout; }
    public long getHTTPServerConnectionIdleTimeout() { return 20000; }
    public boolean getHTTPPipeliningEnabled() { return true; }
    public int getHTTPConnectTimeout() { return 10000; }
    public int getHTTPCloseTimeout() { return 5000; }
    public Properties getHTTPCustomHeaders() { return new Properties(); }
    public boolean getHTTPProxyEnabled() { return proxyHost != null; }
    public boolean getHTTPProxyTunnel() { return proxyHost != null && !linkType.equalsIgnoreCase("http"); }
    public String getHTTPProxyProtocol() { return "http"; }
    public String getHTTPProxyHost() { return proxyHost; }
    public int getHTTPProxyPort() { return proxyPort; }
    public IHTTPCredentialsProvider getHTTPProxyCredentialsProvider() { return proxyCredentials; }
}
