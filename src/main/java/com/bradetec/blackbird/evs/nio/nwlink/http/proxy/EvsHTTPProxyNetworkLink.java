package com.bradetec.blackbird.evs.nio.nwlink.http.proxy;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.DelegatingNetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.http.EvsHTTPNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.http.prAccessor;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPClient;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;

import progress.message.resources.prMessageFormat;

/**
 * Implements an network link which connects itself to an HTTP proxy server,
 * and passes all traffic through that HTTP proxy server.  If the proxy
 * server demands authentication, then the connection will attempt to
 * negotiate for and supply credentials.  
 * 
 */
public final class EvsHTTPProxyNetworkLink implements IEvsNetworkLink {
    private static final boolean DEBUG = EvsHTTPNetworkLink.DEBUG_NEW_HTTP;
    private static final boolean DEBUG_UNEXPECTED = EvsHTTPNetworkLink.DEBUG_UNEXPECTED;
    private static final boolean DEBUG_PERFORMANCE = EvsHTTPNetworkLink.DEBUG_PERFORMANCE;
    private static final boolean DEBUG_LIFECYCLE = EvsHTTPNetworkLink.DEBUG_LIFECYCLE;
    
    /**
     * read, addWrite and write admit every state numbered at or above STATE_CONNECTED, so the
     * numeric order of these constants is relied on; keep new states in sequence.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_TUNNEL_CONNECT = 1;
    private static final int STATE_LINK_UPGRADE = 2;
    private static final int STATE_LINK_CONNECT = 3;
    private static final int STATE_CONNECTED = 4;
    private static final int STATE_CLOSE_WAIT = 5;
    private static final int STATE_CLOSED = 6;
    
    private int m_state = STATE_INIT;
    private IEvsNetworkLink m_link = null;
    private final INetworkLinkConfig m_config;
    private INetworkLinkConfig m_proxyConfig = null;
    
    private IHTTPClient m_tunnelClient = null;
    private final URI m_originServerURI;
    
    /**
     * Only host and port go into the origin URI, which becomes the target of the CONNECT request.
     * A host the URI class rejects surfaces as EEvsIOException.
     */
    private EvsHTTPProxyNetworkLink(int linkMode, INetworkLinkConfig config) 
        throws EEvsIOException {
        m_config = config;
        try {
            m_originServerURI = new URI(null, null,
                 m_config.getRemoteInterfaceAddress(), m_config.getRemotePort(), 
                 null,
                 null, null);
        } catch (URISyntaxException e) {
            throw new EEvsIOException(e.getMessage(), e);
        }
        
        // HTTPProxyConfig reads m_config while it is being built, so this must stay after m_config
        // is assigned.
        m_proxyConfig = new HTTPProxyConfig(m_config);
    }
    
