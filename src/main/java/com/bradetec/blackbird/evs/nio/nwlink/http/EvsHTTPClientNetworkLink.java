/*
 * Implements the client end of a link that carries a byte stream over HTTP, using three HTTP
 * clients: one for the connect request and data writes, one for data-fetch requests, and one
 * created after a successful connect that sends the final close request. connect must return true
 * before writes or reads are used. Its response supplies a connection id and negotiated limits,
 * which are stored in fields that both inner contexts read. WriteContext splits large buffers into
 * numbered requests and calls the write listener once the last piece is answered. ReadContext
 * keeps fetch requests queued, checks response numbering, and copies bodies into the caller's
 * buffer, holding overflow in an excess buffer until the next read. close moves through its own
 * states so a non-blocking caller can call it again to finish.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.Version;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPMessage;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPClient;
import com.bradetec.blackbird.http.impl.HTTPParseUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.Enumeration;
import java.util.Properties;

import progress.message.resources.prMessageFormat;

/**
 * Names used here but not declared here, such as CONNECT_PATH, WRITE_DATA_PATH, debug, prAccessor
 * and HTTP_HEADER_RESERVE, come from the supertypes.
 */
public class EvsHTTPClientNetworkLink extends EvsHTTPNetworkLink 
{
	/**
	 * Local aliases of the parent's debug switches; each debug call below is guarded by one of
	 * them.
	 */
	private static final boolean DEBUG = DEBUG_NEW_HTTP;
	private static final boolean DEBUG_UNEXPECTED = EvsHTTPNetworkLink.DEBUG_UNEXPECTED;
	private static final boolean DEBUG_PERFORMANCE = EvsHTTPNetworkLink.DEBUG_PERFORMANCE;
	private static final boolean DEBUG_LIFECYCLE = EvsHTTPNetworkLink.DEBUG_LIFECYCLE;

	public static final boolean ALLOW_MULTI_RESPONSE_READ = false;

	private INetworkLinkConfig m_config = null;
	
	/**
	 * connect moves through the first four states and close moves through the last four, and both
	 * switch statements fall through from case to case. The numeric order therefore matches the
	 * order in which the steps run.
	 */
	private static final byte STATE_INIT 						= 0;
	private static final byte STATE_HTTP_CONNECT				= 1;
	private static final byte STATE_HTTP_CONNECT_RESPONSE		= 2;
	private static final byte STATE_CONNECTED					= 3;
	private static final byte STATE_CLOSE_WRITE					= 4;
	private static final byte STATE_CLOSE_READ					= 5;
	private static final byte STATE_CLOSE_WAIT					= 6;
	private static final byte STATE_CLOSED						= 7;

	/**
	 * Shared by connect and close. Once close has moved it past STATE_CONNECTED, connect only
	 * throws.
	 */
	private byte m_connectState = STATE_INIT;
	
	IHTTPRequest    m_connectRequest      = null;
	/**
	 * Kept across calls so a non-blocking connect that returned false can poll again in
	 * STATE_HTTP_CONNECT_RESPONSE.
	 */
	IHTTPResponse   m_connectResponse     = null;

	/**
	 * Taken from the connect response and then added as a standard header on all three clients, so
	 * every later request carries it.
	 */
	private String  m_connectionId        = "";
	
	/**
	 * The close client stays null until a 200 connect response has been handled, and close uses
	 * that null to skip sending the close request.
	 */
	private IHTTPClient m_httpWriteClient = null;
	private IHTTPClient m_httpReadClient  = null;
	private IHTTPClient m_httpCloseClient = null;
	
    private final WriteContext m_writeContext;
    private final ReadContext  m_readContext;

    /**
     * Upper bound on pipelined fetch requests. The constructor, the connect response and the
     * pipeline test in ReadContext can each lower it to 1.
     */
    private int MAX_READ_REQUESTS        = HTTP_MAX_HTTP_READ_REQUESTS;
	/**
	 * Set from the connect response. Version 1 triggers parameter parsing, and any version of 1 or
	 * above turns on the sequence check for reads.
	 */
	private int PEER_TUNNELING_VERSION   ;
    /**
     * Starts as the configured size, which addConnectHeaders advertises, and is then replaced by
     * the peer's value. It sets where writes are split and how large the excess read buffer can
     * be.
     */
    private int MAX_MESSAGE_SIZE         ;
	/**
	 * Defaults that getSOTimeout and getKeepAlive report until handleConnectHeaders replaces them.
	 */
	private int IDLE_TIMEOUT             = 5000;
	private int KEEPALIVE_INTERVAL       = 2500;
    /**
     * Fixed from configuration for the link's lifetime. CONNECT_TIMEOUT applies only until connect
     * finishes.
     */
    private final int CLOSE_TIMEOUT;
    private final int CONNECT_TIMEOUT;
    
