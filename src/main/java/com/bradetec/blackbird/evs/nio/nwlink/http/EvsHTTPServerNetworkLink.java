/*
 * Serves the broker end of a byte stream tunnelled over HTTP POST requests. A listening link (type
 * 0) owns an HTTP server and registers itself for the connect, close, write-data, get-data and
 * keep-alive paths. It routes later requests by their ConnectionId header to per-tunnel links
 * (type 1) held in a synchronized map, and connect requests create such a link and queue it for
 * accept(). Inside a tunnel link, ReadContext copies client write-data bodies into read() buffers
 * in SequenceNumber order, while WriteContext answers get-data requests with buffers from
 * addWrite() and keeps each answer until the client acknowledges it, so resent requests get the
 * same reply and write listeners fire only after acknowledgement. Each RequestQueue signals new
 * requests through a wakeup pipe in non-blocking mode or through wait/notify in blocking mode.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.Version;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.DelegatingNetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.util.WakeupPipe;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.impl.HTTPParseUtil;
import com.bradetec.blackbird.http.impl.server.HTTPServer;
import com.bradetec.blackbird.http.server.IHTTPRequestHandler;
import com.bradetec.blackbird.http.server.IHTTPServer;
import com.bradetec.blackbird.http.server.IHTTPServerRequest;
import com.bradetec.blackbird.http.server.IHTTPServerResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import progress.message.resources.prMessageFormat;

/**
 * Server side implementation of the HTTP tunnelling protocol.
 */
public class EvsHTTPServerNetworkLink extends EvsHTTPNetworkLink implements IHTTPRequestHandler
{
	private static final boolean DEBUG = EvsHTTPNetworkLink.DEBUG_NEW_HTTP;
	private static final boolean DEBUG1 = DEBUG;
	private static final boolean DEBUG_UNEXPECTED = DEBUG || EvsHTTPNetworkLink.DEBUG_UNEXPECTED;
	private static final boolean DEBUG_PERFORMANCE = EvsHTTPNetworkLink.DEBUG_PERFORMANCE;
	private static final boolean DEBUG_LIFECYCLE = DEBUG || EvsHTTPNetworkLink.DEBUG_LIFECYCLE;

	private static final boolean DEBUG_WARN = true;
	/**
	 * With this false, each read() returns after at most one client request's data, whether that
	 * data was drained from the excess buffer or copied directly, so the multi-request paths in
	 * processReadState are never taken.
	 */
	private static final boolean ALLOW_MULTI_REQUEST_READ = false;

	/**
	 * Only set on the listening link; tunnel links leave it null.
	 */
	private IHTTPServer m_httpServer = null;

    private final INetworkLinkConfig m_config;


    /**
     * Tunnel links keyed by Integer connection id. Only the listening link's map ever holds
     * entries: handlers look ids up here, and a closing tunnel link removes itself through
     * m_passiveLink. The synchronized wrapper makes each get, put and remove atomic across the
     * callers that reach it.
     */
    private final Map 	   m_connections = Collections.synchronizedMap(new HashMap());

    /**
     * Set only on tunnel links; on the listening link all three stay 0. For example, a link idle
     * timeout of 60000 and a connection idle timeout of 30000 give KEEPALIVE_INTERVAL 15000.
     */
    private       long KEEPALIVE_INTERVAL;				// half of the smaller of the link and connection idle timeouts
    private       long READ_TIMEOUT;					// smaller of the read response timeout and the idle timeout
    private       long IDLE_TIMEOUT;					// server link idle timeout

    /**
     * Last id handed out by getNextConnectionId; it starts at 0, so the first tunnel gets id 1.
     */
    private       int  m_nextConnectionId     = 0;

    // stuff for accept queue
    private             int             m_linkType  = 0;
    private		        int	            m_port      = -1;
    private 			InetAddress  	m_inetAddress      = null;
    /**
     * Connect requests wait here after handleConnect has created and registered their link, until
     * accept() takes them off. Created without ack tracking.
     */
    private RequestQueue m_acceptQueue;

    /**
     * Marker set as the attachment of keep-alive requests, so ReadContext recognises them by
     * identity and answers them without reading a body or checking a sequence number.
     */
    private static final Object  KEEPALIVE_IDENTIFIER = new Object();
    private 			 long	 m_lastReqTime = -1;
    /**
     * Connection id of a tunnel link; -1 on the listening link.
     */
    private 			 int 	 m_id      = -1;
    /**
     * Text form of m_id, echoed as a ConnectionId response header when DEBUG_UNEXPECTED is on.
     */
    private               String m_idString   = "-1";

    /**
     * Both contexts are null on the listening link and built once per tunnel link, after the
     * negotiated fields they read have been assigned.
     */
    private final ReadContext                  m_readContext;
    private final WriteContext                 m_writeContext;

    /**
     * 1 when the client declared tunnelling protocol 1, otherwise 0; it decides whether
     * acknowledgements come from the SonicAckSeqNo header or from the request's own
     * SequenceNumber, and how processAck releases stored responses.
     */
    private final int  PEER_TUNNELING_VERSION;	// version number for tunneling protocol

    /**
     * Reported to callers through getRequestedHeaderReserve.
     */
    private final int  HTTP_HEADER_RESERVE = 512;
    /**
     * Largest body sent in one response or accepted in one client request. For a tunnel link it is
     * the smaller of the configured maximum and the client's max-msg-size; on the listening link
     * it is the configured value.
     */
    private final int  MAX_REQUEST_SIZE;

    // look to see if broker and proxy handle pipelining
    private final boolean PIPELINE_ENABLED;

    /**
     * The listening link that created this tunnel link; null on the listening link itself.
     */
    private final EvsHTTPServerNetworkLink m_passiveLink;

    /**
     * Returned by toString; built differently for the listening link and for tunnel links.
     */
    private final String m_name;

    /**
     * Builds the listening link: creates its accept queue, creates and starts the HTTP server, and
     * records the server's port and address. Any linkType other than 0 is rejected with
     * EEvsIOException, so tunnel links can only come from the private constructor used by
     * handleConnect. The tunnel-only final fields are null here.
     */
    EvsHTTPServerNetworkLink( int linkType,
                              SelectableChannel   channel,
                              INetworkLinkConfig         config )
    throws EEvsIOException
    {
        m_readContext = null;
        m_writeContext = null;
        m_config = config;
        PEER_TUNNELING_VERSION = 1;
        // Taken straight from the configuration; no client negotiation applies to the listening
        // link.
        MAX_REQUEST_SIZE = m_config.getHTTPMaxMessagetSize();
        m_passiveLink = null;

        if ( linkType == 0 )
        {
            try
            {
                // The accept queue does not track acknowledgements; in blocking mode it uses
                // wait/notify, otherwise a wakeup pipe whose channel getServerChannel returns.
                m_acceptQueue = new RequestQueue(false);
            }
            catch( IOException e )
            {
                throw new EEvsIOException( prAccessor.getString( "HTTP server link accept queue create" ), e );
            }
            
            // The server gets a wrapped configuration that always reports non-blocking IO, while
            // the accept queue above keeps the link's own blocking setting.
            m_httpServer = new HTTPServer( new EvsServerNetworkLinkConfig( config ));
            m_port       = ((HTTPServer)m_httpServer).getServerLink().getPort();
            m_inetAddress         = ((HTTPServer)m_httpServer).getServerLink().getInetAddress();
            m_name = new StringBuffer().append("Passive HTTP link: ").append(m_inetAddress.getHostName()).append(":").append( m_port ).toString();

            // All five tunnel paths go to this object; handleRequest then forwards each request to
            // the tunnel link named in it.
            m_httpServer.registerHandler( CLOSE_PATH.getRawPath(), this );
            m_httpServer.registerHandler( CONNECT_PATH.getRawPath(), this );
            m_httpServer.registerHandler( WRITE_DATA_PATH.getRawPath(), this );
            m_httpServer.registerHandler( GET_DATA_PATH.getRawPath(), this );
            m_httpServer.registerHandler( KEEP_ALIVE_PATH.getRawPath(), this );

            m_httpServer.start();
            // pipelining always enabled from broker
            PIPELINE_ENABLED = true;
        }
        else
        {
            m_name = null;
            throw new EEvsIOException( prAccessor.getString( "Invalid Server Link Type: ACTIVE" ), null );
        }
    }

    /**
     * Builds a tunnel link from a client connect request and writes the negotiated parameters into
     * the connect response. READ_TIMEOUT bounds how long WriteContext holds a get-data request
     * open, and KEEPALIVE_INTERVAL is half the shorter idle timeout. A client declaring protocol 1
     * may lower max-msg-size and must opt in to pipelining; any other client gets the configured
     * size and no pipelining. A missing max-msg-size falls back to the configured maximum, while a
     * non-numeric or non-positive value fails with EEvsIOException before any response header is
     * set.
     */
    private EvsHTTPServerNetworkLink( final int id,
            IHTTPServerRequest  connectReq,
            IHTTPResponse       connectRsp,
            INetworkLinkConfig         config,
            EvsHTTPServerNetworkLink passiveLink )
    throws EEvsIOException, IOException
    {
        m_config = config;
        m_id = id;

        // store id for debug purposes....
        m_idString = Long.toString( m_id );

        m_linkType = 1;

        // Port and address are the client's remote end of the HTTP connection that carried the
        // connect request.
        IHTTPConnection httpConn  = connectReq.getHTTPConnection();
        m_port                 = httpConn.getRemotePort();
        m_inetAddress          = httpConn.getRemoteInetAddress();

        m_passiveLink = passiveLink;

        IDLE_TIMEOUT = m_config.getHTTPServerLinkIdleTimeout();
        // For example, a link idle timeout of 60000 and a connection idle timeout of 20000 give
        // KEEPALIVE_INTERVAL 10000; with a read-response timeout of 30000, READ_TIMEOUT is then
        // 30000.
        KEEPALIVE_INTERVAL = Math.min( IDLE_TIMEOUT, config.getHTTPServerConnectionIdleTimeout() ) / 2;
        READ_TIMEOUT       = Math.min( config.getHTTPServerReadResponseTimeout(), IDLE_TIMEOUT );
        m_name = new StringBuffer().append("HTTPServerNetworkLink tunnel id:")
        				  .append(m_id)
                          .append(" source: ")
                          .append( m_inetAddress.getCanonicalHostName() )
                          .append(" local: ")
                          .append( m_passiveLink.getNetworkLinkConfig().getLocalInterfaceAddress())
                          .append(":")
                          .append( m_passiveLink.getPort() )
                          .toString();
        // version 1 means HTTP tunneling protocol, anything else is the older protocol
        if( connectReq.getHeaderAsInt( "SonicTunnelingProtocol" ) == 1 )
        {
            PEER_TUNNELING_VERSION = 1;
            // The client's parameters arrive as one header value parsed into Properties; only
            // max-msg-size and pipeline-enabled are read from it.
            final Properties params = HTTPParseUtil.parseHeaderParams( connectReq.getHeaderValue( "SonicTunnelingParams" ) );
            if ( DEBUG )
            {
                debug( new StringBuffer().append("Got client tunneling properties: ").append(params).toString());
            }
            int maxSize = 0;
            try
            {
                // The configured maximum is the default, so a client that omits max-msg-size keeps
                // it; for example a configured 1048576 and a client value of 65536 make
                // MAX_REQUEST_SIZE 65536 below.
                maxSize = Integer.parseInt( params.getProperty( "max-msg-size", new StringBuffer().append("").append(config.getHTTPMaxMessagetSize()).toString() ) );
                if ( maxSize <= 0 )
                {
                    // A zero or negative size is sent to the same malformed-parameter error as
                    // unparsable text.
                    throw new NumberFormatException( "max-msg-size" );
                }
            }
            catch( NumberFormatException nfe )
            {
                throw new EEvsIOException( new StringBuffer().append("Malformed parameter in connect request header:max-msg-size:").append(params.getProperty( "max-msg-size")).toString() );
            }
            this.MAX_REQUEST_SIZE   = Math.min(config.getHTTPMaxMessagetSize(), maxSize );
            // Only a case-insensitive "true" enables client pipelining; a missing parameter or any
            // other text counts as false.
            final boolean clientPipeline = Boolean.valueOf( params.getProperty( "pipeline-enabled", "false" ) ).booleanValue();
            if ( DEBUG_PERFORMANCE )
            {
                debug( new StringBuffer().append("HTTP pipelining at client: ").append(clientPipeline).append(", server pipelining: ").append(config.getHTTPPipeliningEnabled()).toString());
            }
            PIPELINE_ENABLED = config.getHTTPPipeliningEnabled() && clientPipeline;
        }
        else
        {
            if ( DEBUG )
            {
                debug( new StringBuffer().append("Got pre 7.5 connnect: ").append(connectReq).toString());
            }
            // Older clients get no negotiation: the configured size, pipelining off, and
            // acknowledgement handling that treats each request's SequenceNumber as its ack.
            PEER_TUNNELING_VERSION = 0;
            this.MAX_REQUEST_SIZE   = config.getHTTPMaxMessagetSize();
            PIPELINE_ENABLED = false;
        }

        // WriteContext's constructor reads PIPELINE_ENABLED, which every branch above has assigned
        // by this point.
        m_writeContext = new WriteContext();
        m_readContext  = new ReadContext();

        // The response tells the client its connection id and the server's limits; each
        // SonicTunnelingParams value is added as a separate header rather than replacing the
        // previous one.
        connectRsp.setHeader( "SonicTunnelingProtocol", "1" );
        connectRsp.setHeader( "ConnectionId", new StringBuffer().append("").append(m_id).toString() );
        connectRsp.addHeader( "SonicTunnelingParams", new StringBuffer().append("max-msg-size=").append(MAX_REQUEST_SIZE).toString() );
        connectRsp.addHeader( "SonicTunnelingParams", new StringBuffer().append("idle-timeout=").append(IDLE_TIMEOUT).toString() );
        connectRsp.addHeader( "SonicTunnelingParams", "server-id=java" );
        connectRsp.addHeader( "SonicTunnelingParams", new StringBuffer().append("server-version=").append(Version.getFullVersion()).toString() );
        connectRsp.addHeader( "SonicTunnelingParams", new StringBuffer().append("pipeline-enabled=").append(PIPELINE_ENABLED).toString() );
        // Old-protocol clients are told twice the keep-alive interval and newer ones the interval
        // itself; with KEEPALIVE_INTERVAL 10000 the header reads 20000 or 10000 respectively.
        if( PEER_TUNNELING_VERSION == 0 )
        {
            connectRsp.setHeader( "SonicPingInterval", new StringBuffer().append("").append( KEEPALIVE_INTERVAL * 2 ).toString() );
        }
        else
        {
            connectRsp.setHeader( "SonicPingInterval", new StringBuffer().append("").append(KEEPALIVE_INTERVAL ).toString() );
        }
    }