    /**
     * Creates a new client-side (i.e. connect-able) HTTP proxy network link
     * 
     * @param linkMode the link mode
     * @param config the network link configuration for the origin server to 
     * which client connections eventually be made
     * 
     * @throws EEvsIOException if the link can not be created
     */
    public static final IEvsNetworkLink create(int linkMode, 
            INetworkLinkConfig config) throws EEvsIOException {
        return new EvsHTTPProxyNetworkLink(linkMode, config);
    }
    
    
    /**
     * @see IEvsNetworkLink#accept(EvsNetworkLinkResult)
     */
    public IEvsNetworkLink accept(EvsNetworkLinkResult netResult) 
    throws EEvsIOException {
        throw new EEvsIOException(prAccessor.getString("Accept not supported for client link"), null);
    }

    
	/**
     * @see IEvsNetworkLink#connect(EvsNetworkLinkResult)
     */
    public final boolean connect(EvsNetworkLinkResult netResult) 
    throws EEvsIOException {
    	// Each pass handles the current state and loops until it returns. False means a step could
    	// not finish yet, and the caller must call again; the state reached so far lets the next
    	// call resume where this one stopped.
    	while (true) {
    		switch (m_state) {
                case STATE_INIT:
                    synchronized(this) {
                        // Another thread may have advanced the state between the switch and the
                        // lock. Breaking re-dispatches on the new state instead of creating a
                        // second client or link.
                        if (m_state != STATE_INIT) break;
                        
                        if (m_config.getHTTPProxyTunnel()) {                
                            // We need to tunnel, but don't plan to speak HTTP 
                            // with the origin server -- begin with CONNECT since
                            // that is all we really care about anyway
                            // TO-DO: Base the protocol on the protocol of the origin server, 
                            // rather than on the implementation of this network link
                            try {
                                // Built from the proxy config, so this client talks to the proxy's
                                // host and port, not the origin server.
                                m_tunnelClient = HTTPClientFactory.createHTTPClient(m_proxyConfig);
                            } catch (IOException e) {
                                throw new EEvsIOException(e.getMessage(), e);
                            }
                            final IHTTPRequest req = m_tunnelClient.createRequest();
                            req.setMethod("CONNECT");
                            req.setRequestURI(m_originServerURI);
                            // Only queued here; the request goes out and the reply is collected in
                            // STATE_TUNNEL_CONNECT.
                            m_tunnelClient.addRequest(req);
                            
                            setState(STATE_TUNNEL_CONNECT);
                        } else {
                            // Just get an HTTP Proxy Link going
                            m_link = EvsNetworkLinkFactory.create(m_proxyConfig.getLinkType(), 1, null, m_proxyConfig);
                            setState(STATE_LINK_CONNECT);
                        }
                    }
                    break;
    			case STATE_TUNNEL_CONNECT:
    				final IHTTPResponse response;
    				try {
                        response = m_tunnelClient.getResponse(netResult);
                        // Null means the response is not complete yet. The state is unchanged, so
                        // the next call polls again.
                        if (response == null) return false;
                        
                        // The body must be consumed before the connection's transport is taken
                        // over as the tunnel, or leftover body bytes would be handed to read() as
                        // origin data.
                        if (!m_tunnelClient.skipResponseBody(netResult)) return false;
                    } catch (IllegalStateException e) {
                        // Moving to CLOSE_WAIT makes every later connect call fail with the
                        // closed-link error.
                        setState(STATE_CLOSE_WAIT);
                        throw new EEvsIOException(e.getMessage(), e);
                    }
                    
                    switch (response.getStatusCodeClass()) {
                    case 2: // 2xx
                        // Only 200 counts as an established tunnel; other 2xx codes are rejected.
                        if (response.getStatusCode() != 200) {
                            throw new EEvsIOException(prMessageFormat.format(prAccessor.getString("Unexpected response to tunnel establishment request: {0} {1}"),
                                    new Object[] {"" + response.getStatusCode(), response.getReasonPhrase()}), null);
                        }
                        
                        // From this point forward, no more data is expected
                        // The connection is upgraded to a tunnel to the origin
                        // server, now all we have to do is negotiate the 
                        // upgrade to SSL (if that is what we are doing).  
                        // In that case, we will clean up the m_tunnelClient
                        // and allow the underlying connection, however that
                        // is constructed, to be used to receive data
                        //
                        // We don't expect to see any more data over this link 
                        // beyond this point, and we now consider the link open             
                        synchronized (this) {
                            // close() may have moved the state to CLOSE_WAIT meanwhile. This break
                            // leaves the status switch without adopting the transport; the outer
                            // loop then re-dispatches, and the closed state throws.
                            if (m_state != STATE_TUNNEL_CONNECT) break;
                            
                            // The HTTP client's transport becomes the data link, so from here
                            // reads and writes pass straight through the tunnel.
                            m_link = (IEvsNetworkLink) m_tunnelClient.getHTTPConnection().getTransport();
                        }
                        response.setHandled(); // avoid log output
                        
                        // Now, do we need to negotiate an upgrade to SSL?
                        if (m_config.getHTTPProxyTunnel() && 
                                ("https" == m_config.getLinkType() || "ssl" == m_config.getLinkType())) {
                            // Yes
                            setState(STATE_LINK_UPGRADE);
                        } else {
                            // No, and we're officially "connected" & ready to read from the origin server
                            setState(STATE_CONNECTED);
                        }
                        break;
                    default:
                        setState(STATE_CLOSE_WAIT);                 
                        throw new EEvsIOException(prMessageFormat.format(prAccessor.getString("Unexpected response to tunnel establishment request: {0} {1}"),
                                new Object[] {"" + response.getStatusCode(), response.getReasonPhrase()}), null);
                    }
                    
                    break;
    			// This throws an unchecked exception rather than EEvsIOException.
    			case STATE_LINK_UPGRADE:
                    // Upgrading the tunnel to SSL is not supported
                    throw new UnsupportedOperationException(
                        "Tunnel upgrade not yet implemented");
                case STATE_LINK_CONNECT:
                    // False here is not a failure: the link is still connecting, and the next
                    // connect call retries this state.
                    if (m_link.connect(netResult)) {
                        // Conveniently, the message below is formatted identically
                        // to the one that the OpenSSL utility spits out when it
                        // is connected.
                        // TO-DO: only log this is when the actual protocol is SSL
                        if (DEBUG) {
                            System.out.println(prMessageFormat.format(prAccessor.getString("CONNECTED(link: {0},proxy: {1},origin: {2}:{3})"),
                                    new Object[] {
                                    new Integer(System.identityHashCode(m_link)),
                                    new Integer(System.identityHashCode(m_proxyConfig)),
                                    m_config.getRemoteInterfaceAddress(),
                                    new Integer(m_config.getRemotePort())}));
                        }
                        setState(STATE_CONNECTED);
                    } else {
                        return false;
                    }
                    break;
                    
    			case STATE_CONNECTED:
                    return true;
    			case STATE_CLOSE_WAIT:
                case STATE_CLOSED:
                    throw new EEvsIOException(prAccessor.getString("Link has been closed."));
                default:
                    throw new IllegalStateException(prMessageFormat.format(prAccessor.getString("Illegal state in HTTP Proxy Tunnel establishment: {0}"),
                            new Object[] {"" + m_state}));
            }
    	}
    }
    