    /**
     * Creates a new instance of EvsHTTPClientNetworkLink.
     * 
     * @param mode link mode, 1 for a client (active) link
     * @param networkLinkChannel channel
     * @param config configuration
     * @throws EEvsIOException if an error occurs
     */
    EvsHTTPClientNetworkLink(
    	int mode,
        SelectableChannel networkLinkChannel,
        INetworkLinkConfig config
    )
		throws EEvsIOException
    {
    	m_config = config;
    	
        // Both context constructors read m_config.getBlockingIO(), so m_config must be assigned
        // before they are created.
        m_writeContext = new WriteContext();
        m_readContext = new ReadContext();
        
        CLOSE_TIMEOUT = config.getHTTPCloseTimeout();
        CONNECT_TIMEOUT = config.getHTTPConnectTimeout();
        MAX_MESSAGE_SIZE = config.getHTTPMaxMessagetSize();
        
        try
        {
        	// Factory IOExceptions are rethrown as EEvsIOException with the same message and
        	// cause.
        	m_httpWriteClient   = HTTPClientFactory.createHTTPClient(m_config);	
		}
		catch (IOException e)
		{
			throw new EEvsIOException(e.getMessage(), e);
		}

		// add headers for proxies
        m_httpWriteClient.addStandardHeader("Cache-Control", "no-cache");
		m_httpWriteClient.addStandardHeader("Pragma", "no-cache");
        m_httpWriteClient.addStandardHeader("Content-Type", "application/octet-stream");
    
		// add user defined headers from property configuration
		m_httpWriteClient.setResponseTimeout(CONNECT_TIMEOUT);		
		// Properties.keys() lists only entries stored directly in the table, not inherited
		// defaults. Each key is cast to String, and its value is read again with getProperty.
		for(Enumeration en = m_config.getHTTPCustomHeaders().keys(); en.hasMoreElements();)
		{
		    String key = (String)en.nextElement();
		    m_httpWriteClient.addStandardHeader(key, m_config.getHTTPCustomHeaders().getProperty(key));
		}

        try
        {
            // The read client gets the same headers but no timeout here; it receives IDLE_TIMEOUT
            // after connect.
            m_httpReadClient    = HTTPClientFactory.createHTTPClient(m_config);	
		}
		catch (IOException e)
		{
			throw new EEvsIOException(e.getMessage(), e);
		}

		// add headers for proxies
        m_httpReadClient.addStandardHeader("Cache-Control", "no-cache");		
		m_httpReadClient.addStandardHeader("Pragma", "no-cache");
        m_httpReadClient.addStandardHeader("Content-Type", "application/octet-stream");

		// add user defined headers from property configuration
		for(Enumeration en = m_config.getHTTPCustomHeaders().keys(); en.hasMoreElements();)
		{
		    String key = (String)en.nextElement();
		    m_httpReadClient.addStandardHeader(key, m_config.getHTTPCustomHeaders().getProperty(key));
		}

		// Pipelining is off if the client cannot pipeline, configuration disables it, or I/O is
		// blocking. A value of 1 also makes the connect request advertise pipeline-enabled=false.
		if(!m_httpReadClient.getPipelineEnabled() || !m_config.getHTTPPipeliningEnabled() || m_config.getBlockingIO())
		{
		    MAX_READ_REQUESTS = 1;
		}
    }

    /*
     * INTERFACE: IEvsNetworkLink
     */
	
    public INetworkLinkConfig getNetworkLinkConfig()
    {
    	return m_config;
    }

    public final boolean isBlocking()
    {
    	return m_config.getBlockingIO();
    }

    /**
     * Ignored; the response timeout comes from the negotiated idle timeout instead.
     */
    public void setSOTimeout(int timeout)
    throws EEvsIOException
    {
    	// not supported by new HTTP Links
    }

    /**
     * Reports 5000 before connect and the peer's idle-timeout afterwards.
     */
    public int getSOTimeout()
    throws EEvsIOException
    {
    	return IDLE_TIMEOUT;
    }
    
    /**
     * The link has no selectable channel of its own; all I/O goes through the HTTP clients.
     */
    public SelectableChannel getChannel()
    {
		return null;
    }
    
    public SelectableChannel getServerChannel()
    {
    	return null;
    }
    
    /**
     * Taken from the write client's connection; -1 while that client has no connection.
     */
    public int getPort()
    {
    	IHTTPConnection conn = m_httpWriteClient.getHTTPConnection();
    	
    	if(conn != null)
    		return conn.getRemotePort();
    	
    	return -1;
    }
    
    /**
     * Same source as getPort; null while the write client has no connection.
     */
    public InetAddress getInetAddress()
    {
		IHTTPConnection conn = m_httpWriteClient.getHTTPConnection();
		
		if(conn != null)
			return conn.getRemoteInetAddress();
		
		return null;
    }

    //-------------
    // CONNECT
    //-------------    
    
	public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException
	{
		// Returns true once connected, returns false when the connect response has not arrived
		// yet, and throws once closing has begun. The loop exists for the non-200 case, which
		// restarts the switch after a successful queue reset.
		while(true)
		{
			switch(m_connectState)
			{
		        case STATE_INIT :
		    	case STATE_HTTP_CONNECT :
		        {
		            // Builds and queues the connect request on the write client, then falls
		            // through to waiting for its response.
		            if(m_connectRequest == null)
		    		{
		    			m_connectRequest = m_httpWriteClient.createRequest();
		    			m_connectRequest.setRequestURI(CONNECT_PATH);
		    			addConnectHeaders(m_connectRequest);
		    			m_httpWriteClient.addRequest(m_connectRequest);	    			
		    		}
		    		m_connectRequest = null;
		    		m_connectState = STATE_HTTP_CONNECT_RESPONSE;		    		
		        }
				
		        case STATE_HTTP_CONNECT_RESPONSE :
		        {
		    		// A null response returns false with the state left at
		    		// STATE_HTTP_CONNECT_RESPONSE, so the next call polls again without queuing
		    		// another request.
		    		if(m_connectResponse == null)
		    		{
		    			m_connectResponse = m_httpWriteClient.getResponse(result);
		    			if(m_connectResponse == null)
		    			{
		    				if(DEBUG)
		    					debug("Unable to get connect response: " + result);
		    				return false;
		    			}
		    		}
		    		
		    		// Only 200 is accepted. If resetRequestQueue(false) fails, the status code and
		    		// reason phrase go into the exception; otherwise the response is dropped and
		    		// the loop waits again in the same state.
		    		if(m_connectResponse.getStatusCode() != 200)
		    		{
		    			if(DEBUG_UNEXPECTED)
		    				debug("Received invalid HTTP Connect Response: " + m_connectResponse);
		    			if(!m_httpWriteClient.resetRequestQueue(false))
		    			{
		    				throw new EEvsIOException(
		    					prMessageFormat.format(prAccessor.getString("Error creating HTTP Connection, " +
		    					"bad response: {0}"), new Object[]{m_connectResponse.getStatusCode() + " " +
		    					m_connectResponse.getReasonPhrase()}));
		    			}
		    			 
						m_connectResponse = null;
						continue;
					}

		    		if(DEBUG)
		    			debug("Received 2XX HTTP Connect Response: " + m_connectResponse);

		    		try
		    		{		        
			            // The close client is created only at this point, with CLOSE_TIMEOUT, so a
			            // link that never got a 200 response sends no close request.
			            m_httpCloseClient = HTTPClientFactory.createHTTPClient(m_config);
			            
		                m_httpCloseClient.setResponseTimeout(CLOSE_TIMEOUT);

		    		}
		    		catch (IOException e)
		    		{
		    			if(DEBUG_UNEXPECTED)
		    				debug("ERROR CREATING CLOSE CLIENT", e);
		    			throw new EEvsIOException(e.getMessage(), e);
		    		}
		    		
		            m_httpCloseClient.addStandardHeader("Cache-Control", "no-cache");
		    		m_httpCloseClient.addStandardHeader("Pragma", "no-cache");
		            m_httpCloseClient.addStandardHeader("Content-Type", "application/octet-stream");
			        
		    		for(Enumeration en = m_config.getHTTPCustomHeaders().keys(); en.hasMoreElements();)
		    		{
		    		    String key = (String)en.nextElement();
		    		    m_httpCloseClient.addStandardHeader(key, m_config.getHTTPCustomHeaders().getProperty(key));
		    		}		    		
		    		        		
		    		// Must run after the close client exists, because handleConnectHeaders adds
		    		// the connection id to it.
		    		handleConnectHeaders(m_connectResponse);		    		
		    		m_connectResponse.setHandled();
		    		m_connectResponse = null;
		    		m_connectState = STATE_CONNECTED;
		        }
		    		
		        case STATE_CONNECTED :
		        {
		            // Repeated calls after a successful connect return true at once.
		            return true;
		        }
				
				// Any closing or closed state makes connect fail instead of reconnecting.
				case STATE_CLOSE_WRITE :
				case STATE_CLOSE_READ :
				case STATE_CLOSE_WAIT :
				case STATE_CLOSED :
		        {				    
		            throw new EEvsIOException(prAccessor.getString("Illegal State: Connection Closed"), null);
		        }

		        default:
		        {
					throw new EEvsIOException(prAccessor.getString("Illegal State in Link Connect"), null);
				}
					
			}
		}
	}
	