    public INetworkLinkConfig getNetworkLinkConfig()
    {
        return m_config;
    }
    public final boolean isBlocking()
    {
        return m_config.getBlockingIO();
    }

    /**
     * Has no effect; getSOTimeout keeps reporting IDLE_TIMEOUT.
     */
    public void setSOTimeout( int timeout )
    throws EEvsIOException
    {
    }
    
    /**
     * Narrowed to int; on the listening link IDLE_TIMEOUT is never assigned, so this returns 0
     * there.
     */
    public int getSOTimeout()
     throws EEvsIOException
    {
    	return (int)IDLE_TIMEOUT;
    }
    
	public final boolean isThreaded() 
	{
		return true;
	}

    /**
     * Entry point for every request arriving at a registered path. Non-POST methods are answered
     * 405 at once; otherwise no-cache and octet-stream headers are set and the request is
     * dispatched by exact path match to one of five handlers, with 404 for any other path. The
     * handler returned is the link object that finished with the request: this one, or the tunnel
     * link it was forwarded to.
     */
    public final IHTTPRequestHandler handleRequest( IHTTPServerRequest request )
    {
        final IHTTPServerResponse response = request.getHTTPServerResponse();
        if ( !request.getMethod().equals( "POST" ) )
        {
            request.setHandled();
            response.setStatusCode( (short) 405 );
            response.setReasonPhrase( new StringBuffer().append("Method Not Allowed: ").append(request.getMethod()).toString() );
            response.setHandled();
            return this;
        }
        final String path = request.getRequestURI().getPath();
        if ( DEBUG )
        {
            // Debug only: the handling thread's name is echoed to the client in an AgentId header.
            response.setHeader( "AgentId", Thread.currentThread().getName() );
            final int seqNo = request.getHeaderAsInt( "SequenceNumber" );
            debug( new StringBuffer().append(Thread.currentThread()).append(" handling ").append(path).append(", sequence number = ").append(seqNo).toString());
        }
        // add header to prevent intermediate caching
        response.setHeader( "Pragma", "no-cache" );
        response.setHeader( "Cache-Control", "no-cache" );
        response.setHeader( "Content-Type", "application/octet-stream" );

        // go dispatch on the type to the various handler methods
        if( path.equals( WRITE_DATA_PATH.getPath() ) )
        {
            return handleWriteData( request, response );
        }
        else if( path.equals( GET_DATA_PATH.getPath() ) )
        {
            return handleReadData( request, response );
        }
        else if( path.equals( KEEP_ALIVE_PATH.getPath() ) )
        {
            return handleKeepAlive( request, response );
        }
        else if( path.equals( CONNECT_PATH.getPath() ) )
        {
            return handleConnect( request, response );
        }
        else if( path.equals( CLOSE_PATH.getPath() ) )
        {
            return handleClose( request, response );
        }
        else
        {
            request.setHandled();
            response.setStatusCode( (short) 404 );
            response.setReasonPhrase( "Not Found -- bad URI" );
            response.setHandled();
            if ( DEBUG )
            {
                debug( new StringBuffer().append("HTTP Connection bad request path: ").append(request).toString());
            }
            return this;
        }
    }

    /**
     * Runs on the listening link. A connect carrying a SONIC_CLIENT_PING id other than -1 is a
     * ping for an existing tunnel and goes to that link's handleKeepAlive. Otherwise a new id and
     * tunnel link are created, the link is registered before the request is queued for accept(),
     * and a 200 answer is completed only once queuing succeeded; any failure to create or queue
     * the link is answered 500.
     */
    private IHTTPRequestHandler handleConnect( final IHTTPServerRequest request,
                                                      final IHTTPServerResponse  response )
    {
        // check to see if there is a keep alive for this.... in which case, process it
        int id = request.getHeaderAsInt( "SONIC_CLIENT_PING" );
        if( id != -1 )
        {
			if (DEBUG) 
			{
				debug(new StringBuffer().append("HTTP Connection ").append(id).append(" pinging at ").append(new Date(System.currentTimeMillis())).toString());
			}
			final EvsHTTPServerNetworkLink link = (EvsHTTPServerNetworkLink)m_connections.get(new Integer(id));
			if (link == null) {
				if (DEBUG) {
					debug(new StringBuffer().append("HTTP Connection ").append(id).append(": non-existent or socket closed by broker, response = ").append(400).toString());
				}
				request.setHandled();
				// Unknown ping ids are answered 404 here, whereas handleKeepAlive answers an
				// unknown ConnectionId with 400; both mark the connection closed for the client.
				response.setStatusCode((short) 404);
				response.setReasonPhrase("Not Found -- unknown connection");
				response.setHeader("SonicConnection", "closed");
				response.setHandled();
				return this;
			}
			return link.handleKeepAlive(request, response);
        }

        EvsHTTPServerNetworkLink link = null;
        try
        {
            // Allocation throws IOException when every id is in use, and the constructor throws
            // EEvsIOException for a malformed max-msg-size; both end in a 500 below.
            id = getNextConnectionId();
            link  = new EvsHTTPServerNetworkLink( id, request, response, m_config, this );
        }
        catch( IOException e )
        {
            if ( DEBUG || DEBUG_UNEXPECTED)
            {
            	debug(new StringBuffer().append("Error creating client link: ").append(e.getMessage()).toString());
            	e.printStackTrace();
            }
        	request.setHandled();
            response.setStatusCode( (short) 500 );
            response.setReasonPhrase( "Internal Server Error ... Link Create" );
            response.setHandled();
            return this;
        }
        catch( EEvsIOException ee )
        {
            if ( DEBUG || DEBUG_UNEXPECTED)
            {
            	debug(new StringBuffer().append("Error creating client link: ").append(ee.getMessage()).toString());
            	ee.printStackTrace();
            }
            request.setHandled();
            response.setStatusCode( (short) 500 );
            response.setReasonPhrase( "Internal Server Error ... Link Create" );
            response.setHandled();
            return this;
        }
        // Registered before queuing, so accept() can find the link through the ConnectionId header
        // the constructor wrote into this response.
        m_connections.put( new Integer( id ), link );
        if ( DEBUG )
        {
            debug( new StringBuffer().append("HTTP Connection ").append(id).append(": created. Setting response: ").append(200).toString());
        }
        request.setHandled();
        try
        {
            response.setStatusCode( (short) 200 );
            response.setReasonPhrase( "OK" );
            // If the accept queue has been closed, addRequest throws and the new link is closed,
            // which also removes it from m_connections again.
            m_acceptQueue.addRequest( request );
            response.setHandled();
        }
        catch( IOException e )
        {
            link.close();
            response.setStatusCode( (short) 500 );
            response.setReasonPhrase( "Internal Server Error ... Connect Request Add" );
            response.setHandled();
        }
        return this;
    }

    /**
    Handles a ping coming from the client.
    */
    private final IHTTPRequestHandler  handleKeepAlive( final IHTTPServerRequest   request,
                                                               final IHTTPServerResponse  response )
    {
        // On the listening link the ping is forwarded by ConnectionId; an unknown id is answered
        // 400 with SonicConnection closed.
        if ( m_linkType == 0 )
        {
            final int id = request.getHeaderAsInt( "ConnectionId" );
            final EvsHTTPServerNetworkLink link = (EvsHTTPServerNetworkLink)m_connections.get(new Integer( id ));
            if ( link == null )
            {
				if (DEBUG) {
					debug(new StringBuffer().append("HTTP Connection Ping ").append(id).append(": non-existent socket. Setting response: ").append(400).toString());
				}
                request.setHandled();
                response.setStatusCode( (short) 400 );
                response.setReasonPhrase( "Bad Request -- no connection" );
                response.setHeader( "SonicConnection", "closed" );
                response.setHandled();
                return this;
            }
            return link.handleKeepAlive( request, response );
        }
        else
        {
            // the ping is queued with the write requests so the read context answers it

            // attach the key PO so we can recognize this request and discard it later
            request.setAttachment( KEEPALIVE_IDENTIFIER );
            request.setHandled();
            try
            {
                // Because ReadContext tests the attachment first, pings bypass its sequence check;
                // if the queue is already closed the ping is answered 500 here instead.
                m_readContext.addWriteDataRequest( request );
            }
            catch( IOException e )
            {
                response.setStatusCode( (short) 500 );
                response.setReasonPhrase( "Internal Server Error ... Write Request Add" );
                response.setHandled();
            }
        }
        return this;
    }


    /**
     * On the listening link, forwards the close to the tunnel link named by ConnectionId and then
     * drops it from the map; an unknown id still gets 200 because the tunnel is already gone. On a
     * tunnel link, both request queues are closed, which answers every queued request 400 with
     * SonicConnection closed, and the read side also wakes a body wait on its current request. The
     * contexts themselves are not closed here, so read() and write() in progress see the closed
     * queues on their next removal attempt.
     */
    private IHTTPRequestHandler handleClose( final IHTTPRequest  request,
                                                     final IHTTPResponse response )
    {
        if( m_linkType == 0 )
        {
            final int id = request.getHeaderAsInt( "ConnectionId" );
            final EvsHTTPServerNetworkLink link = (EvsHTTPServerNetworkLink)m_connections.get( new Integer( id ) );

            if ( link == null )
            {
				if (DEBUG) {
					debug(new StringBuffer().append("HTTP Connection ").append(id).append(": non-existent socket. Setting response: ").append(200).toString());
				}
                request.setHandled();
                response.setStatusCode( (short) 200 );
                response.setReasonPhrase( "OK ... already closed" );
                response.setHandled();
                return this;
            }

            link.handleClose( request, response );
            m_connections.remove( new Integer( id ) );
            return link;
        }
        m_writeContext.closeRequestQueue();
        m_readContext.closeRequestQueue();
        
        if ( DEBUG || DEBUG_LIFECYCLE)
        {
            debug( new StringBuffer().append("HTTP Connection ").append(m_id).append(": closed by the client, timestamp = ").append(System.currentTimeMillis()).append(" Setting response: ").append(200).toString());
        }
        request.setHandled();
        response.setStatusCode( (short) 200 );
        response.setReasonPhrase( "OK");
        response.setHandled();

        return this;
    }

