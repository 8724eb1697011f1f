/*
 * Wraps another link configuration and answers each setting by calling the same getter on it, so a
 * subclass overrides only the settings it changes and inherits the rest. Nothing is cached: every
 * call reads the delegate again, so a delegate whose values change is seen at once by the next
 * call.
 */
package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.util.Properties;

/**
 * A link configuration that hands every setting on to another one; subclasses override the
 * settings they change.
 */
public class DelegatingNetworkLinkConfig implements INetworkLinkConfig
{
    /**
     * The configuration every getter that is not overridden forwards to; it is not checked for
     * null, so with a null delegate each forwarded getter throws NullPointerException.
     */
    private final INetworkLinkConfig m_delegate;

    public DelegatingNetworkLinkConfig(INetworkLinkConfig delegate)
    {
        m_delegate = delegate;
    }

    public String getLinkType()
    {
        return m_delegate.getLinkType();
    }

    /**
     * EvsTCPNetworkLink reads this once in its constructor, so an override here only affects links
     * created after the value changes.
     */
    public boolean getBlockingIO()
    {
        return m_delegate.getBlockingIO();
    }

    public String getLocalInterfaceAddress()
    {
        return m_delegate.getLocalInterfaceAddress();
    }

    /**
     * EvsTCPNetworkLink treats values of 0 or less as any free port when it listens.
     */
    public int getLocalPort()
    {
        return m_delegate.getLocalPort();
    }

    public String getRemoteInterfaceAddress()
    {
        return m_delegate.getRemoteInterfaceAddress();
    }

    public int getRemotePort()
    {
        return m_delegate.getRemotePort();
    }

    public int getTCPServerBackLog()
    {
        return m_delegate.getTCPServerBackLog();
    }

    public boolean getTCPKeelAlive()
    {
        return m_delegate.getTCPKeelAlive();
    }

    public boolean getTCPNoDelay()
    {
        return m_delegate.getTCPNoDelay();
    }

    /**
     * EvsTCPNetworkLink sets this on connected sockets only when it is above 0; otherwise the
     * socket keeps its default timeout.
     */
    public int getSocketSoTimeout()
    {
        return m_delegate.getSocketSoTimeout();
    }

    public int getSocketMaxSendBufferSize()
    {
        return m_delegate.getSocketMaxSendBufferSize();
    }

    /**
     * EvsTCPNetworkLink applies this to listening and connected sockets alike, and only when it is
     * above 0.
     */
    public int getSocketMaxRcvBufferSize()
    {
        return m_delegate.getSocketMaxRcvBufferSize();
    }

    public int getSocketInitialSendBufferSize()
    {
        return m_delegate.getSocketInitialSendBufferSize();
    }

    public int getSocketInitialRcvBufferSize()
    {
        return m_delegate.getSocketInitialRcvBufferSize();
    }

    public int getSocketMinSendBufferSize()
    {
        return m_delegate.getSocketMinSendBufferSize();
    }

    public int getSocketMinRcvBufferSize()
    {
        return m_delegate.getSocketMinRcvBufferSize();
    }

    public boolean getTCPLinger()
    {
        return m_delegate.getTCPLinger();
    }

    public int getTCPLingerTime()
    {
        return m_delegate.getTCPLingerTime();
    }

    public IHTTPCredentialsProvider getHTTPCredentialsProvider()
    {
        return m_delegate.getHTTPCredentialsProvider();
    }

    public boolean getHTTPMapHostToIp()
    {
        return m_delegate.getHTTPMapHostToIp();
    }

    public int getHTTPMaxMessagetSize()
    {
        return m_delegate.getHTTPMaxMessagetSize();
    }

    public int getHTTPRetryAttempts()
    {
        return m_delegate.getHTTPRetryAttempts();
    }

    public boolean getHTTPAllowUserInteraction()
    {
        return m_delegate.getHTTPAllowUserInteraction();
    }

    public long getHTTPServerReadResponseTimeout()
    {
        return m_delegate.getHTTPServerReadResponseTimeout();
    }

    public long getHTTPServerLinkIdleTimeout()
    {
        return m_delegate.getHTTPServerLinkIdleTimeout();
    }

    public long getHTTPServerConnectionIdleTimeout()
    {
        return m_delegate.getHTTPServerConnectionIdleTimeout();
    }

    public boolean getHTTPPipeliningEnabled()
    {
        return m_delegate.getHTTPPipeliningEnabled();
    }

    public int getHTTPConnectTimeout()
    {
        return m_delegate.getHTTPConnectTimeout();
    }

    public int getHTTPCloseTimeout()
    {
        return m_delegate.getHTTPCloseTimeout();
    }

    /**
     * Returns whatever object the delegate returns; this class makes no copy of it.
     */
    public Properties getHTTPCustomHeaders()
    {
        return m_delegate.getHTTPCustomHeaders();
    }

    /**
     * For client (mode 1) links whose type is not http, EvsNetworkLinkFactory uses the HTTP proxy
     * link whenever this is true, ahead of the plain TCP link.
     */
    public boolean getHTTPProxyEnabled()
    {
        return m_delegate.getHTTPProxyEnabled();
    }

    public boolean getHTTPProxyTunnel()
    {
        return m_delegate.getHTTPProxyTunnel();
    }

    public String getHTTPProxyProtocol()
    {
        return m_delegate.getHTTPProxyProtocol();
    }

    public String getHTTPProxyHost()
    {
        return m_delegate.getHTTPProxyHost();
    }

    public int getHTTPProxyPort()
    {
        return m_delegate.getHTTPProxyPort();
    }

    public IHTTPCredentialsProvider getHTTPProxyCredentialsProvider()
    {
        return m_delegate.getHTTPProxyCredentialsProvider();
    }
}