	/**
	 * Sets the protocol version to 1 and adds one parameter header per setting. For example, with
	 * MAX_READ_REQUESTS of 1 the last one reads pipeline-enabled=false.
	 */
	private final void addConnectHeaders(IHTTPMessage msg)
	{
		msg.setHeader("SonicTunnelingProtocol", "1");
		msg.addHeader("SonicTunnelingParams", "client-id=java");
		msg.addHeader("SonicTunnelingParams", "client-version=" + Version.getFullVersion());
		msg.addHeader("SonicTunnelingParams", "max-msg-size=" + MAX_MESSAGE_SIZE);
		msg.addHeader("SonicTunnelingParams", "pipeline-enabled=" + Boolean.toString(MAX_READ_REQUESTS > 1).toLowerCase());
	}
    
	/**
	 * Applies the peer's answer. Version 1 requires a positive idle-timeout, ping interval and
	 * max-msg-size, and keeps pipelining only if the peer enables it. Any other version derives
	 * the idle timeout from the ping interval and turns pipelining off.
	 */
	private final void handleConnectHeaders(IHTTPResponse httpResp) throws EEvsIOException
	{
	    m_connectionId = httpResp.getHeaderValue("ConnectionId");

        PEER_TUNNELING_VERSION = httpResp.getHeaderAsInt("SonicTunnelingProtocol");
		
		// Only this branch parses the parameter header into Properties; any parse error becomes an
		// EEvsIOException that quotes the protocol header value.
		if(PEER_TUNNELING_VERSION == 1)
		{
		    Properties params = null;
			
		    try
    		{
        		params = HTTPParseUtil.parseHeaderParams(httpResp.getHeaderValue("SonicTunnelingParams"));
    		}
    		catch(Exception e)
    		{
    			throw 
    				new EEvsIOException(prMessageFormat.format(
    					prAccessor.getString("Invalid connection parameter {0} - {1}"),
    			 		new Object[]{"SonicTunnelingProtocol", httpResp.getHeaderValue("SonicTunnelingProtocol")}), e);    			
    		}
    		
			if(DEBUG)
    			debug("Got broker connection parameters: " + params);

    		// -1 is passed as the fallback argument, and any value of 0 or below is rejected with
    		// the raw parameter text.
    		IDLE_TIMEOUT = getIntConnectionHeaderProperty("idle-timeout", params, -1, true);
    		if(IDLE_TIMEOUT <= 0)
    		{
                throw
                    new EEvsIOException(prMessageFormat.format(
                        prAccessor.getString("Invalid connection parameter {0} - {1}"),
                        new Object[]{"idle-timeout", params.getProperty("idle-timeout")}));			            
    		}
    		
    		// The ping interval comes from its own response header, not from the parameter list,
    		// and becomes getKeepAlive's value.
    		KEEPALIVE_INTERVAL = httpResp.getHeaderAsInt("SonicPingInterval");
    		if(KEEPALIVE_INTERVAL <= 0)
    		{
                throw
                    new EEvsIOException(prMessageFormat.format(
                        prAccessor.getString("Invalid connection parameter {0} - {1}"),
                        new Object[]{"SonicPingInterval", "" + KEEPALIVE_INTERVAL}));			            
    		}

    		// The peer's limit replaces the configured one, so later writes are split at the
    		// peer's size.
    		MAX_MESSAGE_SIZE = getIntConnectionHeaderProperty("max-msg-size", params, -1, true);
    		if(MAX_MESSAGE_SIZE <= 0)
    		{
                throw
                    new EEvsIOException(prMessageFormat.format(
                        prAccessor.getString("Invalid connection parameter {0} - {1}"),
                        new Object[]{"max-msg-size", params.getProperty("max-msg-size")}));			            
    		}
    		
    		// Passing false as the fallback means pipelining is kept only when the peer reports it
    		// as enabled.
    		if(!getBooleanConnectionHeaderProperty("pipeline-enabled", params, false, true))
    		    MAX_READ_REQUESTS   = 1;
		}
		else
		{
    		KEEPALIVE_INTERVAL = httpResp.getHeaderAsInt("SonicPingInterval");
    		// For example, a ping interval of 2500 gives an idle timeout of 5000.
    		IDLE_TIMEOUT = KEEPALIVE_INTERVAL * 2;
    		MAX_READ_REQUESTS   = 1;
    		
    		if(DEBUG_UNEXPECTED)
    			debug("Old tunneling version detected " + httpResp);
		}
		
		// The write and read clients switch from the connect timeout to IDLE_TIMEOUT, while the
		// close client keeps CLOSE_TIMEOUT.
		m_httpWriteClient.addStandardHeader("ConnectionId", m_connectionId);		
        m_httpWriteClient.setResponseTimeout(IDLE_TIMEOUT);

		m_httpReadClient.addStandardHeader("ConnectionId", m_connectionId);
        m_httpReadClient.setResponseTimeout(IDLE_TIMEOUT);
  
		m_httpCloseClient.addStandardHeader("ConnectionId", m_connectionId);

		m_httpCloseClient.setResponseTimeout(CLOSE_TIMEOUT);
	}