    /**
     * Client-to-server data. The listening link forwards by ConnectionId, answering 400 with
     * SonicConnection closed for an unknown id. A tunnel link queues the request for ReadContext
     * without reading its body, leaving the response open until read() has consumed the body and
     * answered; only a closed queue is answered here, with 500.
     */
    private IHTTPRequestHandler handleWriteData( final IHTTPServerRequest request,
    												    final IHTTPResponse response )
    {
        if( m_linkType == 0 )
        {
            final int id = request.getHeaderAsInt( "ConnectionId" );
            final EvsHTTPServerNetworkLink link = (EvsHTTPServerNetworkLink)m_connections.get( new Integer( id ) );

            if ( link == null )
            {
				if (DEBUG) {
					debug(new StringBuffer().append("HTTP Connection Write ").append(id).append(": non-existent socket. Setting response: ").append(400).toString());
				}
                request.setHandled();
                response.setStatusCode( (short) 400 );
                response.setReasonPhrase( "Bad Request -- no connection" );
                response.setHeader( "SonicConnection", "closed" );
                response.setHandled();
                return this;
            }
            return link.handleWriteData( request, response );
        }
        if ( DEBUG )
        {
            debug( new StringBuffer().append("HTTP Link Write Request Received: ").append(request).toString());
        }
        try
        {
            m_readContext.addWriteDataRequest( request );
        }
        catch( IOException e )
        {
            request.setHandled();
            response.setStatusCode( (short) 500 );
            response.setReasonPhrase( "Internal Server Error ... Write Request Add" );
            response.setHandled();
        }
        return this;
    }

    /**
     * Client request for server data, routed like write-data. A tunnel link queues it for
     * WriteContext, which holds the response open until outbound data is available or READ_TIMEOUT
     * has passed; a closed queue is answered 500.
     */
    private IHTTPRequestHandler handleReadData( final IHTTPServerRequest request,
    												   final IHTTPResponse  response )
    {
        if( m_linkType == 0 )
        {
            final int id = request.getHeaderAsInt( "ConnectionId" );
            final EvsHTTPServerNetworkLink link = (EvsHTTPServerNetworkLink)m_connections.get( new Integer( id ) );

            if ( link == null )
            {
            	if (DEBUG) {
            		debug(new StringBuffer().append("HTTP Connection Read ").append(id).append(": non-existent socket. Setting response: ").append(400).toString());
            	}
                request.setHandled();
                response.setStatusCode( (short) 400 );
                response.setReasonPhrase( "Bad Request -- no connection" );
                response.setHeader( "SonicConnection", "closed" );
                response.setHandled();
                return this;
            }
            return link.handleReadData( request, response );
        }
        if ( DEBUG )
        {
            debug( new StringBuffer().append("HTTP Link Read Request Received: ").append(request).toString());
        }
        try
        {
            m_writeContext.addGetDataRequest( request );
            request.setHandled();
        }
        catch( IOException e )
        {
           if ( DEBUG )
           {
        	   debug( "Error adding read request to write queue" , e );
           }
           request.setHandled();
           response.setStatusCode( (short) 500 );
           response.setReasonPhrase( "Internal Server Error ... Read Request Add" );
           response.setHandled();
        }
        return this;
    }

    /**
     * Advances the counter, wrapping from Integer.MAX_VALUE to 0, and skips ids still present in
     * m_connections. The first candidate is remembered and IOException is thrown once a full cycle
     * returns to it, so it gives up only when every value is taken. For example, with the counter
     * at 7 and id 8 in use, it returns 9.
     */
    private synchronized int getNextConnectionId()
    throws IOException
    {
        if( m_nextConnectionId == Integer.MAX_VALUE )
        {
            m_nextConnectionId = 0;
        }
        else
        {
            m_nextConnectionId++;
        }
        final int uid = m_nextConnectionId;
        while( m_connections.get(new Integer( m_nextConnectionId) ) != null )
        {
            if( m_nextConnectionId == Integer.MAX_VALUE )
            {
                m_nextConnectionId = 0;
            }
            else
            {
                m_nextConnectionId++;
            }
            if( m_nextConnectionId == uid )
            {
                throw new IOException( "Max connections exceeded." );
            }
        }
        return m_nextConnectionId;
    }

    private void pingReceived()
    {
    }

    private final long getIdleTimeout()
    {
        return IDLE_TIMEOUT;
    }

    public boolean connect( final EvsNetworkLinkResult result )
    throws EEvsIOException
    {
        // server side link connect is initialized by processing the connect request and extracting
        // the tunneling protoccol information
        return true;
    }


    /**
     * On the listening link, the HTTP server's local port; on a tunnel link, the client's remote
     * port. getInetAddress follows the same rule.
     */
    public int getPort()
    {
        return m_port;
    }

    public InetAddress getInetAddress()
    {
        return m_inetAddress;
    }

    /**
     * Takes the next queued connect request and returns the tunnel link registered under the
     * ConnectionId header on its response. In blocking mode removeRequest(0) waits with no time
     * limit, so a null only follows a wakeup with nothing queued and is treated as closed;
     * non-blocking mode returns at once, handing back the queue's wakeup channel with bit 1 of
     * blockingOps set and null. A request whose link has already left the map is skipped by
     * recursing to the next one. Any IOException closes the whole listening link before being
     * rethrown as EEvsIOException.
     */
    public IEvsNetworkLink accept(  final EvsNetworkLinkResult result  )
    throws EEvsIOException
    {
        try
        {
            // non-blocking for async io, blocking for blocking IO, ignored for client link
            // we'll take any request off the list
			final IHTTPRequest request  = m_acceptQueue.removeRequest(0);
			if (request == null) {
				if (this.m_config.getBlockingIO()) 
				{
					throw new IOException("closed");
				}
				result.channel = m_acceptQueue.getChannel();
				result.blockingOps |= 1;
				return null;
			}
			// we should always have a connectionId here
			final int id = request.getResponse().getHeaderAsInt("ConnectionId");
			EvsHTTPNetworkLink link = (EvsHTTPNetworkLink)m_connections.get(new Integer(id));
			if (link == null) {
				if (DEBUG || DEBUG_UNEXPECTED)
				{
					debug( new StringBuffer().append("No link exists for: ").append(id).append(" skipping connect").toString());
				}
				// if we can't find it, just move on as it will be terminated....
				return accept(result);
			}
			// Clears bit 1, which an earlier empty poll may have set.
			result.blockingOps &= ~1;
			return link;
        }
        catch( IOException e )
        {
        	// an IOException means that the accept queue was closed
        	if (DEBUG_LIFECYCLE) 
        	{
        		debug("Accept queue closed... closing", e);
        	}
        	// cause any threads still within the transport to fail
        	close();
        	throw new EEvsIOException( prAccessor.getString( "HTTP Server Link accept" ), e );
        }
    }

    /**
     * Returns the bytes copied into buffer, 0 when nothing can be copied yet, or -1 once the link
     * is closed, idle past IDLE_TIMEOUT, or its queue is closed.
     */
    public int read( ByteBuffer buffer, EvsNetworkLinkResult result )
    throws EEvsIOException
    {
        return m_readContext.processReadState( buffer, result );
    }

	/**
	 * Queues buffer for the client as views sharing its content; WriteContext splits it into
	 * pieces of at most MAX_REQUEST_SIZE, and listener is called once per piece after the client
	 * acknowledges the response that carried it.
	 */
	public final void addWrite( ByteBuffer buffer, IEvsAsyncWriteListener listener )
	throws EEvsIOException
	{
		if ( buffer == null )
		{
			throw new NullPointerException( "null write buffer" );
		}
		m_writeContext.addWriteData( buffer, listener );
	}

    /**
     * True when no queued data is left unsent; false while data still waits for a client get-data
     * request or acknowledgement handling is pending.
     */
    public final boolean write( final EvsNetworkLinkResult result )
    throws EEvsIOException
    {
        return m_writeContext.processWriteState( result );
    }

	/**
	 * 0 for the listening link; otherwise the shorter of KEEPALIVE_INTERVAL and READ_TIMEOUT, for
	 * example 10000 and 30000 give 10000.
	 */
	public long getKeepAlive() {
		if (this.m_linkType == 0) {
			return 0;
		}
		return Math.min(KEEPALIVE_INTERVAL, READ_TIMEOUT);
	}
    /**
     * Note that an HTTP server link close does not set the channel into the results
     * map... The threaded transport does not perform selects so it can simply
     * assume the channel is closed/finished when the server link is closed.
     */
    public boolean close( final EvsNetworkLinkResult result, final boolean blocking )
    throws EEvsIOException
    {
        return close();
    }

    /**
     * Listening link: closes the accept queue and then the HTTP server. Tunnel link: removes
     * itself from the listening link's map and closes both contexts, which close their queues and
     * abort a current request still unanswered with 400 and SonicConnection closed. Returns true
     * in every case.
     */
    private final boolean close()
    {
        if ( DEBUG || DEBUG_LIFECYCLE)
        {
            debug( new StringBuffer().append("Closing link on ").append(Thread.currentThread()).toString());
            // Debug only: Thread.dumpStack prints the calling stack to standard error.
            Thread.currentThread().dumpStack();
        }
        if( m_linkType == 0 )
        {
            m_acceptQueue.close();
            m_httpServer.close();
        }
        else
        {
            // Removal goes through the listening link because only its map holds tunnel links.
            m_passiveLink.m_connections.remove(new Integer(m_id));
            m_readContext.close();
            m_writeContext.close();
        }
        return true;
    }

    /**
     * Returns null; callers get the channel to wait on from EvsNetworkLinkResult.channel instead.
     */
    public SelectableChannel getChannel()
    {
        return null;
    }

    /**
     * The accept queue's wakeup channel in non-blocking mode and null in blocking mode; only
     * meaningful on the listening link, since tunnel links have no accept queue.
     */
    public final SelectableChannel getServerChannel()
    {
        return m_acceptQueue.getChannel();
    }

	/**
	 * If blocking IO is enabled, this class is guaranteed to only be used by a 
	 * single thread, so no external synchronization is required.
	 **/
    private final class ReadContext
    {
        // initial state that represents waiting for a read (buffer usually provided empty)
        private static final int STATE_NEW_READ         = 0;

        // read state associated with moving data from excess buffer into a read buffer
        private static final int STATE_DRAIN_EXCESS_BUFFER  = 1;

        // request wait state represents the fact that the client has sent data and this is awaiting a connect/receive request
        private static final int STATE_REQUEST_WAIT     = 2;

        // read state associated with reading data associated with the current request
        private static final int STATE_REQUEST_READ        = 3;

        // state associated with filling the excess buffer from an existing read request if current read has been partially fulfilled
        // buffer by the read request executing...
        private static final int STATE_FILL_EXCESS_BUFFER = 4;

        // there is data in the read request that is finished the buffer is done with them
        // and we should just go back on the request list of the writecontext
        private static final int STATE_REQUEST_DONE = 5;

        // a write request arrived out of sequence
        private static final int STATE_OUT_OF_SEQUENCE_WRITE = 6;
        
        /**
         * Entered through close(); processReadState then returns any bytes already counted once,
         * and -1 on every later call.
         */
        private static final int STATE_CLOSED = 7;