    /**
     * CLOSE_WAIT and CLOSED are sticky: from CLOSE_WAIT only CLOSED is taken, and from CLOSED
     * nothing. A connect step racing with close cannot revive the link; in CLOSE_WAIT,
     * setState(STATE_CONNECTED) is ignored. The fall-through into the CLOSED case produces that
     * return.
     */
    private final void setState(final int state) {
        synchronized(this) {
            switch (m_state) {
                case STATE_CLOSE_WAIT:
                    if (state == STATE_CLOSED) {
                        m_state = STATE_CLOSED;
                    }
                    // DIE HERE
                case STATE_CLOSED:
                    // NOTHING MORE
                    return;
                default:
                    m_state = state;
            }
        }
    }

    /**
     * @see IEvsNetworkLink#getNetworkLinkConfig()
     */
    public INetworkLinkConfig getNetworkLinkConfig() {
        return m_config;
    }

    /**
     * @see IEvsNetworkLink#isBlocking()
     */
    public final boolean isBlocking() {
        return m_config.getBlockingIO();
    }

    /**
     * @see IEvsNetworkLink#setSOTimeout(int)
     */
    public void setSOTimeout(int timeoutMS) throws EEvsIOException { 
        // With neither a link nor a tunnel client this does nothing. While the tunnel request is
        // pending and no link has been adopted yet, it throws.
        if (m_link != null) {
            m_link.setSOTimeout(timeoutMS);
        } else if (m_tunnelClient != null) {
            throw new EEvsIOException("not connected");
        }
    }
    
    /**
     * @see IEvsNetworkLink#getSOTimeout()
     */
    public int getSOTimeout()  throws EEvsIOException {
        if (m_link != null) {
            return m_link.getSOTimeout();
        } else {
            throw new EEvsIOException("not connected");
        } 
    }
    
    /**
     * @see IEvsNetworkLink#read(ByteBuffer, EvsNetworkLinkResult)
     */
    public int read(ByteBuffer dst,EvsNetworkLinkResult netResult) 
        throws EEvsIOException {
        // The message text is just the operation name.
        if (m_state < STATE_CONNECTED ) 
        {
            throw new EEvsIOException(prAccessor.getString("read"), null);
        }
        return m_link.read(dst, netResult);
    }

    /**
     * @see IEvsNetworkLink#addWrite(ByteBuffer, IEvsAsyncWriteListener)
     */
    public void addWrite(ByteBuffer src, IEvsAsyncWriteListener listener) 
        throws EEvsIOException {
        if (m_state < STATE_CONNECTED)
           throw new EEvsIOException(prAccessor.getString("write"), null);
        m_link.addWrite(src, listener);
    }

    /**
     * @see IEvsNetworkLink#write(EvsNetworkLinkResult)
     */
    public boolean write(EvsNetworkLinkResult netResult) 
    throws EEvsIOException 
    {
        if (m_state < STATE_CONNECTED)
            throw new EEvsIOException(prAccessor.getString("write"), null);
        return m_link.write(netResult);
    }
    
    
    /**
     * @see IEvsNetworkLink#close(EvsNetworkLinkResult, boolean)
     * 
     */
    public boolean close(EvsNetworkLinkResult netResult, boolean blocking) 
    throws EEvsIOException {
        // Further closes after a completed close return true without touching anything.
        if (m_state == STATE_CLOSED) return true; // is closed
        
        // Entering CLOSE_WAIT first stops a concurrent connect from advancing the state.
        setState(STATE_CLOSE_WAIT);
        
        if (m_tunnelClient != null) {
            m_tunnelClient.close(netResult);
        }
        if (m_link != null) {
            // False means the link needs more calls to finish closing. The state stays CLOSE_WAIT,
            // so the next close retries.
            if (m_link.close(netResult, blocking)) {
                if (DEBUG_LIFECYCLE) System.out.println("Link(" + this + ") is closed");
                setState(STATE_CLOSED);
                return true;
            }
            return false;
        } else {
            // Nothing to do!
            setState(STATE_CLOSED);
            return true;
        }
    }
    