	/**
	 * True only when the connection-status header equals "closed", ignoring case. Callers then
	 * throw instead of resetting the queue and retrying.
	 */
	private final boolean hasClosedHeader(IHTTPMessage msg)
	{
		final String closedStatus = msg
			.getHeaderValue("SonicConnection");

		// if we've got a closed status from the broker
		// there is not much we want to do with the response
		// we just tell our caller that we are done
		if( closedStatus != null &&
			closedStatus.equalsIgnoreCase (
				"closed" ) ) {
			return true;
		}

		return false;
	}
	
    //-------------
    // ACCEPT
    //-------------
    public IEvsNetworkLink accept(EvsNetworkLinkResult result)
    throws EEvsIOException
    {
    	// A client link never accepts; this always throws.
    	throw new EEvsIOException(prAccessor.getString("Accept not supported for client link"), null);
    }

	public final void addWrite(ByteBuffer buf, IEvsAsyncWriteListener listener) throws EEvsIOException
	{
		// Checked here because WriteContext.addWrite reads buf.remaining() at once.
		if(buf == null)
			throw new NullPointerException("null write buffer");
		
		m_writeContext.addWrite(buf, listener);
	}

	public final boolean write(EvsNetworkLinkResult result) throws EEvsIOException
	{
		return m_writeContext.write(result);
	}
	
	public long getKeepAlive()
	{
		// The negotiated ping interval, or 2500 before connect.
		return KEEPALIVE_INTERVAL;
	}
	
	public int read(ByteBuffer buf, EvsNetworkLinkResult result) throws EEvsIOException
	{
		return m_readContext.processReadState(buf, result);
	}

	/**
	 * Each stage stores the next state before falling through, so a call that returns false
	 * resumes at STATE_CLOSE_WAIT. Errors from closing the write, read or close client are only
	 * logged and never stop the sequence. Calls made after the link is closed return true.
	 */
	public boolean close(EvsNetworkLinkResult result, boolean waitResponse) throws EEvsIOException
	{
		if(DEBUG || DEBUG_LIFECYCLE)
            debug ("In close "+Thread.currentThread()+m_connectState);

		switch(m_connectState)
		{
			case STATE_INIT :
			case STATE_HTTP_CONNECT :
			case STATE_HTTP_CONNECT_RESPONSE :
			case STATE_CONNECTED :
			{
				m_connectState = STATE_CLOSE_WRITE;				
			}
			
			case STATE_CLOSE_WRITE :
			{
				try
				{
					// The write client is closed first, and any EEvsIOException is swallowed so
					// the read client still gets closed.
					m_httpWriteClient.close(result);				
				}
				catch (EEvsIOException e)
				{
					if(DEBUG || DEBUG_UNEXPECTED)
						debug("Error closing write client: " + e.getMessage(), e);					
				}
				m_connectState = STATE_CLOSE_READ;
			}
				
			case STATE_CLOSE_READ :
			{
				try
				{
					m_httpReadClient.close(result);				
				}
				catch (EEvsIOException e)
				{
					if(DEBUG || DEBUG_UNEXPECTED)
						debug("Error closing read client: " + e.getMessage(), e);					
				}
				// A null close client means connect never handled a 200 response, so the link goes
				// straight to closed without a close request.
				if(m_httpCloseClient == null)
				{
					m_connectState = STATE_CLOSED;										
					return true;
				}

				// The close request goes on its own client because the write and read clients are
				// already closed. It also asks the server to drop the HTTP connection.
				IHTTPRequest req = m_httpCloseClient.createRequest();				
				req.setHeader("Connection", "close");				
				req.setRequestURI(CLOSE_PATH);
				m_httpCloseClient.addRequest(req);
				m_connectState = STATE_CLOSE_WAIT;
			}
			
			case STATE_CLOSE_WAIT :
			{
				if(DEBUG || DEBUG_LIFECYCLE)
		            debug ("In close "+Thread.currentThread()+m_connectState);

				IHTTPResponse resp = m_httpCloseClient.getResponse(result);
				// With waitResponse false, a missing response returns false and a later call polls
				// again. With true, the close client is shut down even without a response.
				if(resp == null)
				{
					if(!waitResponse)
					{
						if(DEBUG || DEBUG_LIFECYCLE)
				            debug ("In close "+Thread.currentThread()+m_connectState);
						return false;
					}
				}
				else
					resp.setHandled();
				
				try
				{
					m_httpCloseClient.close(result);				
				}
				catch (EEvsIOException e)
				{
					if(DEBUG || DEBUG_UNEXPECTED)
						debug("Error closing close client: " + e.getMessage(), e);					
				}

				m_connectState = STATE_CLOSED;
			}

			case STATE_CLOSED :
			{
				return true;
			}
				
			default:
			{
				// Reached only if m_connectState holds a value outside the eight defined states.
				throw new IllegalStateException("Illegal state in close");
			}
		}
	}
	
	/**
	 * Returns 0 when the parent's HTTP_HEADER_RESERVE is 0. Otherwise the write client reports how
	 * many bytes callers should leave before their data; addWrite keeps that space in front of the
	 * first body.
	 */
	public final int getRequestedHeaderReserve()
	{
		if(HTTP_HEADER_RESERVE == 0)
		{
			return 0;
		}
		
		return m_httpWriteClient.getRequestedHttpDataReserve();
	}