        /**
         * Kept across calls, so a read that returned 0 resumes at the same step on the next call.
         */
        private int                 m_state                  = STATE_NEW_READ;
        /**
         * Bytes placed in the caller's buffer during the current read() call; reset at each new
         * read and reduced when a failed request's bytes are taken back.
         */
        private int                 m_bytesRead              = 0;
        /**
         * Caller-buffer position where the current request began copying; the rewind target when
         * that request fails or exceeds the size limit.
         */
        private int                 m_readBufferRewindPos;
        /**
         * SequenceNumber expected on the next client write request; starts at 0 and advances only
         * after a request's whole body has been taken.
         */
        private int                 m_readSeqNo              = 0;
        private boolean             m_continuedRead          = false;     // flag used to avoid waiting when we have pending read data
        private final RequestQueue	m_writeRequestQueue;
        /**
         * Request whose body is being copied, or null between requests; close() reads it to abort
         * a request that has not been answered.
         */
        private IHTTPServerRequest          m_request    = null;
        private IHTTPServerResponse         m_response   = null;
        private EvsNetworkLinkResult m_lastResult;
        private ByteBuffer          m_excessBuffer;  // this is buffer that is used when there is excess from a request or the read buffer is not big enough to hold the data
        private int                 m_excessBytesAlreadyRead;     // this is the data that we got back right from the beginning of a new request, but would have overflowed our read buffer..
        
		// used for async...
		private long	 m_idleSince = 0;

		private final boolean m_isBlocking;
		/**
		 * Blocking mode reports through this private result, so waits and timeouts are never
		 * written into the caller's result object.
		 */
		private final EvsNetworkLinkResult m_blockingResult;
        
        ReadContext()
        throws IOException
        {
            m_isBlocking = m_config.getBlockingIO();
            if ( m_isBlocking )
            {
            	m_blockingResult = new EvsNetworkLinkResult();
            }
            else
            {
            	m_blockingResult = null;
            }
            m_writeRequestQueue        = new RequestQueue(true);
        }

        /**
         * Queues a client write or keep-alive request; throws IOException once the queue is
         * closed. With DEBUG_UNEXPECTED the response also echoes the ConnectionId.
         */
        final void addWriteDataRequest( final IHTTPServerRequest request )
        throws IOException
        {
            if( DEBUG_UNEXPECTED )
            {
                request.getResponse().addHeader( "ConnectionId", m_idString );
            }

            m_writeRequestQueue.addRequest( request );
        }

        /**
         * A local copy of m_request is used so the null check and the wakeup act on the same
         * request even if the field changes meanwhile.
         */
        final void closeRequestQueue()
        {
            m_writeRequestQueue.close();
            final IHTTPServerRequest request = m_request;
            if( request != null )
            {
                request.wakeupReadWait();
            }
        }

        /**
         * Besides closing the queue, moves to STATE_CLOSED so the next processReadState drains and
         * returns -1, and aborts the current request with a freshly built 400 response carrying
         * SonicConnection closed when it was not yet answered.
         */
        final void close()
        {
            closeRequestQueue();
            m_state = STATE_CLOSED;
            final IHTTPServerRequest request = m_request;
            if( request != null && !request.isHandled() )
            {
                final IHTTPServerResponse response = request.buildNewResponse();
                // indicate bad request so that client recognizes the disconnect
                // of the tunnel
                response.setStatusCode((short) 400);
                response.setReasonPhrase("Bad Request -- closed");
                response.setHeader( "SonicConnection", "closed" );
                response.setHandled();
                request.abortRequest( response );
            }
        }