    /**
     * @see com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink#getPort()
     */
    public final int getPort() { 
        // -1 until a link exists.
        if (m_link == null) return -1;
        return m_link.getPort(); 
    }
    
    /**
     * @see com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink#getInetAddress()
     */
    public final InetAddress getInetAddress() {
        if (m_link == null) return null;
        return m_link.getInetAddress(); 
    }

    /**
     * @see com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink#getChannel()
     * Returns the SocketChannel that is used by the IEvsNetworkLink. Can be null if there is no channel.
     */
    public final SelectableChannel getChannel() {
        return m_link.getChannel();
    }

    /**
     * @see com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink#getServerChannel()
     * Returns the SocketChannel that is used by the IEvsNetworkLink. Can be null if there is no channel.
     */
    public final SelectableChannel getServerChannel() {
        return m_link.getServerChannel();
    }
    
    /**
     * @see com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink#getRequestedHeaderReserve()
     */
    public int getRequestedHeaderReserve() {
        return m_link.getRequestedHeaderReserve();
    }
    
    /**
     * @see com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink#getRequestedTrailerReserve()
     */
    public int getRequestedTrailerReserve() {
        return m_link.getRequestedTrailerReserve();
    }
    
    /**
     * @see com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink#getKeepAlive()
     */
    public long getKeepAlive() {
        // 0 until a link exists.
        if (m_link != null) return m_link.getKeepAlive();
        else return 0;
    }
    
    /**
     * Provides the configuration for the HTTP Client that we will use 
     * to connect to the HTTP proxy.  Proxy access is accomplished by delegating
     * to the underlying configuration used to connect to the origin server,
     * and overriding the bits of configuration that needed to change
     * 
     *
     */
    private final class HTTPProxyConfig extends DelegatingNetworkLinkConfig {
        /**
         * Fixed at construction from the origin config's proxy settings.
         */
        private final String LINK_TYPE;
        
        public HTTPProxyConfig(INetworkLinkConfig underlyingConfig) {
            super(underlyingConfig);
            
            // A tunnel only needs plain TCP to the proxy to send CONNECT.
            if (m_config.getHTTPProxyTunnel()) {
                LINK_TYPE = "tcp"; // We only need a CONNECT-capable server
            } else {
                // Matching is trimmed and case-insensitive. Any other value passes through
                // untrimmed as the link type. getHTTPProxyProtocol() must not return null on this
                // path.
                if (m_config.getHTTPProxyProtocol().trim().equalsIgnoreCase("http")) {
                    LINK_TYPE = "tcp";
                } else if (m_config.getHTTPProxyProtocol().trim().equalsIgnoreCase("https")) {
                    LINK_TYPE = "ssl";
                } else {
                    LINK_TYPE = m_config.getHTTPProxyProtocol();
                }
            }
        }
        
        
        /////////////////////////////////////////////////////////////////////////////////////////////////////////
        ///////////////////////////// OVERRIDES BEYOND HERE /////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////////////////////
        public final String getLinkType()  {
            return LINK_TYPE;
        }
        
        /**
         * These overrides point the delegated config at the proxy's host, port and proxy
         * credentials instead of the origin's.
         */
        public final String getRemoteInterfaceAddress() {
            return m_config.getHTTPProxyHost();
        }
        
        public final int getRemotePort() {
            return m_config.getHTTPProxyPort();
        }
        
        public IHTTPCredentialsProvider getHTTPCredentialsProvider() {
            return m_config.getHTTPProxyCredentialsProvider();
        }
        
        /*
         * In either case, we are going to bypass the HTTP Proxy feature 
         * stack logic by overriding these
         */
        public final boolean getHTTPProxyEnabled() { return false; }
        public final boolean getHTTPProxyTunnel()  { return false; }
        
        // We only need a connection to the HTTP proxy server, not anything else,
        // so we do not override getHTTPProxyProtocol(), which by contract can only
        // return "best effort" attempts at the origin server.
    }
}