	public final int getRequestedTrailerReserve()
	{
		// Nothing is reserved after the data.
		return 0;
	}
    
	//-------------
	// WRITE METHODS
	//-------------

	final class ClientWriteInfo
	{
		/**
		 * Attached only to the last request of each addWrite. When its 200 response arrives, write
		 * hands the original buffer back to this listener, while earlier split pieces carry no
		 * attachment.
		 */
		final IEvsAsyncWriteListener listener;
		final ByteBuffer buffer;
		
		ClientWriteInfo(ByteBuffer buffer, IEvsAsyncWriteListener listener)
		{
			this.listener = listener;
			this.buffer = buffer;
		}
	}
	
	/**
	 * State for outgoing data; all requests go through the write client, which the connect
	 * exchange also uses.
	 */
	private final class WriteContext 
	{
		/**
		 * Raised once per queued request, including split pieces, and lowered once per 200
		 * response; write returns true only when it reaches 0.
		 */
		private int m_writeRequestsOutstanding = 0;
		/**
		 * Each request, split piece or not, gets the next number in its SequenceNumber header,
		 * starting at 0.
		 */
		private int m_writeSeqNumber = 0;
		
		private boolean m_firstResponse = true;
		private int m_retryCount = 0;
		
		/**
		 * In blocking mode write keeps polling until every request is answered instead of
		 * returning false.
		 */
		private final boolean m_isBlocking;

		
		WriteContext() 
		{
			m_isBlocking = m_config.getBlockingIO();
		}

		/**
		 * Buffers no larger than MAX_MESSAGE_SIZE go as one request. A larger one is cut into
		 * pieces of MAX_MESSAGE_SIZE bytes, with the remainder in the last piece.
		 */
		private final void addWrite(ByteBuffer buf, IEvsAsyncWriteListener listener)
		{
			if(DEBUG)
				debug("Sending: " + buf.remaining());

			if(buf.remaining() > MAX_MESSAGE_SIZE)
			{
				if(DEBUG)
					debug("Slicing buffer: " + buf);
						
				// Create a duplicate to break the large buffer off
				ByteBuffer tmpbuf = buf.duplicate();
				// For example, with MAX_MESSAGE_SIZE 1000 and buf at position 20 with limit 2520,
				// this window spans 0 to 1020.
				tmpbuf.position(0);
				tmpbuf.limit(buf.position() + MAX_MESSAGE_SIZE);

				// Backup the UL here, so we can restore later
				int writeUl = buf.limit();
					
				// Create the first request without the listener
				IHTTPRequest req = m_httpWriteClient.createRequest();
				req.setRequestURI(WRITE_DATA_PATH);
				req.setHeader("SequenceNumber", "" + (m_writeSeqNumber++));
				// The slice starts at index 0 of buf, and moving its position to 20 leaves the
				// reserved header space in front while the body covers bytes 20 to 1019.
				ByteBuffer bb = tmpbuf.slice();
				// the space before the original position stays reserved for the header
				bb.position(buf.position());
				req.setBody(bb);
				req.setAttachment(null);
				m_httpWriteClient.addRequest(req);
				m_writeRequestsOutstanding++;
					
				// Advance past the sliced piece and restore the limit
				tmpbuf.position(tmpbuf.limit());
				tmpbuf.limit(writeUl);

				// In the example, the loop takes bytes 1020 to 2019, and the last request takes
				// 2020 to 2519 with the listener: three requests in all. A remainder of exactly
				// MAX_MESSAGE_SIZE stays for the last request.
				while(tmpbuf.remaining() > MAX_MESSAGE_SIZE)
				{
					// Slice the next piece of the buffer we got
					tmpbuf.limit(tmpbuf.position() + MAX_MESSAGE_SIZE);
					req = m_httpWriteClient.createRequest();
					req.setRequestURI(WRITE_DATA_PATH);
					req.setHeader("SequenceNumber", "" + (m_writeSeqNumber++));
					req.setBody(tmpbuf.slice());
					req.setAttachment(null);
					m_httpWriteClient.addRequest(req);
					m_writeRequestsOutstanding++;
					
					// Advance past the sliced piece and restore the limit
					tmpbuf.position(tmpbuf.limit());
					tmpbuf.limit(writeUl);
				}
				
				// Create the last request using the listener
				req = m_httpWriteClient.createRequest();
				req.setRequestURI(WRITE_DATA_PATH);
				req.setHeader("SequenceNumber", "" + (m_writeSeqNumber++));
				req.setBody(tmpbuf.slice());
				req.setAttachment(new ClientWriteInfo(buf, listener));
				m_httpWriteClient.addRequest(req);
				m_writeRequestsOutstanding++;
			}
			else
			{
				// Create the single request using the listener
				IHTTPRequest req = m_httpWriteClient.createRequest();
				req.setRequestURI(WRITE_DATA_PATH);
				req.setHeader("SequenceNumber", "" + (m_writeSeqNumber++));
				req.setBody(buf);
				req.setAttachment(new ClientWriteInfo(buf, listener));
				m_httpWriteClient.addRequest(req);
				m_writeRequestsOutstanding++;
			}
		}