		/**
		 * This method is only ever called from a single thread.
		 */
        private final int processReadState( final ByteBuffer            buf,
        									      EvsNetworkLinkResult result )
        {
        	// blocking IO always uses its own result
        	final EvsNetworkLinkResult actualResult = (m_isBlocking)? m_blockingResult : result; 

			// The retry hint starts at the full idle timeout and is shortened below once the link
			// has already been idle for a while.
			actualResult.maxMsBeforeRetry = IDLE_TIMEOUT;

            // Each pass acts on m_state and either returns or breaks to run again. A normal
            // request goes REQUEST_WAIT, REQUEST_READ, REQUEST_DONE; a body too large for the
            // caller's buffer spills through FILL_EXCESS_BUFFER into m_excessBuffer, which the
            // next read drains first. Returns the bytes copied, 0 when the caller must try again
            // later, or -1 when the link is closed, idle too long, or its queue closed.
            while( true )
            {
                if ( DEBUG )
                {
                    m_lastResult = actualResult;
                }

                switch( m_state )
                {
                    // After close, any request or response still open is marked handled, and bytes
                    // already copied during the interrupted call are returned once before -1.
                    case STATE_CLOSED:
                    {
                        // see if there's any left over read request that was cached...
                        if( m_request != null && !m_request.isHandled() )
                        {
                            m_request.setHandled();
                            m_request    = null;
                        }
                        if( m_response != null && !m_response.isHandled() )
                        {
                            m_response.setHandled();
                            m_request    = null;
                        }

                        if( m_bytesRead > 0 )
                        {
                            final int ret = m_bytesRead;
                            m_bytesRead = 0;
                            return ret;
                        }
                        return -1;
                    }
                
                    case STATE_NEW_READ :
                    {
                        // read() must be given a buffer with room; an empty one is rejected with
                        // IllegalStateException.
                        if ( !buf.hasRemaining() )
                        {
                            throw new IllegalStateException( "Buffer Underflow" );
                        }

                        if ( DEBUG )
                        {
                            debug( new StringBuffer().append("STATE_NEW_READ: with: ").append(buf.remaining()).toString());
                        }
                        m_bytesRead    = 0;
                        m_continuedRead = false;

                        m_state        = STATE_DRAIN_EXCESS_BUFFER;
                    }

                    // fall through
                    case STATE_DRAIN_EXCESS_BUFFER :
                    {
                        if ( m_excessBuffer != null )
                        {                            
                            // The caller has less room than the excess holds: the excess limit is
                            // narrowed so put() copies exactly buf.remaining() bytes, then
                            // restored. For example, 5000 excess bytes into 2000 of room copy 2000
                            // and leave 3000 for the next read.
                            if( m_excessBuffer.remaining() > buf.remaining())
                            {
                                // they want less than we have...
                                // only write as much as they want out of the excess buffer
                                int oldExcessLimit = m_excessBuffer.limit();
                                m_excessBuffer.limit( m_excessBuffer.position() + buf.remaining() );
                                m_bytesRead = buf.remaining();

                                if ( DEBUG_PERFORMANCE )
                                {
                                    debug( new StringBuffer().append("Draining ").append(m_bytesRead).append(" from excess buffer").toString());
                                }
                                buf.put( m_excessBuffer );
                                // restore the limit of the excess bytes...
                                m_excessBuffer.limit( oldExcessLimit );
                            }
                            else
                            {
                                // Everything fits, so the excess is copied whole and dropped.
                                m_bytesRead = m_excessBuffer.remaining();

                                if ( DEBUG_PERFORMANCE )
                                {
                                    debug( new StringBuffer().append("Completely Draining excess buffer: ").append(m_bytesRead).toString());
                                }
                                buf.put( m_excessBuffer );
                                m_excessBuffer = null;
                            }

                            // and we could/should loop again if there's more room in the read bytes...
                            if( !ALLOW_MULTI_REQUEST_READ || m_excessBuffer != null || !buf.hasRemaining() )
                            {
                                m_state = STATE_NEW_READ;
                                return m_bytesRead;
                            }
                        }
                        else
                        {
                            // go read a new request
                            m_state = STATE_REQUEST_WAIT;
                        }
                    }

                    // fall through...
                    case STATE_REQUEST_WAIT :
                    {
                        if ( DEBUG )
                        {
                            debug( new StringBuffer().append("STATE_REQUEST_WAIT: with: ").append(buf.remaining()).toString());
                        }
                        // Cleared before fetching, so a close() during the wait finds no current
                        // request to abort.
                        m_request = null;
                        try
                        {
                        	// Non-blocking mode polls without waiting; blocking mode waits up to
                        	// IDLE_TIMEOUT and treats a timeout with nothing queued as the end of
                        	// the link.
                        	if (!m_isBlocking)
                        	{
                        		m_request = m_writeRequestQueue.removeRequest( 0 );
                        	}
                        	else
                        	{
                            	m_request = m_writeRequestQueue.removeRequest( EvsHTTPServerNetworkLink.this.IDLE_TIMEOUT);
                            	if (m_request == null)
                            	{
                            		if ( DEBUG || DEBUG_LIFECYCLE || DEBUG_UNEXPECTED)
                            		{
                            			debug( new StringBuffer().append("Idle timeout reached closing after no data read in ").append(IDLE_TIMEOUT).append("ms").toString());
                            		}
                            		return -1;
                            	}
                        	}
                        }
                        catch( IOException e )
                        {
                            if ( DEBUG || DEBUG_LIFECYCLE)
                            {
                                debug( "Unable to get next request, request queue closed" , e );
                            }
                            // A closed queue ends the stream; blockingOps is cleared so the caller
                            // is not told to wait on the closed queue's channel.
                            actualResult.blockingOps = 0;
                            m_state = STATE_NEW_READ;
                            if( !m_continuedRead )
                            {
                                return -1;
                            }
                            return m_bytesRead;
                        }

                        // Only the non-blocking path reaches here without a request, since a
                        // blocking timeout has already returned -1.
                        if( m_request == null )
                        {

                            if ( m_continuedRead )
                            {
                                if ( DEBUG )
                                {
                                    debug( new StringBuffer().append("In STATE_REQUEST_WAIT with ").append(m_bytesRead).append(" already read and no new request available so returning what we've got").toString());
                                }
                                m_state = STATE_NEW_READ;
                                return m_bytesRead;
                            }
                            // check for idle timeout
                            if( m_idleSince == 0 )
                            {
                                // The first empty poll only starts the idle clock, so idle time is
                                // counted from then rather than from the last request.
                                m_idleSince = System.currentTimeMillis();
                            }
                            else
                            {
                                // Later empty polls measure idle time from the first one: with
                                // IDLE_TIMEOUT 60000 and 45000 elapsed, maxMsBeforeRetry becomes
                                // 15000, and at 60000 or more the read returns -1.
                                final long idleFor = System.currentTimeMillis() - m_idleSince;
                                if( idleFor >= IDLE_TIMEOUT )
                                {
                                    if ( DEBUG || DEBUG_LIFECYCLE || DEBUG_UNEXPECTED)
                                    {
                                        debug( new StringBuffer().append("Idle timeout reached closing after no data read in ").append(IDLE_TIMEOUT).append("ms").toString());
                                    }
                                    actualResult.channel = m_writeRequestQueue.getChannel();
									actualResult.blockingOps |= 0;
                                    return -1;
                                }
                                else
                                {
                                    actualResult.maxMsBeforeRetry = IDLE_TIMEOUT - idleFor;
                                }
                            }
                            if ( DEBUG )
                            {
                                debug( "STATE_REQUEST_WAIT: no write request currently available" );
                            }
                            // The queue's wakeup channel is handed back with bit 1 of blockingOps
                            // set, and 0 bytes are reported.
                            actualResult.channel = m_writeRequestQueue.getChannel();
							actualResult.blockingOps |= 1;
                            return 0;
                        }

                        if ( DEBUG )
                        {
                            debug( new StringBuffer().append("Got write request: ").append(m_request).toString());
                        }
                        // reset idle start timer
                        m_idleSince = 0;

                        // Any request, even a ping or a duplicate, has reset the idle clock above
                        // and clears the wait bits here.
                        actualResult.blockingOps = 0;
                        m_response    = m_request.getHTTPServerResponse();
                        
                        // before we process the sequencing checks, we better handle a keep alive request
                        // if this is a ping request then we set it processed and we'll just loop around for another request to service
                        if( m_request.getAttachment() == EvsHTTPServerNetworkLink.KEEPALIVE_IDENTIFIER)
                        {
                            if ( DEBUG )
                            {
                                debug( "KEEP ALIVE Request received" );
                            }
                            m_request.setHandled();
                            m_response.setStatusCode( (short) 200 );
                            m_response.setReasonPhrase( "OK" );
                            m_response.setHandled();
                            break;
                        }

                        // A lower number resends a write already consumed: it is answered 200 with
                        // its own number and adds no bytes. A higher number means a write was
                        // skipped and is refused with 400 naming the expected number. For example,
                        // while 5 is expected, request 4 gets 200 with SequenceNumber 4 and
                        // request 7 gets 400 with SequenceNumber 5.
                        final int seqNo = m_request.getHeaderAsInt( "SequenceNumber" );
                        if( seqNo != m_readSeqNo )
                        {
                            if( seqNo < m_readSeqNo )
                            {
                                if( DEBUG_UNEXPECTED )
                                {
                                	debug( new StringBuffer().append("Duplicate message detected got: ").append(seqNo).append(" expected: ").append(m_readSeqNo).append(" Skipping request").toString());
					            }
                                // duplicate read request, do not add any bytes to read, just mark this request as handled and reset for a new read
                                m_request.setHandled();
                                m_response.setHeader( "SequenceNumber", new StringBuffer().append("").append(seqNo).toString() );
                                m_response.setStatusCode( (short) 200 );
                                m_response.setReasonPhrase( "OK" );
                                m_response.setHandled();
                                break;
                            }
                            //seqNo > m_seqNo
                            if ( DEBUG || DEBUG_UNEXPECTED)
                            {
                            	debug( new StringBuffer().append("Out of sequence message detected got: ").append(seqNo).append(" expected: ").append(m_readSeqNo).toString());
                            }
                            m_state = STATE_OUT_OF_SEQUENCE_WRITE;
                            break;
                        }
                        if ( DEBUG )
                        {
                            debug( new StringBuffer().append("GOT NEW WRITE REQUEST: ").append(m_request).toString());
                        }

                        // Marks where this request's bytes begin in the caller buffer, so they can
                        // be taken back if the request fails.
                        m_readBufferRewindPos    = buf.position();
                        m_state        = STATE_REQUEST_READ;
                        break;
                    }

                    case STATE_OUT_OF_SEQUENCE_WRITE :
                        // got some sort of out of sequence message in the queue

                        m_request.setHandled();
                        m_response.setHeader( "SequenceNumber", new StringBuffer().append("").append(m_readSeqNo).toString() );
                        m_response.setStatusCode( (short) 400 );
                        m_response.setReasonPhrase( "Bad Request -- out of sequence" );
                        m_response.setHandled();
                        // The refused request is dropped and the next queued one is examined
                        // within the same call.
                        m_state  = STATE_REQUEST_WAIT;
                        break;

                    case STATE_REQUEST_READ :
                    {
                        // readBody may copy only part of the body; m_bytesRead grows by how far
                        // the buffer position moved.
                        if ( !m_request.isFinished() )
                        {
                            final int pos   = buf.position();
                            try
                            {
                                // make sure to adjust the bytes read as we move through the request
                                m_request.readBody( buf, actualResult );
                                m_bytesRead += buf.position() - pos;
                            }
                            catch( EEvsIOException e )
                            {
                                if ( DEBUG || DEBUG_UNEXPECTED)
                                {
                                	debug( new StringBuffer().append("Got an I/O error reading write request: ").append(e.getMessage()).toString());
                                	e.printStackTrace();
                                }
                                m_request.setHandled();
                                // reset buffer to be consistent with ignoring...
                                m_response.setStatusCode( (short) 204 );
                                m_response.setReasonPhrase( "No Content - read error" );
                                m_response.setHandled();
                                // Only this request's bytes are taken back: a rewind position of
                                // 100 and a current position of 400 remove 300 from m_bytesRead.
                                // m_readSeqNo is unchanged, so the same sequence number is still
                                // expected.
                                m_bytesRead -= pos - m_readBufferRewindPos;
                                buf.position( m_readBufferRewindPos );
                                m_state    = STATE_REQUEST_WAIT;
                                // go immediately
                                break;
                            }
                        }

                        if( m_request.isFinished() )
                        {
                            // happy ... finished read and we have all the data... we're done!
                            m_state = STATE_REQUEST_DONE;
                            break;
                        }

                        // not finished the request, did we fill up the buffer?
                        if ( buf.hasRemaining() )
                        {
                            // go round again later.... after we're finished...
                            if ( DEBUG )
                            {
                                debug( new StringBuffer().append("Unable to finish reading request ").append(m_request.getRemainingBody()).append(" left in request. Read So far").append(m_bytesRead).append(" ").append(actualResult).toString());
                            }

                            // Blocking mode waits in place for more body bytes and loops; an
                            // interruption or IO failure there answers 404 with SonicConnection
                            // closed and returns -1. Non-blocking mode returns 0 and resumes in
                            // this state on the next call.
                            if (m_isBlocking)
                            {
	                            try
	                            {
		                            try
									{
		                            	m_request.waitForReadReady( actualResult );
		                                actualResult.blockingOps = 0;
		                                continue;
									}
									catch (InterruptedException e)
									{
										// The interrupt is rethrown as an IOException so the
										// handler below answers it like a failed wait.
										final IOException wrapper = new IOException( "Interrupted waiting for read data" );
										wrapper.initCause( e );
										throw wrapper;
									}
	                            }
								catch (IOException e)
								{
		                            // we can get this if the client has killed the socket out from under...
		                            if ( DEBUG_UNEXPECTED)
		                            {
		                            	debug("Error in internal select ... signaling close", e);
		                            }
		                            m_request.setHandled();
		                            m_response.setStatusCode( (short) 404 );
		                            m_response.setReasonPhrase( "404 - read select failure" );
		                            m_response.setHeader( "SonicConnection", "closed" );
		                            m_response.setHandled();
		                            
		                            return -1;
								}
                            }
                            else
                            {
                            	return 0;
                            }
                        }
                        else
                        {
                            // we have filled up the buffer and we still have left overs that belong
                            // to the previous request so we have to put them somewhere
                            m_excessBytesAlreadyRead           = buf.position() - m_readBufferRewindPos;
                            // The excess buffer is sized for the rest of the body, capped by
                            // MAX_REQUEST_SIZE: content length 10000, MAX_REQUEST_SIZE 8192 and
                            // 4096 already copied give 4096 bytes. Without a content length the
                            // cap alone is used, and a negative result is clamped to an empty
                            // buffer.
                            final long contentLength = m_request.getContentLength();
                            if ( contentLength >= 0 )
                            {
                                final long excessSize = Math.min( contentLength, (long) MAX_REQUEST_SIZE ) - m_excessBytesAlreadyRead;
                                m_excessBuffer = ByteBuffer.allocate( (int) Math.max( 0L, excessSize ) );

                            } else {

                                m_excessBuffer = ByteBuffer.allocate( Math.max( 0, MAX_REQUEST_SIZE - m_excessBytesAlreadyRead ) );
                            }
                            if ( DEBUG || EvsHTTPNetworkLink.DEBUG_PERFORMANCE )
                            {
                                debug( new StringBuffer().append("Didn't finish processing client write request: ").append(m_bytesRead).append(" remaining: ").append(m_request.getRemainingBody()).append(" ").append(actualResult).toString());
                            }
                            m_state    = STATE_FILL_EXCESS_BUFFER;
                            // go directly to reading.... if possible...
                            break;
                        }
                    }

                    // Copies the rest of the current body into m_excessBuffer; the caller's buffer
                    // is full, so these bytes are counted in m_bytesRead only when a later read
                    // drains them.
                    case STATE_FILL_EXCESS_BUFFER :
                    {
                        if( !m_request.isFinished() )
                        {
                            try
                            {
                                // readBody can only fill the excess buffer's free space, so its
                                // size bounds the body that is accepted.
                                m_request.readBody( m_excessBuffer, actualResult );
                            }
                            catch( EEvsIOException e )
                            {
                                if ( DEBUG || DEBUG_UNEXPECTED)
                                {
                                	debug( new StringBuffer().append("Got an I/O error reading write request into EXCESS buffer: ").append(e.getMessage()).toString());
                                    e.printStackTrace();
                                }

                                // go back to waiting for the next request
                                m_request.setHandled();
                                m_response.setStatusCode( (short) 204 );
                                m_response.setReasonPhrase( "No Content" );
                                m_response.setHandled();
                                // On error the whole request is given up, including bytes already
                                // placed in buf, which are rewound as in STATE_REQUEST_READ.
                                m_bytesRead -= buf.position() - m_readBufferRewindPos;
                                buf.position( m_readBufferRewindPos );
                                m_excessBuffer = null;
                                m_state = STATE_REQUEST_WAIT;
                                // go directly to waiting.... if possible...
                                break;

                            }
                        }
                        if( m_request.isFinished() )
                        {
                            // we're actually done with the excess and the buffer too!
                            m_excessBuffer.flip();
                            m_state = STATE_REQUEST_DONE;
                            break;
                        }
                        else if ( !m_excessBuffer.hasRemaining() )
                        {
                            // we filled up our buffer and the request was not handled
                            if ( DEBUG_UNEXPECTED)
                            {
                                debug( new StringBuffer().append("Maximum request size exceeded sending back 204: ").append(m_excessBuffer.capacity()).append(m_bytesRead).append(" bytes read, request: ").append(m_request).toString());
                            }
                            // wipe out any excess we seen, we have to dump the entire contents out...
                            m_bytesRead -= buf.position() - m_readBufferRewindPos;
                            buf.position( m_readBufferRewindPos );
                            // just dump it ...
                            m_excessBuffer = null;
                            m_request.setHandled();
                            m_response.setHeader( "SequenceNumber", new StringBuffer().append("").append(m_readSeqNo).toString() );
                            m_response.setStatusCode( (short) 204 );
                            m_response.setReasonPhrase( "No Content" );
                            m_response.setHandled();
                            m_state = STATE_REQUEST_WAIT;
                        }
                        else
                        {
                            // go round again later.... after we're finished...
                            if ( DEBUG )
                            {
                                debug( new StringBuffer().append("Unable to finish reading request into EXCESS buffer ").append(m_request.getRemainingBody()).append(" left in response. Read So far").append(m_bytesRead).append(" ").append(actualResult).toString());
                            }
                            
                            if (m_isBlocking)
                            {
	                            try
	                            {
		                            try
									{
		                            	m_request.waitForReadReady( actualResult );
		                                actualResult.blockingOps = 0;
		                                continue;
									}
									catch (InterruptedException e)
									{
										final IOException wrapper = new IOException( "Interrupted waiting for read data" );
										wrapper.initCause( e );
										throw wrapper;
									}
	                            }
								catch (IOException e)
								{
		                            // we can get this if the client has killed the socket out from under...
		                            if ( DEBUG_UNEXPECTED )
		                            {
		                            	debug("Error in internal select ... signaling close", e);
		                            }
		                            m_request.setHandled();
		                            m_response.setStatusCode( (short) 404 );
		                            m_response.setReasonPhrase( "404 - read select failure" );
		                            m_response.setHeader( "SonicConnection", "closed" );
		                            m_response.setHandled();
		                            
		                            return -1;
								}
                            }
                            else
                            {
                            	return 0;
                            }
                        }
                        break;
                    }

                    // Completes a request: 200 with its sequence number, after which the expected
                    // number advances, for example 5 answered and 6 expected next. A body that
                    // spilled into the excess buffer is answered now, before the caller has
                    // drained it.
                    case STATE_REQUEST_DONE :
                    {
                        m_request.setHandled();
                        m_response.setHeader( "SequenceNumber", new StringBuffer().append("").append(m_readSeqNo).toString() );
                        m_response.setStatusCode( (short) 200 );
                        m_response.setReasonPhrase( "OK" );
                        // advance for the next sequence number
                        m_readSeqNo++;
                        m_response.setHandled();
                        m_state  = STATE_NEW_READ;
                        if ( m_isBlocking || !ALLOW_MULTI_REQUEST_READ )
                        {
                        	return m_bytesRead;
                        }
                        break;
                    }
                    default :
                    {
                        throw new IllegalStateException( prAccessor.getString( "Illegal state in http server link request read" ) );
                    }
                }
            }
        }

        public final String toString()
        {
            return new StringBuffer().append("Read Context[state ").append(m_state).append(" req: ").append(debugHTTPMsg(m_request)).append(" bytesRead: ").append(m_bytesRead).append(" pos: ").append(m_readBufferRewindPos).append(" request queue: ").append(m_writeRequestQueue).append("]").toString();
        }
    }

    /**
     * Answers client get-data requests with data queued by addWrite. A request is taken only when
     * it carries the current m_seqNo; it is held until data arrives or READ_TIMEOUT passes, then
     * answered 200 with up to MAX_REQUEST_SIZE bytes or 204, both under the next sequence number,
     * and stored as unacknowledged. Resent requests are answered from the stored responses. An
     * optional pipeline test, asked for by the client's SonicPipelineTest header, checks whether
     * earlier data responses are acknowledged while a request is held, and reports the outcome in
     * that header.
     */
    private final class WriteContext
    {
		private static final int STATE_REQUEST_WAIT = 1;
		private static final int STATE_HANDLE_REQUEST = 2;
		private static final int STATE_CLOSED = 3;
		
		private int m_state = STATE_REQUEST_WAIT;
		/**
		 * Client get-data requests; acknowledgement numbers on them release stored responses and
		 * their buffers.
		 */
		private final RequestQueue m_requestQueue;
		/**
		 * Outbound pieces not yet placed in a response, each at most MAX_REQUEST_SIZE bytes.
		 */
		private final WriteHolderQueue m_dataQueue;

		/**
		 * Get-data request being answered; its response is kept in m_response.
		 */
		private IHTTPServerRequest m_request = null;
		private IHTTPServerResponse m_response = null;

		/**
		 * Sequence number of the last response; starting at 1, the client's first get-data request
		 * is expected with 1 and answered with 2.
		 */
		private int m_seqNo = 1;

		private EvsNetworkLinkResult m_lastResult = null;

		private IHTTPRequest m_lastRequest = null;
		/**
		 * Incremented for each 200 data response and decremented in processFreedData once per
		 * acknowledged response, at the holder marked reqEnd.
		 */
		private int m_dataResponsesOutstanding = 0; // data responses awaiting
													// client acknowledgement

		private final boolean m_isBlocking;
		private int m_writeCount; // for debug only
		private boolean m_pipelineTested = false; 	// only test a single time
		private boolean m_pipelineTest = false;		// pipeline test in progress
		private long m_pipelineTestStart = -1; 		// start of pipeline test
		private boolean m_pipelineCapable = false;	// true if response for data request held until client has acked previous data.
        /**
         * When pipelining was not negotiated, the test is marked done and never started, so
         * SonicPipelineTest headers are ignored.
         */
        private WriteContext()
        throws IOException
        {
        	m_isBlocking = m_config.getBlockingIO();
        	m_requestQueue = new RequestQueue(true);
        	m_dataQueue = new WriteHolderQueue();
        	if (!PIPELINE_ENABLED) 
        	{
        		m_pipelineTested = true;
        		m_pipelineCapable = false;
        		if (EvsHTTPNetworkLink.DEBUG_PERFORMANCE) 
        		{
            		debug("HTTP Pipelining disabled by connect protocol negotiation");
        		}
        	}
        }

        /**
         * Closes only the queue, answering waiting get-data requests 400; the state is unchanged,
         * so the next request removal in processWriteState fails.
         */
        final void closeRequestQueue()
        {
            m_requestQueue.close();
        }
        
        /**
         * Unlike closeRequestQueue, also sets STATE_CLOSED so processWriteState throws from then
         * on, and aborts an unanswered current request with 400 and SonicConnection closed.
         */
        final void close()
        {
        	m_requestQueue.close();
        	m_state = STATE_CLOSED;
            final IHTTPServerRequest request = m_request;
            if( request != null && !request.isHandled() )
            {
                final IHTTPServerResponse response = request.buildNewResponse();
                // indicate bad request so that client recognizes the disconnect
                // of the tunnel
                response.setStatusCode((short) 400);
                response.setReasonPhrase("Bad Request -- closed");
                response.setHeader( "SonicConnection", "closed" );
                response.setHandled();
                request.abortRequest( response );
            }
        }

		/**
		 * Only called once per completed client read request (which is
		 * guaranteed to be unique).
		 */
		final void addGetDataRequest(IHTTPServerRequest request) throws IOException {
			if (DEBUG_UNEXPECTED) {
				request.getResponse().addHeader("ConnectionId", m_idString);
			}
			// Throws IOException once the queue is closed; a request repeating an answered number
			// is answered inside addRequest from the stored response and not queued.
			m_requestQueue.addRequest(request);
		}

		/**
		 * Queues buffer as one holder, or as several when more than MAX_REQUEST_SIZE bytes remain.
		 * Pieces are views sharing the buffer's content, and only the last holder carries the
		 * original as freeBuffer, so the listener gets the original back with the last piece only.
		 * For example, position 10, limit 2510 and MAX_REQUEST_SIZE 1000 give pieces of 1000, 1000
		 * and 500 bytes.
		 */
		final void addWriteData(ByteBuffer buffer, IEvsAsyncWriteListener listener) {
			// writes larger than MAX_REQUEST_SIZE are split up

			if (buffer.remaining() > MAX_REQUEST_SIZE) {
				// get as close as we can to the max message size
				final ByteBuffer tmpBuffer = buffer.duplicate();

				// The first view starts at index 0 and is then positioned at buffer's position, so
				// its indexes match buffer's and it covers exactly MAX_REQUEST_SIZE bytes; in the
				// example, indexes 10 to 1010.
				tmpBuffer.position(0);
				tmpBuffer.limit(buffer.position() + MAX_REQUEST_SIZE);

				// save original limit, as we will restore it later
				final int origLimit = buffer.limit();
				
				final ByteBuffer dupBuf = tmpBuffer.slice();

				dupBuf.position(buffer.position());

				// add sliced intermediate buffers, which don't need freeing
				m_dataQueue.add(new WriteHolder(dupBuf, listener, null));
				// set position to next buffer to write, set limit for
				// remaining data
				tmpBuffer.position(tmpBuffer.limit());
				tmpBuffer.limit(origLimit);
				// Middle pieces are sliced at the current position and carry no buffer to free.
				while (tmpBuffer.remaining() > MAX_REQUEST_SIZE) {
					tmpBuffer.limit(tmpBuffer.position() + MAX_REQUEST_SIZE);
					m_dataQueue.add(new WriteHolder(tmpBuffer.slice(), listener, null));

					// set position to next buffer to write, set limit for
					// remaining data
					tmpBuffer.position(tmpBuffer.limit());
					tmpBuffer.limit(origLimit);
				}

				// free original buffer, if final slice freed
				m_dataQueue.add(new WriteHolder(tmpBuffer.slice(), listener, buffer));
			} else {
				// A buffer within the limit is queued as is and handed back through freeBuffer
				// after acknowledgement.
				m_dataQueue.add(new WriteHolder(buffer, listener, buffer));
			}

		}