		/**
		 * Consumes write responses, returning true when none are outstanding and false when a
		 * non-blocking poll finds none ready.
		 */
		private final boolean write(EvsNetworkLinkResult result) throws EEvsIOException
		{
			while(m_writeRequestsOutstanding > 0)
			{
				IHTTPResponse resp = m_httpWriteClient.getResponse(result);
				if(resp != null)
				{
					if(DEBUG && m_firstResponse)
					{
						m_firstResponse = false;
						
						if(DEBUG_PERFORMANCE)
							debug("Got first response with a pipeline length of: " + m_writeRequestsOutstanding + " " + resp);						
					}
					
					switch(resp.getStatusCode())
					{
						// A 204 resets the queue with true and polls again; the outstanding count
						// is unchanged, so the request is still waited for.
						case 204:
						{
							if(DEBUG_UNEXPECTED)
								debug("Got 204 response for: " + resp + ", Corresponding Request:\n" + resp.getHTTPRequest());
							
							m_httpWriteClient.resetRequestQueue(true);
							continue;
						}
						
						case 200:
						{
							// A mismatch between the response and request sequence numbers is only
							// logged, and only for peers newer than version 1.
							if(DEBUG_UNEXPECTED && PEER_TUNNELING_VERSION > 1)
							{
								int respSeq = resp.getHeaderAsInt("SequenceNumber");
								int reqSeq = resp.getHTTPRequest().getHeaderAsInt("SequenceNumber");
								if(respSeq != reqSeq)
								{
									debug(prMessageFormat.format(
										prAccessor.getString("Invalid write sequence header in response: {0}. Expected {1}"),
										new Object[]{resp.getHeaderValue("SequenceNumber"), "" + resp.getHTTPRequest().getHeaderValue("SequenceNumber")}));						
								}
							}
							ClientWriteInfo info = (ClientWriteInfo)resp.getHTTPRequest().getAttachment();
											
							// Only the last piece of an addWrite carries info, so the listener is
							// called once per addWrite.
							if(info != null)
								info.listener.onAsyncWriteComplete(info.buffer);
									
							resp.setHandled();
							m_writeRequestsOutstanding--;
							continue;
						}
						
						default :
						{
							if(hasClosedHeader(resp) || !m_httpWriteClient.resetRequestQueue(false))
							{
								EEvsIOException exception =
									new EEvsIOException(prMessageFormat.format(
									prAccessor.getString("Bad HTTP Response: {0} {1}"),
									new Object[]{"" + resp.getStatusCode(),
									resp.getReasonPhrase()}), null);
								if(DEBUG_UNEXPECTED)
								{
									debug("Bad HTTP Response: " + resp);
									exception.printStackTrace();
								}
								throw exception;
							}							
							continue;
						}
					}
				}
				else
				{
					if(DEBUG)
					{
						if(m_firstResponse)
							debug("Unable to read response: " + result);
					}
					
					// Blocking mode polls again; non-blocking mode leaves the loop with requests
					// still counted.
					if (m_isBlocking)
					{
						continue;
					}
					break;
				}
			}
			
			// Also true when nothing was queued.
			if(m_writeRequestsOutstanding > 0)
			{
				return false;
			}
			
			return true;
		}
	}

	//-------------
	// READ METHODS
	//-------------
	
	private final class ReadContext 
	{
            /**
             * Each read call goes through the states in this order: NEW_READ, DRAIN_EXCESS_BUFFER,
             * RESPONSE_WAIT, RESPONSE_READ, then FILL_EXCESS_BUFFER only if buf fills up, and
             * finally ACK_DATA.
             */
            private static final int STATE_NEW_READ = 0;
            private static final int STATE_DRAIN_EXCESS_BUFFER = 1;
            private static final int STATE_RESPONSE_WAIT = 2;
            private static final int STATE_RESPONSE_READ = 3;
            private static final int STATE_FILL_EXCESS_BUFFER = 4;
            private static final int STATE_ACK_DATA = 5;
            
            /**
             * Starting here skips the buffer check in STATE_NEW_READ on the first call.
             */
            private int m_state = STATE_RESPONSE_WAIT;

		private IHTTPResponse m_response = null;

		/**
		 * The first request is numbered 1 while the first expected response is 2. Both advance by
		 * one, so the offset holds. m_lastRespSeqNo, sent as the ack in each new request, stays 0
		 * until a response is consumed.
		 */
		private int m_reqSeqNumber = 1;
		private int m_respSeqNumber = 2;
		private int m_lastRespSeqNo = 0;

		/**
		 * Raised for each fetch request queued and lowered when a 204 or a fully read 200 response
		 * is handled.
		 */
		private int m_requestsOutstanding = 0;
		private int m_noResponseCount = 0;

		private int m_bytesRead = 0;
		private boolean m_continuedRead = false;
		/**
		 * Position of buf when the current 200 body started, so a failed or oversize body can be
		 * removed from buf again.
		 */
		private int m_readBufferRewindPos = 0;

		/**
		 * Holds body bytes that did not fit in the caller's buffer; later calls empty it before
		 * taking any new response.
		 */
		private ByteBuffer m_excessBuffer = null;
		/**
		 * Bytes of the current body already put into buf when spilling began; subtracted again if
		 * that body is dropped.
		 */
		private int m_excessBytesAlreadyRead = 0;

		/**
		 * Target number of queued fetch requests, from 1 up to MAX_READ_REQUESTS. Once pipelining
		 * is proven it grows on each 200 and shrinks on each 204.
		 */
		private int m_readRequestCount = 1;
		
		private final boolean m_isBlocking;
		
		/**
		 * The test runs once: the first batch carries the test header, and detection stays on
		 * until some response answers it.
		 */
		private boolean m_pipelineTested = false;
		private boolean m_pipelineDetect = false;
		private boolean m_pipelineCapable = false;
		
		private ReadContext() 
		{
			m_isBlocking = m_config.getBlockingIO();
		}
		
	      /**
	       * Returns the bytes placed in buf by this call, or 0 when a non-blocking call finds
	       * nothing complete.
	       */
	      private final int processReadState(ByteBuffer buf, EvsNetworkLinkResult result)
	          throws EEvsIOException
		{
			while(true)
			{
				// When MAX_READ_REQUESTS is already 1, the test is marked done without probing.
				// Otherwise the limit is capped by the client, so a client maximum of 4 against a
				// limit of 8 sends four test requests.
				if(!m_pipelineTested && m_httpReadClient.getMaxPipelineLength() > 1)
				{
					if(MAX_READ_REQUESTS <= 1)
					{
						m_pipelineTested = true;
						m_pipelineCapable = false;
						MAX_READ_REQUESTS = 1; 
					}
					else
					{
						MAX_READ_REQUESTS   = Math.min(m_httpReadClient.getMaxPipelineLength(), MAX_READ_REQUESTS);
						m_pipelineDetect = true;
						m_readRequestCount = MAX_READ_REQUESTS;
					}
				}
				
				// Tops the queue back up. Each request acknowledges the last fully read response,
				// so the peer learns what has arrived.
				while(m_requestsOutstanding < m_readRequestCount)
				{
					IHTTPRequest req = m_httpReadClient.createRequest();
					
					if(m_pipelineDetect)
						req.setHeader("SonicPipelineTest", "true");
	
					req.setRequestURI(GET_DATA_PATH);
					req.setHeader("SequenceNumber", "" + (m_reqSeqNumber++));
					req.setHeader("SonicAckSeqNo", "" + m_lastRespSeqNo);
					
					m_httpReadClient.addRequest(req);
						
					m_requestsOutstanding++;
				}
				
				// Setting this after the first batch means only that batch carries the test
				// header.
				if(m_pipelineDetect)
				{
					m_pipelineTested = true;
				}
		
				switch (m_state)
				{
					case STATE_NEW_READ :
					{
						// A read must start with space in buf, or this throws.
						if(!buf.hasRemaining())
						{
							throw new IllegalStateException("Buffer Underflow");
						}
						
						m_bytesRead = 0;
						m_continuedRead = false;
						m_state = STATE_DRAIN_EXCESS_BUFFER;
					}

					case STATE_DRAIN_EXCESS_BUFFER :
					{
						// For example, with 3000 excess bytes and 1000 free in buf, the limit is
						// narrowed to copy 1000, restored, and 2000 are left for the next call. A
						// smaller excess is copied whole and dropped.
						if(m_excessBuffer != null)
						{
							if(m_excessBuffer.remaining() > buf.remaining())
							{
								int oldLimit = m_excessBuffer.limit();									
								m_excessBuffer.limit(m_excessBuffer.position() + buf.remaining());									
								m_bytesRead = m_excessBuffer.remaining();
		
								if(DEBUG_PERFORMANCE)
									debug("Draining " + m_bytesRead + " from excess buffer");
								
								buf.put(m_excessBuffer);
								m_excessBuffer.limit(oldLimit);
							}
							else
							{								
								m_bytesRead = m_excessBuffer.remaining();

								if(DEBUG_PERFORMANCE)
									debug("Completely Draining excess buffer: " + m_bytesRead);
								
								buf.put(m_excessBuffer);
								m_excessBuffer = null;
							}
							
							m_state = STATE_NEW_READ;
							return m_bytesRead;
						}
						m_state = STATE_RESPONSE_WAIT;
					}
					
					case STATE_RESPONSE_WAIT :
					{
						// Read any outstanding responses
						m_response = m_httpReadClient.getResponse(result);
						if(m_response == null)
						{
							if(DEBUG_UNEXPECTED || DEBUG_PERFORMANCE)
							{
								m_noResponseCount++;
								if(m_noResponseCount > 5)
									debug("Still no read response available after: " + m_noResponseCount + " " + result);
							}

							if(m_continuedRead)
							{
								// we have previously gotten bytes,
								// break out and handle them
								m_state = STATE_NEW_READ;
								return m_bytesRead;
							}							
							if (m_isBlocking)
							{
								continue;
							} else
								return 0;
						}
						
						if(DEBUG_UNEXPECTED || DEBUG_PERFORMANCE)
							m_noResponseCount = 0;
						
						// Only 200 and 204 are checked. A mismatch leaves the counters unchanged
						// and either resets the queue and waits again, or throws if the reset
						// fails.
						if(PEER_TUNNELING_VERSION >= 1 )
						{
							int seqNum = m_response.getHeaderAsInt("SequenceNumber"); 
							if(m_response.getStatusCode() == 200 || m_response.getStatusCode() == 204)
							{
								if(seqNum != m_respSeqNumber)
								{
									if(DEBUG_UNEXPECTED)
										debug("Invalid read sequence header,  Expected: " + m_respSeqNumber + " from " + m_response);
		
									if(m_continuedRead)
									{
										m_state = STATE_NEW_READ;
										return m_bytesRead;
									} else if(!m_httpReadClient.resetRequestQueue(false))
									{
										throw
											new EEvsIOException(prMessageFormat.format(
											prAccessor.getString("Invalid read sequence header: {0}. Expected {1}"),
											new Object[]{m_response.getHeaderValue("SequenceNumber"), "" + m_respSeqNumber}), null);			            
									} else {
										continue;
									}
								}
							}
						}
						
						// The first response carrying the test header decides: "true" enables an
						// adaptive depth, while any other value forces one request at a time.
						if(m_pipelineDetect)
						{
							String pipelineTestStr = m_response.getHeaderValue("SonicPipelineTest");
							if(pipelineTestStr != null)
							{
								if(pipelineTestStr.trim().equalsIgnoreCase("true"))
								{
									m_pipelineCapable = true;
								}
								else
								{
									if(DEBUG || DEBUG_PERFORMANCE)
										debug("Failed pipeline test!");
								
									m_pipelineCapable = false;
									MAX_READ_REQUESTS = 1;
									m_readRequestCount = MAX_READ_REQUESTS;
								}
								m_pipelineDetect = false;
							}
						}
						
						switch(m_response.getStatusCode())
						{
							// Depth rises by one up to MAX_READ_REQUESTS, and the current buf
							// position is saved as the rewind point.
							case 200 :
							{
								m_state = STATE_RESPONSE_READ;
								if(m_pipelineCapable && m_readRequestCount < MAX_READ_REQUESTS)
			                        m_readRequestCount++;
								m_readBufferRewindPos = buf.position();
								break;
							}
		
							// An empty answer still counts as consumed and acknowledged, and it
							// shrinks the pipeline depth by one, down to a minimum of 1.
							case 204 :
							{
								m_response.setHandled();
								m_lastRespSeqNo = m_respSeqNumber;
								m_requestsOutstanding--;
								m_respSeqNumber++;
								if(m_pipelineCapable && m_readRequestCount > 1)
			                        m_readRequestCount--;
								m_state = STATE_RESPONSE_WAIT;
								continue;
							}
							
							// A closed connection status or a failed queue reset ends the link
							// with an error; otherwise the loop waits for the next response.
							default :
							{
							    if(DEBUG || DEBUG_UNEXPECTED)
							        debug("Received bad response to get data request: " + m_response);
								
								if(m_continuedRead)
								{
									// we have previously gotten bytes,
									// break out and handle them
									m_state = STATE_NEW_READ;
									return m_bytesRead;
								} else if(hasClosedHeader(m_response) || !m_httpReadClient.resetRequestQueue(false))
								{
		                	        throw
										new EEvsIOException(prMessageFormat.format(
											prAccessor.getString("Bad Read response: {0} {1}"),
											new Object[]{"" + m_response.getStatusCode(),
											m_response.getReasonPhrase()}), null);
								} else
								{
									continue;
								}
							}
						}
					}
		
					case STATE_RESPONSE_READ :
					{
						// If we are not finished reading this response do the read
						if(!m_response.isFinished())
						{
							// On a read error, buf goes back to the rewind point and m_bytesRead
							// drops by what this body had added before this chunk. The queue is
							// then reset, and the error is rethrown if the reset fails.
							int oldPosition = buf.position();
							
							try
							{
								m_httpReadClient.readResponseBody(buf, result);
								m_bytesRead += (buf.position() - oldPosition);
							}
							catch (EEvsIOException e)
							{
								if(DEBUG_UNEXPECTED)
									debug("IOException reading response " + m_bytesRead + " bytes read so far. Response: " + m_response, e);
								
								buf.position(m_readBufferRewindPos);
								m_bytesRead -= (oldPosition - m_readBufferRewindPos);
								m_state = STATE_RESPONSE_WAIT;
								
								if(!m_httpReadClient.resetRequestQueue(false))
								{
									throw e;
								}
								continue;
							}
						}
						
						// If we are now finished reading the response finish and handle it
						if(m_response.isFinished())
						{
							// A finished body is handled, its number becomes the next
							// acknowledgement, and the expected number advances.
							m_response.setHandled();
							m_requestsOutstanding--;
							m_lastRespSeqNo = m_respSeqNumber;
							m_respSeqNumber++;
							m_state = STATE_ACK_DATA;
							continue;
						}
						
						// The body is unfinished and buf still has room, so more data is needed. A
						// non-blocking call returns 0 but keeps m_bytesRead and the state, so the
						// later call continues into buf and reports the total.
						if(buf.hasRemaining())
						{
							// If there is nothing more to do except to go read some more
							if(DEBUG)
								debug("Unable to finish reading response " + m_response.getRemainingBody() + 
									" left in response. Read So far" + m_bytesRead + " " + result);
							
							if (m_isBlocking)
								continue;

							return 0;
						}

						// Otherwise we need to start using excess buffer
						m_excessBytesAlreadyRead = buf.position()-m_readBufferRewindPos;
						int excessSize;
						if(m_response.getContentLength() >= 0)
						{
							excessSize = Math.min(m_response.getContentLength(), MAX_MESSAGE_SIZE) - m_excessBytesAlreadyRead;
						}
						else {
							excessSize = MAX_MESSAGE_SIZE - m_excessBytesAlreadyRead;
						}
						m_excessBuffer =
							ByteBuffer.allocate(Math.max(excessSize, 0));
						
						m_state = STATE_FILL_EXCESS_BUFFER;
					}
						
					case STATE_FILL_EXCESS_BUFFER:
					{
						// if we are not finished read we should start filling the excess buffer
						if(!m_response.isFinished())
						{
							try
							{
								// Errors here undo this body in buf, drop the excess buffer, and
								// retry or rethrow as in STATE_RESPONSE_READ.
								m_httpReadClient.readResponseBody(m_excessBuffer, result);
							}
							catch (EEvsIOException e)
							{
								if(DEBUG_UNEXPECTED)
									debug("IOException reading request" + m_bytesRead + " bytes read so far. Response: " + m_response);								
								buf.position(m_readBufferRewindPos);
								m_bytesRead -= m_excessBytesAlreadyRead;
								m_excessBuffer = null;
								m_state = STATE_RESPONSE_WAIT;
								
								if(!m_httpReadClient.resetRequestQueue(false))
								{
									throw e;
								}
								continue;
							}
						}
						
						// Flipping prepares the excess buffer for draining on the next call; this
						// call reports only the bytes in buf.
						if(m_response.isFinished())
						{
							m_response.setHandled();
							m_requestsOutstanding--;
							m_lastRespSeqNo = m_respSeqNumber;
							m_respSeqNumber++;
							m_excessBuffer.flip();
							m_state = STATE_ACK_DATA;
							continue;
						}
						
						// If the excess buffer still has room wait for more data
						if(m_excessBuffer.hasRemaining())
						{
							// We still have room in the excess buffer just return
							if(DEBUG)
								debug("Unable to finish reading response into excess buffer " + m_response.getRemainingBody() + 
									" left in response. Read So far" + m_bytesRead + " " + result);
							
							// Room remains, so blocking mode polls again and non-blocking mode
							// returns 0 to continue later.
							if (m_isBlocking)
								continue;
							return 0;
						}
													
						if(DEBUG_UNEXPECTED)
							debug("Maximum request size exceeded: " + m_excessBuffer.capacity() + m_bytesRead + " bytes read, response: " + m_response);

						// The excess buffer is full but the body is not, so the response is larger
						// than allowed. Its bytes are removed from buf and the queue is reset, or
						// the link throws if the reset fails.
						buf.position(m_readBufferRewindPos);
						m_bytesRead -= m_excessBytesAlreadyRead;
						int excessCapacity = m_excessBuffer.capacity();
						m_excessBuffer = null;
						m_state = STATE_RESPONSE_WAIT;
						
						if(!m_httpReadClient.resetRequestQueue(false))
						{
							throw
								new EEvsIOException("Maximum request size exceeded: " + excessCapacity + m_bytesRead);							
						}
						continue;
					}
						
					case STATE_ACK_DATA :
					{
						// Pushes the queued fetch requests, which carry the new acknowledgement. A
						// failed push is only logged, and the call still returns.
						if(!m_httpReadClient.writeRequests(result) && DEBUG_PERFORMANCE)
						{
							debug("Unable to write ack");
						}
						
						m_state = STATE_NEW_READ;
						return m_bytesRead;
					}

					default :
					{
						// Reached only if m_state holds a value outside the six read states.
						throw
							new IllegalStateException(prMessageFormat.format(
								prAccessor.getString("Illegal state for HTTP client link read: {0}"),
								new Object[]{"" + m_state}));
					}
				}
			}
		}
	}
}