        /**
         * Loops over the write states until it can return. REQUEST_WAIT takes the next get-data
         * request, answers resends and out-of-order numbers directly, and passes an in-sequence
         * one to HANDLE_REQUEST, which fills and answers it or leaves it pending; a pending
         * request keeps the state at HANDLE_REQUEST so the next call resumes with it. After close
         * it throws EEvsIOException.
         */
        final boolean processWriteState( final EvsNetworkLinkResult result )
        throws EEvsIOException
        {
            // The default retry hint is the keep-alive interval; the hold-open path below replaces
            // it with the time left before READ_TIMEOUT.
            result.maxMsBeforeRetry = KEEPALIVE_INTERVAL;
            while( true )
            {

                if ( DEBUG )
                {
                    m_lastResult = result;
                }
                switch( m_state )      
                {
                	case STATE_CLOSED:
               		{
                         if(m_request != null && !m_request.isHandled())
                         {
                             m_request.setHandled();
                             m_request = null;
                         }
                         if(m_response != null && !m_response.isHandled())
                         {
                             m_response.setHandled();
                             m_request = null;
                         }
                        throw new EEvsIOException( prAccessor.getString( "HTTP Connection closed, no more requests" ) );
               		}
                    case STATE_HANDLE_REQUEST :
					{
						// While the test is running and not yet decided, waits up to
						// HTTP_PIPELINE_DETECT_TIMEOUT from its start for every outstanding data
						// response to be acknowledged. A non-positive wait becomes -1, which
						// checks freed data once without waiting and ends the loop. All
						// acknowledged reports true and marks the path pipeline capable; otherwise
						// false is reported. The decision is made only once.
						if (m_pipelineTest) 
						{
							if ( !m_pipelineTested ) 
							{
								long timeWait =	EvsHTTPNetworkLink.HTTP_PIPELINE_DETECT_TIMEOUT	- (System.currentTimeMillis() - m_pipelineTestStart);
								if ( DEBUG ) 
								{
		                            debug(new StringBuffer().append("Beginning pipeline test with ").append(m_dataResponsesOutstanding).append(" outstanding and ").append( timeWait ).append("ms left").toString());
								}
								while ( m_dataResponsesOutstanding > 0 ) 
								{
									if (timeWait <= 0) 
									{
							    		timeWait = -1;
									}
									processFreedData( timeWait );
									if (timeWait < 0 ) 
									{
										break;
									}
									timeWait =	EvsHTTPNetworkLink.HTTP_PIPELINE_DETECT_TIMEOUT	- (System.currentTimeMillis() - m_pipelineTestStart);
								}
								if (m_dataResponsesOutstanding == 0 ) 
								{
									if ( EvsHTTPServerNetworkLink.DEBUG_PERFORMANCE) 
									{	
					                    debug(new StringBuffer().append("PASSED pipeline test after: ").append(System.currentTimeMillis() - m_pipelineTestStart).append("ms").toString());
									}
									m_response.setHeader("SonicPipelineTest", "true");
									m_pipelineCapable = true;
									m_pipelineTest = false;
	
								} 
								else 
								{
									debug(new StringBuffer().append("WARNING: Unable to verify http pipeline capability after ")
									                                       .append(System.currentTimeMillis() - m_pipelineTestStart)
									                                       .append("ms").toString());
									m_response.setHeader("SonicPipelineTest", "false");
									m_pipelineCapable = false;
								}
								m_pipelineTested = true;
							} 
							// The test stays active only while requests keep carrying
							// SonicPipelineTest; a request without it ends the test.
							if ( m_request.getHeaderValue( "SonicPipelineTest") == null ) 
							{
								m_pipelineTest = false;
							}
						}
						if( m_dataQueue.isEmpty() )
						{
							// Hold time is counted from when the request was received.
							final long waited = System.currentTimeMillis() - m_request.getTimeReceived();
							// Under READ_TIMEOUT with no data, the request stays pending. If the
							// caller reports freed buffers and data responses are outstanding,
							// acknowledgements are awaited for the time left; otherwise
							// outstanding ones are checked once without waiting and the retry hint
							// is set to the time left, for example READ_TIMEOUT 30000 after 12000
							// held gives 18000.
							if( waited < READ_TIMEOUT && !m_pipelineTest )
							{
								// data responses are still pending, see if they have been handled
								if( m_dataResponsesOutstanding > 0 && result.freeBuf )
								{
									// some data was processed just go back for more requests
									if( processFreedData(READ_TIMEOUT - waited) )
									{
										// data was completed, mark done and go again for more
										return writeComplete(false);
									}
									break;
								}
								if( m_dataResponsesOutstanding > 0 )
								{
									// no data was processed this loop, check for freed data
									processFreedData( -1 );
								}
								if ( DEBUG )
								{
									debug( new StringBuffer().append("No data available but haven't reached READ_TIMEOUT: ").append(waited).append(" of ").append(READ_TIMEOUT).toString());
								}
	
								result.maxMsBeforeRetry = READ_TIMEOUT - waited;
								return writeComplete(false);
							}
							// still no data has been sent down and it looks like nothing is coming
							// send a 204 along with a new sequence number
							if ( DEBUG )
							{
								debug( new StringBuffer().append("Sending 204 response after: ").append(waited).append(" for ").append(m_request).toString());
							}
							// Reached after the full READ_TIMEOUT with no data, or at once while a
							// pipeline test is running: 204 under a new sequence number, stored as
							// unacknowledged like a data response so a resend of this request gets
							// the same answer.
							m_response.setStatusCode( (short) 204 );
							m_response.setReasonPhrase( "No Content" );
							m_response.setHeader( "SequenceNumber", new StringBuffer().append("").append(++m_seqNo).toString() );
							m_requestQueue.addUnackedResponse( m_seqNo, m_response );
							m_response.setHandled();
							m_state = STATE_REQUEST_WAIT;
							break;
						} 
						else 
						{
							// A first request carrying SonicPipelineTest starts the test; for an
							// HTTP/1.0 request the outcome is reported false at once and the test
							// is not repeated.
							if (!m_pipelineTested && !m_pipelineTest && m_request.getHeaderValue("SonicPipelineTest") != null) 
							{
								if ( m_request.getHTTPMinorVersion() == 0 ) 
								{
									m_response.setHeader("SonicPipelineTest", "false");
									debug("HTTP 1.0 proxy detected failed pipeline test");
									m_pipelineTested = true;
								}
								m_pipelineTest = true;
								m_pipelineTestStart = System.currentTimeMillis();
							}
							// data is available going to process the receive
							WriteHolder writeData = m_dataQueue.remove();
							WriteHolder current = writeData;
							int wholeBufs = 1;
							// Packs whole pieces into one response while each fits the space left:
							// with MAX_REQUEST_SIZE 1000 and pieces of 400, 300 and 350, it takes
							// 400 and 300 (300 < 600) but not 350 (350 >= 300). The first piece is
							// always taken. The chain is linked through next, and its last holder
							// is flagged reqEnd so acknowledgement counts this response once.
							int availSize = MAX_REQUEST_SIZE - writeData.data.remaining();
							while ( !m_dataQueue.isEmpty()	&& (m_dataQueue.m_head.data.remaining() < availSize))
							{
								current.next = m_dataQueue.remove();
								current = current.next;
								availSize -= current.data.remaining();
								wholeBufs++;
							}
							current.reqEnd = true;
							// Several pieces go out as one gathered body in chain order.
							if (wholeBufs > 1) 
							{
								final ByteBuffer [] bufs = new ByteBuffer[ wholeBufs ];
								int i = 0;
								WriteHolder holder = writeData;
								while ( i < wholeBufs )
								{
									bufs[i++] = holder.data;
									holder = holder.next;
								}
								m_response.setBody( bufs );
							}
							else
							{
								m_response.setBody( writeData.data );
							}
							// as long as there is data available, there is
							// data for this sequence id
							m_response.setHeader("SequenceNumber", new StringBuffer().append("").append(++m_seqNo).toString());
							m_response.setStatusCode((short) 200);
							m_response.setReasonPhrase("OK");
							// The first holder is attached so that acknowledging this response
							// hands the whole chain to processAck.
							m_response.setAttachment(writeData);
							m_dataResponsesOutstanding++;
						}
						// data response ready; keep it until the client acknowledges it
						m_requestQueue.addUnackedResponse( m_seqNo, m_response );
						if ( DEBUG )
						{
							debug( new StringBuffer().append("Wrote get data response: ").append(m_response).toString()); 
						}
						m_response.setHandled();
						// alright this response is done, lets move onto the next
						m_state = STATE_REQUEST_WAIT;
						break;
					}
                    case STATE_REQUEST_WAIT :
                    {
                        m_request  = null;
                        m_response = null;  
                        // writeComplete decides the wait: -1 polls without waiting, while 0 makes
                        // a blocking queue wait with no time limit; a non-blocking queue never
                        // waits.
                        try
                        {
                        	// only block for a request while there is unwritten or unacknowledged data
							final long timeout = (writeComplete(result.freeBuf)) ? -1	: 0;
                            // this will throw if the request is being destroyed...
                            m_request  = m_requestQueue.removeRequest( timeout );
                        }
						catch (IOException e) 
						{
                            if ( DEBUG || EvsHTTPServerNetworkLink.DEBUG_LIFECYCLE)
                            {
                                debug( "Unable to get next read request assuming link is closing" );
                                e.printStackTrace();
                            }
                            throw new EEvsIOException( prAccessor.getString( "HTTP Connection closed, no more requests" ), e );
                        }

                        // No request: with nothing unsent this reports done. Blocking mode treats
                        // an empty result with data unsent as a closed connection; non-blocking
                        // mode hands back the queue channel with bit 1 set and returns false.
                        if( m_request == null )
                        {
                            if ( DEBUG )
                            {
                            	debug(  "No read request currently available for write operation, blocking on RequestQueue" );
                            }
                            if (m_dataQueue.isEmpty()) 
                            {
								result.blockingOps = 0;
                            	return true;
                            }
                            if (m_isBlocking) 
                            {
                            	throw new EEvsIOException( prAccessor.getString( "HTTP Connection closed, no more requests" ));
                            }
							result.blockingOps = 1;
							result.channel = m_requestQueue.getChannel();
                            return false;
                        }
                        result.blockingOps = 0;
                        if ( DEBUG1 )
                        {
                            m_lastRequest = m_request;
                            debug( new StringBuffer().append("Got new client get data request for write op: ").append(m_request).toString());
                        }

                        m_response = m_request.getHTTPServerResponse();

                        // if the message has a seqno < m_seqNo, it's a duplicate request. If it's more, it's
                        // a skipped request...
                        final int seqNo = m_request.getHeaderAsInt( "SequenceNumber" );
                        // A lower number means the client missed a response: the stored response
                        // one number above the request's is resent, for example with m_seqNo 6 a
                        // request numbered 4 gets stored response 5. If it was already
                        // acknowledged and dropped, 404 tells the client the data is gone. A
                        // higher number means a request was skipped and gets 400.
                        if( seqNo < m_seqNo )
                        {
                           // duplicate request
                           if( !m_requestQueue.processRequestRetry( seqNo, m_response ) )
                           {
                        	   if ( DEBUG || DEBUG_UNEXPECTED || EvsHTTPNetworkLink.DEBUG_PERFORMANCE) 
                        	   {
                                   debug( new StringBuffer().append("DUPLICATE request and no longer have the data, sending 404! ").append(m_request).toString());                        	   
                        	   }
                        	   // signal to the client that we don't have the data anymore...
                               m_response.setStatusCode((short) 404);
                               m_response.setReasonPhrase("Not Found -- data discarded");
                               m_response.setHandled();
                           }
                           break;
                        }
                        if( seqNo > m_seqNo )
                        {
                        	if ( DEBUG || DEBUG_UNEXPECTED || EvsHTTPNetworkLink.DEBUG_PERFORMANCE) 
                        	{
                                debug( new StringBuffer().append("Skipped request, expected: ").append(m_seqNo).append(" sending 400 for: ").append(m_request).toString());                                                       
                        	}
                            m_response.setStatusCode((short) 400);
                            m_response.setReasonPhrase("Bad Request -- out of sequence");
                            m_response.setHandled();
                            break;
                        }

                        // The request just taken stays current; its response is built in
                        // STATE_HANDLE_REQUEST on the next pass.
                        m_state = STATE_HANDLE_REQUEST;
                        continue;
                    }
                    default :
                    {
                        throw new IllegalStateException( prMessageFormat.format(prAccessor.getString( "Unhandled state in HTTP server link write: {0}" ), new Object[]{new StringBuffer().append("").append(m_state).toString()}));
                    }
                }
            }
        }
        
        /**
         * True when no data is unsent, no pipeline test is running and, if goAgain is set, no data
         * response awaits acknowledgement. An empty queue with 2 outstanding responses gives true
         * for goAgain false and false for goAgain true.
         */
        private final boolean writeComplete(final boolean goAgain) {
        	// make sure all data has been transmitted, ensuring a pipelined test run and that all data has been been acked
        	return (m_dataQueue.isEmpty() && !m_pipelineTest 
        			&&  (m_dataResponsesOutstanding == 0 || !goAgain));
        }
        
        /**
         * Collects holders released by acknowledgements, waiting up to timeout in blocking mode,
         * where a negative timeout means no wait, and calls each piece's listener with its
         * freeBuffer. The outstanding count drops once per holder flagged reqEnd, that is once per
         * acknowledged response. Returns false when nothing was released; a closed queue becomes
         * EEvsIOException.
         */
        private final boolean processFreedData( final long timeout )
        throws EEvsIOException
        {

			try
			{
				WriteHolder next = m_requestQueue.getFreedData(timeout);
				if (next == null) 
				{
					return false;
				}
				while( next != null )
				{
					if( next.data != null )
					{
						next.listener.onAsyncWriteComplete( next.freeBuffer );
					}
					if( next.reqEnd )
					{
						m_dataResponsesOutstanding--;
					}
					next = next.next;
				}
			}
            catch( IOException e )
            {
            	throw new EEvsIOException( prAccessor.getString( "HTTP Connection closed, no more requests" ), e);
			}
			return true;
        }

        public final String toString()
        {
            return new StringBuffer().append("WriteContext [Request: ").append(debugHTTPMsg(m_request)).append(", Last Request: ").append(debugHTTPMsg(m_lastRequest)).append(", State: ").append(m_state).append(", last result: ").append(m_lastResult).append(", Request Queue: ").append(m_requestQueue).append("]").toString();
        }
    }

    /**
     * One outbound piece, linked either into the pending data queue or into the chain carried by
     * one response. freeBuffer is the original buffer only for a whole buffer or the last piece of
     * a split one; reqEnd marks the last holder of a response's chain.
     */
    final class WriteHolder
    {
		final ByteBuffer data;
		WriteHolder next;
		final IEvsAsyncWriteListener listener;
		// if set, buffer is supplied for recycling, otherwise null for sliced buffer
		final ByteBuffer freeBuffer;
		boolean reqEnd = false;
		final int m_id;
		
		WriteHolder( ByteBuffer data, IEvsAsyncWriteListener listener, ByteBuffer freeBuffer )
		{
			this.data     = data;
			this.listener = listener;
			this.freeBuffer = freeBuffer;
			// Numbered from the write context's counter, so holders can only be built once
			// m_writeContext is assigned.
			m_id = m_writeContext.m_writeCount++;
		}
    }

    /**
     * Singly linked FIFO of holders that reuses their next links. add() accepts a whole chain, so
     * acknowledged chains keep their order, and remove() detaches the head. Not synchronized
     * itself; the acked-data instance is only used under its RequestQueue's lock.
     */
    final class WriteHolderQueue
    {
        WriteHolder m_head;
        WriteHolder m_tail;
        final void add( final WriteHolder req )
        {
            if( m_head == null )
            {
                m_tail = req;
                m_head = req;
            }
            else
            {
                m_tail.next = req;
                m_tail = req;
            }
            // Walks to the end of an appended chain so the next add links after its last holder.
            while( m_tail.next != null )
            {
                m_tail = m_tail.next;
            }
        }
        final WriteHolder remove()
        {
            if( m_head == null )
            {
                return null;
            }
            final WriteHolder ret = m_head;
            if( m_head.next == null )
            {
                m_tail = null;
                m_head = null;
            }
            else
            {
                m_head = m_head.next;
                // unlink from the list
                ret.next = null;
            }
            return ret;
        }
        final boolean isEmpty()
        {
            return m_head == null;
        }
    }

    /**
     * FIFO of HTTP requests added by the handlers until the link removes them. Non-blocking mode
     * signals additions through a WakeupPipe whose channel callers wait on; blocking mode uses
     * this object's monitor. With ack tracking, each added request's acknowledgement number
     * releases stored responses up to it into m_ackedData, and a request repeating an answered
     * number is answered from the stored response instead of being queued.
     */
    final class RequestQueue
    {
        private LinkedList m_queue;
        private boolean            m_open      = true;
        private final WakeupPipe   m_wakeupPipe;
        private final boolean 	   m_isBlocking;
        /**
         * Highest acknowledgement number seen; only larger ones are processed, so repeated or
         * reordered acks change nothing.
         */
        private int 			   m_ackSeqNo = -1;

		/**
		 * Blocking mode only: makes addRequest notify even when the queue already holds requests.
		 * Starts true and is set only while getFreedData waits for acks.
		 */
		private boolean			   m_notify = true;
		
		// for server side data queues, track acked data
		private final boolean 	   m_trackAcks;
		/**
		 * Responses sent but not yet acknowledged, sorted by their Integer sequence number so acks
		 * release them lowest first.
		 */
		private final TreeMap 	   m_unackedQueue;
		/**
		 * Holder chains released by acks, waiting to be collected by getFreedData.
		 */
		private final WriteHolderQueue m_ackedData;
		
        RequestQueue( final boolean trackAcks )
        throws IOException
        {
        	m_isBlocking = m_config.getBlockingIO();
        	m_trackAcks = trackAcks;
        	if (m_trackAcks) 
        	{
        		m_unackedQueue = new TreeMap();
        		m_ackedData = new WriteHolderQueue();
        	} 
        	else 
        	{
        		m_unackedQueue = null;
        		m_ackedData = null;
        	}
        	// Non-blocking queues own a wakeup pipe; blocking ones have none, and getChannel
        	// returns null for them.
        	if (!m_isBlocking) 
        	{
            	m_wakeupPipe = new WakeupPipe();
            	if( DEBUG_LIFECYCLE )
                {
            		debug( new StringBuffer().append("Opened wakeup pipe: ").append(m_wakeupPipe).toString());
                }
            } else {
            	m_wakeupPipe = null;
            }
            m_queue      = new LinkedList();
        }

        /**
         * Ack numbers are read from headers before locking: old-protocol clients acknowledge with
         * their SequenceNumber, newer ones with SonicAckSeqNo. Under the lock, a newer ack
         * releases stored responses, waiters are signalled, and the request is queued unless it is
         * a resend answered from a stored response. The ack is applied before the open check, so a
         * closed queue still releases buffers before throwing IOException.
         */
        final void addRequest( final IHTTPServerRequest request )
        throws IOException
        {
            // get the client specified sequence number...
        	int seqNo = 0;
        	int ackSeqNo = 0;
        	// get seqno and ackno before taking the synchronized lock
        	if (m_trackAcks) 
        	{
	            seqNo = request.getHeaderAsInt( "SequenceNumber" );
		        if (PEER_TUNNELING_VERSION  < 1) 
		        {
		        	ackSeqNo = seqNo;
		        } 
		        else 
		        {
		        	ackSeqNo = request.getHeaderAsInt( "SonicAckSeqNo" );
		        }
        	}
            synchronized(this) {
	        	boolean wasEmpty = true;
	        	if ( m_trackAcks )
	        	{
			        if (ackSeqNo > m_ackSeqNo)
			        {
			    	   m_ackSeqNo = ackSeqNo;
			    	   processAck( m_ackSeqNo );
			        }
	        	}
        		if( m_open )
                {
                	// The wakeup or notify comes before the add, but both happen under this lock,
                	// so a woken waiter only sees the queue after the add.
                	if (!m_isBlocking) 
                	{
						m_wakeupPipe.wakeup();
					} else {
						// ensure someone is there to pick it up...
						wasEmpty = m_queue.isEmpty();
						// A waiter can only be asleep when the queue was empty or getFreedData is
						// waiting for acks.
						if (wasEmpty || m_notify) 
						{
	            			notifyAll();
						}
					}
					boolean dup = false;
					if (m_trackAcks) 
					{
						dup = processRequestRetry( seqNo, request.getHTTPServerResponse() );
					} 
					if( !dup )
					{
						m_queue.add( request );
					}
                }
                else
                {
                    throw new IOException( prAccessor.getString( "Request Queue Closed" ) );
                }
            }
        }

        /**
         * Returns the oldest request or null, and throws IOException once closed. When empty,
         * non-blocking mode clears the pending wakeup and returns null at once; blocking mode
         * waits up to timeout, where 0 means no limit and a negative value means no wait, then
         * throws if the queue was closed meanwhile. An interrupt ends the wait with the interrupt
         * flag set again.
         */
        final synchronized IHTTPServerRequest removeRequest( long timeout )
        throws IOException
        {
        	if (!m_open) {
        		throw new IOException( "closed" );
        	}
        	if (m_queue.isEmpty()) {
        		if (!m_isBlocking) 
        		{
        			// Clearing under the lock keeps the wakeup in step with the empty queue; any
        			// later addRequest sets it again.
        			m_wakeupPipe.clearWakeup();
        			return null;
        		}
	        	if (timeout >= 0) 
	        	{
	        		try {
						wait( timeout );
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
	        	if (!m_open && m_queue.isEmpty()) 
	        	{
	        		throw new IOException( "closed" );
	        	}
        	}
        	if (m_queue.isEmpty()) {
        		return null;
        	} 
        	return (IHTTPServerRequest)m_queue.removeFirst();
        }
        
        /**
         * Replaces any response already stored under the same number.
         */
        final synchronized void addUnackedResponse(final int seqNo, final IHTTPResponse response) 
        {
        	m_unackedQueue.put( new Integer( seqNo ), response );
        }
        
        /**
         * Takes the whole chain of acknowledged holders at once, or null if none. Blocking mode
         * waits up to timeout, subtracting the time spent after each wakeup, for example 500 with
         * a wakeup after 200 waits again for at most 300. Non-blocking mode never waits and clears
         * the wakeup only when no request is queued, so a pending request stays signalled.
         */
        final WriteHolder getFreedData( long timeout )
        throws IOException
        {
        	WriteHolder data = null;
        	synchronized (this) {
	        	if (m_isBlocking) 
	        	{
	            	while( m_ackedData.isEmpty() && timeout >= 0) 
	            	{
	            		if( !m_open )
	            		{
	            			throw new IOException( "closed" );          	
	            		}
						// only notify about additions to queue while waiting for acks
						m_notify = true;
						final long start = System.currentTimeMillis();
	            		try {
							wait(timeout);
						}
						catch (InterruptedException e) 
						{
							Thread.currentThread().interrupt();
							break;
						} 
						finally
						{
							m_notify = false;
						}
						final long delta = (System.currentTimeMillis() - start);
						timeout -= delta;
						if (timeout <= 0) 
						{
							break;
						}
	            	}
	            } 
	        	else 
	        	{
	        		if (m_queue.isEmpty()) 
	        		{
	        			m_wakeupPipe.clearWakeup();
	        		}
	        	}
	        	// Detaching head and tail hands the whole linked chain to the caller and leaves
	        	// the acked queue empty.
	        	if( !m_ackedData.isEmpty() )
	            {
	            	 data = m_ackedData.m_head;
	                 m_ackedData.m_head = null;
	                 m_ackedData.m_tail = null;
	            }
        	}
            return data;
        }
        
        /**
         * Answers a resent request from the stored response one number above it, copying body,
         * status and reason; a resent request 4 gets stored response 5 with SequenceNumber 5.
         * Returns false when nothing is stored under that number, such as after an ack released
         * it. Only the lookup holds the lock.
         */
        final boolean processRequestRetry( final int seqNo, final IHTTPServerResponse response )
        {
            IHTTPServerResponse prevResponse = null;
            
            // if the client is asking us for the same request, then it must have missed our response
            synchronized(this) 
            {
				prevResponse = (IHTTPServerResponse)m_unackedQueue.get(new Integer(seqNo + 1));
            }
            if( prevResponse != null )
            {
                final ByteBuffer[] data = prevResponse.getResetBodyCopy();
                response.setBody( data );
                response.setStatusCode( prevResponse.getStatusCode() );
                response.setReasonPhrase( prevResponse.getReasonPhrase() );
                response.setHeader( "SequenceNumber", new StringBuffer().append("").append(seqNo + 1).toString() );
                
                if ( DEBUG || DEBUG_UNEXPECTED || EvsHTTPNetworkLink.DEBUG_PERFORMANCE )
                {
                    debug( new StringBuffer().append("DUPLICATE request, retransmitting response ").append(response).toString());                    
                }
                response.setHandled();
                return true;
            } 
        	return false;
        }

        /**
         * Called with the lock held. Old-protocol peers: once the ack reaches the lowest stored
         * number, every stored response is released at once. Newer peers: stored responses are
         * released in ascending order up to and including the ack, so stored 3, 4 and 6 with ack 4
         * release 3 and 4 and keep 6. Responses with an attached holder chain pass it to
         * m_ackedData; others are just dropped. Returns whether any chain was released.
         */
        private final boolean processAck( final int ackSeqNo )
        {
			if ( m_unackedQueue.isEmpty() )
			{
				return false;
			}
			boolean acked = false;
			if ( PEER_TUNNELING_VERSION < 1 )
			{
				// clear all data if the ack number is at least the lowest
				// number that we have sent up
				if( ackSeqNo >= ((Integer) m_unackedQueue.firstKey()).intValue())
				{
					Iterator iter = m_unackedQueue.values().iterator();
					while( iter.hasNext() ) 
					{
						IHTTPServerResponse current = (IHTTPServerResponse)iter.next();
						if ( DEBUG )
						{
							debug( new StringBuffer().append("Processing ack for: ").append(debugHTTPMsg(current)).toString());							
						}
						if ( current.getAttachment() != null )
                        {
							m_ackedData.add( (WriteHolder)current.getAttachment() );
							acked = true;
                        }
					}
					m_unackedQueue.clear();
				
				}
			} else {
				while( !m_unackedQueue.isEmpty() && (ackSeqNo >= ((Integer)m_unackedQueue.firstKey()).intValue()))
                {
					// clear the first value and remove it
					IHTTPServerResponse current = (IHTTPServerResponse)m_unackedQueue.remove(m_unackedQueue.firstKey());
					if ( DEBUG )
					{
						debug( new StringBuffer().append("Processing ack for: ").append(debugHTTPMsg(current)).toString());
					}
					if ( current.getAttachment() != null )
                    {
						m_ackedData.add( (WriteHolder)current.getAttachment() );
						acked = true;
                    }
                }
            }
			return acked;
        }
				
        
        /**
         * Acts only on the first call. Wakes waiters by closing the pipe or notifying, marks the
         * queue closed, and answers every queued request 400 with SonicConnection closed.
         */
        final synchronized void close()
        {
            if( m_open )
            {
            	if( DEBUG_LIFECYCLE )
                {
                    debug( new StringBuffer().append("Closing request queue pipe: ").append(m_wakeupPipe).toString());
                }
            	if (!m_isBlocking) 
            	{
            		try 
            		{
            			// ensure that a select on the pipe wakes up
            			m_wakeupPipe.close();
            		}
            		catch( IOException e2 )
            		{
            			if( DEBUG_LIFECYCLE )
            			{
            				debug( "Error draining wakeup pipe", e2 );
            			}
            		}
            	} else {
            		notifyAll();
            	}
            	m_open     = false;
                while( !m_queue.isEmpty() )
                {
                	IHTTPRequest request = (IHTTPRequest)m_queue.removeFirst();
                	request.setHandled();
                	IHTTPResponse response = request.getResponse();
                	// respond to other requests with a bad request -- server is already gone
                	response.setStatusCode( (short) 400 );
                	response.setReasonPhrase("Bad Request -- closed");
                	response.setHeader( "SonicConnection", "closed" );
                	response.setHandled();
                }
            }
        }

        /**
         * Channel that signals added requests; null in blocking mode.
         */
        SelectableChannel getChannel()
        {
        	if (m_isBlocking) 
        	{
        		return null;
        	} 
        	return m_wakeupPipe.getWakeupChannel();
        }

        public final String toString()
        {
            return new StringBuffer().append("Request Queue [").append(m_wakeupPipe).append(" open: ").append(m_open).append(" size: ").append(m_queue.size()).append("]").toString();
        }
    }
    
	/**
	 * Reserves reported to callers: 512 bytes of header space before the data and no trailer space
	 * after it.
	 */
	public int getRequestedHeaderReserve() {
		return HTTP_HEADER_RESERVE;
	}

	public int getRequestedTrailerReserve() {
		return 0;
	}

    /**
     * Name built in the constructor: the listening link shows its host and port, a tunnel link its
     * id, source host and local endpoint.
     */
    public final String toString()
    {
    	return m_name;
    }

    /**
     * Wraps the link's configuration for the HTTP server and overrides getBlockingIO to report
     * false; the link's own queues still read blocking mode from the unwrapped configuration.
     */
    final class EvsServerNetworkLinkConfig extends DelegatingNetworkLinkConfig
	{
	    

        EvsServerNetworkLinkConfig(INetworkLinkConfig config)
	    {
	        super( config );
	    }
	    
	    public final boolean getBlockingIO()
	    {
	        return false;
	    }
	}

}
