package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsEOFException;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.http.HTTPVersionUnsupportedException;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPMessage;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.resources.prMessageFormat;

/**
 * Base class for HTTP Messages (e.g. HTTP Requests & Responses)
 */
public abstract class HTTPMessage implements IHTTPMessage, IEvsAsyncWriteListener {	
	
	
	//
	// CONSTANTS 
	//
	
	/// DEBUG mode?
	protected static final boolean	DEBUG = HTTPConstants.DEBUG;
	
	/// CHECKED mode?	
	protected static final boolean	CHECKED = true;		
	
	/// INITIAL STATE 
	private static final int TS_INIT			= 0;	
	
	/// IN HEADER STATE
	private static final int TS_HEADER			= 1; 

	/// IN BODY STATE
	private static final int TS_BODY			= 2; 
	
	/// WAITING FOR COMMITTED/WRITTEN STATE
	private static final int TS_WAIT_COMPLETE	= 3;

	/// COMPLETED STATE
	private static final int TS_COMPLETE		= 4;
			

	/// HTTP Chunked Transfer Encoding Header
	private static final HTTPHeader CHUNKED_TRANSFER_HEADER =
		new HTTPHeader("Transfer-Encoding", "chunked");
		
		
	//	
	// MEMBERS
	//   	
	
	///  mapping of headers based on lowercase header name. 
	///  Used mix case values in header in case we need to outbound messages with confusing capitalization,
	///  like eShield	
	protected final HashMap	m_headers = new HashMap(10);

	/// HTTP protocol version string	
	protected String		m_version = "HTTP/1.1";
	
	/// Major HTTP Version	
	protected short			m_majVersion = 1;
	
	/// Minor HTTP Version	
	protected short			m_dotVersion = 1;
	
	/// has the body been set	
	private boolean			m_bodySet = false;	
	
	/// Body or content of message	
	private ByteBuffer []	m_body = null;	
	
	/// starting offset for data buffers in the body	
	private int				m_bodyOffset = 0;
	
	/// initial position(s) of body buffers	
	private int				m_bodyPositions [] = null;
	
	
	/// Encoded (if any) body	
	private ByteBuffer[]	m_encodedBody = null;
	
	/// flag signifying if this message is being sent (write mode) or
	/// read (via receive)	
	protected final boolean	m_inWriteMode;
	
	/// transport state flag. 
	/// 0 - not started
	/// 1 - MessageToWrite, headers added
	/// 2 - MessageToWrite, body added, sent to the underneath layer for processing
	/// 3 - MessageToWrite, committed, message complete
	/// 4 - MessageReceived, payload ready or completed
	private int				m_transportState = TS_INIT;
	
	/// data handled by user code	
	private boolean			m_handled = false;
	
	/// number of times transmitted..	
	private int				m_transmissionAttempts = 0;
	
	/// header content length if present, otherwise -1;	
	private int				m_contentLength = -1;

	/// For ReceiveMessages content length left to be read 	
	private int				m_remainingBody = -1; 
	
	/// For the current buffer, the number of bytes left to be read (or for chunking, the amount
	/// left in the current chunk).	
	private int				m_nextProtocolBlock = 0;
	
	/// should we chunk writes of bodies?
	private boolean			m_enableWriteChunking = false;
	
	/// the threshold, the size of the body after which we will chunk transfers	
	private int				m_chunkThreshold = -1;
	
	/// a special read controller for chunked-transfer decoding	
	private ChunkedReadController		m_readController = null;

		
	/// header added?	
	private boolean			m_headerAdded = false;

	/// start line read?	
	private boolean			m_startLineRead = false;
	
	/// The last header read from this message; used for subsequent handling
	/// of multi-line headers
	private HTTPHeader		m_lastHeaderRead = null;
	
	/// connection this message is associated with	
	protected final HTTPConnection	m_connection;

	/// arbitrary attachment to the message.                                                                                                                       
	private Object m_attachment;

	//		
	// METHODS 
	//

	/**
	 * Base class ctor for HTTPRequest or HTTPResponse
	 * @param connection HTTPConnection
	 * @param mode int flag signifying if this message is to be read from the
	 * connection or written (0 = write).	 */	
	protected HTTPMessage(HTTPConnection connection,
						  int mode) {
		m_connection	= connection;		
		// mode 0 means write; any other value means read.
		m_inWriteMode	= (mode == 0);			
	}
    
    /* (non-Javadoc)
     * @see com.bradetec.blackbird.http.IHTTPMessage#getHTTPConnection()
     */
    public IHTTPConnection getHTTPConnection() {
        return m_connection;
    }    
	
	/**
	 * subclass can call this from its ctor version passed for this message
	 * @param version  java.lang.String HTTP/X.XX or HTTP/XX.X
	 * @throws HTTPVersionUnsupportedException  
	 * @throws IllegalArgumentException  */	
	protected void	setHTTPVersion(
		String	version
		) throws HTTPVersionUnsupportedException, IllegalArgumentException {
		
		// Example: "HTTP/1.1" has its dot at index 6, giving major 1 and minor 1. A version with
		// no dot after index 5 makes substring throw, which is reported as
		// IllegalArgumentException. Only major version 1 is accepted.
		m_version		= version.trim();
		
		try {
			// version digits start after the "HTTP/" prefix
			int dotOffset	= m_version.indexOf('.',
												5);
			m_majVersion	= Short.parseShort(
										m_version.substring(
														   5,
														   dotOffset));
			m_dotVersion	= Short.parseShort(m_version.substring(dotOffset + 1));
		}catch (NumberFormatException nfe) {
			throw new IllegalArgumentException(
											  "Malformed HTTP version: " +
											  m_version
											  );
		}catch (IndexOutOfBoundsException ioobe) {
			throw new IllegalArgumentException(
											  "Malformed HTTP version: " +
											  m_version
											  );
		}			
		
		if (m_majVersion != 1) {			
			throw new HTTPVersionUnsupportedException("Http Version not supported: " + m_version);
		}			
	}

	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.http.IHTTPMessage#getHTTPVersion()
	 */
	public final String getHTTPVersion() {
		return m_version;
	}
	
	
	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.http.IHTTPMessage#getHTTPMajorVersion()
	 */
	public short getHTTPMajorVersion() {		
		return m_majVersion;
	}
	
	
	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.http.IHTTPMessage#getHTTPMinorVersion()
	 */
	public short getHTTPMinorVersion() {		
		return m_dotVersion;
	}
	
	/**
	 * Reset the message in the event of a dropped connection.  This resets the state of	 
	 * the message and resets the contents 
	 * 
	 * Note that does not change the contents of this message, which must
	 * be done via the appropriate calls to setXXX or clearXXX  */
	public void	reset() {					
		// A message that never started has nothing to reset.
		if (m_transportState == TS_INIT) return;
		
		m_transportState = TS_INIT;
		
		// Write mode keeps the headers and body and only rewinds the body buffers to the positions
		// recorded by setBody, so a retransmission sends the same bytes with the same
		// m_contentLength. Read mode drops everything parsed, so the message can be read again
		// from the start line.
		if (m_inWriteMode) { 			
			m_headerAdded = false;
			
			// refresh buffers...
			if (m_body != null) {	
				for (int i = m_bodyOffset; i < m_body.length; i++) { 					
					m_body[i].position(m_bodyPositions[i - m_bodyOffset]);
				}
			}
            
			m_remainingBody = m_contentLength;
		}else {             
			// clear everything...			
			m_headers.clear();
			
			m_lastHeaderRead = null;
			m_contentLength = -1;
			m_remainingBody = -1;
			m_nextProtocolBlock = 0;
            
            //reset if chunked
            m_readController = null;
			
			m_startLineRead = false;			
		}
	}
	
    /* (non-Javadoc)
     * @see com.bradetec.blackbird.http.IHTTPMessage#setAttachment(java.lang.Object)
     */
    public void setAttachment(Object attachment) {
        this.m_attachment = attachment;
    }
	
    
    /* (non-Javadoc)
     * @see com.bradetec.blackbird.http.IHTTPMessage#getAttachment()
     */
    public Object getAttachment() {
        return this.m_attachment;
    }
    
    
	/**
	 * Set the body to this buffer. The buffer should be positioned at the
	 * location of the source data (in general, this will be 0).
	 * @param body java.nio.ByteBuffer  */	
	public final void
	setBody(
		ByteBuffer	body
		) {
        if (body == null) {
            setBody((ByteBuffer[]) null);
        }else {
            setBody(new ByteBuffer [] { body });
        }
	}
	
	/**
	 * Set the body to these buffers
	 * @param body java.nio.ByteBuffer[] 
	 */	
	public final void
	setBody(
		ByteBuffer [] body
		) {		
		// enforce transport state
		if (m_transportState > TS_INIT) {
			// The body may only be set in write mode before transport starts, because
			// Content-Length and the chunking decision are derived from it.
			throw new IllegalStateException(prAccessor.getString("Illegal to set body after transport started"));
		}
		if (!m_inWriteMode) {
			throw new IllegalStateException(prAccessor.getString("Illegal to set body with TRANSPORT_MODE_READ"));
		}
	
		m_bodySet = true;	// signal that at least the body has been set, if not the content
	
		if (body != null ) {	
			// The buffers are kept by reference. Their remaining bytes at this call fix
			// Content-Length, e.g. buffers with 10 and 5 bytes remaining give 15. Later changes to
			// their positions or limits are not reflected in the header.
			m_body = body;			
			m_contentLength = 0;			
			m_bodyOffset = 0;			
			
			m_bodyPositions = new int [(body.length - m_bodyOffset) * 2];
			
			
			for (int i = m_bodyOffset; i < body.length; i++) 
			{ 					
				/*
				 * BTW - remaining is limit() - position()
				 */
			    m_contentLength += body[i].remaining();			    
				// The start positions are recorded so reset() and getResetBodyCopy() can rewind to
				// them.
				m_bodyPositions[i - m_bodyOffset] = body[i].position();
			}
		}else {
			m_contentLength = 0;
		}
		
		/*
		 * now add in the content-length
		 */
		
		setHeaderInternal(new HTTPHeader("Content-Length",
										  Integer.toString(m_contentLength)));														 
		m_remainingBody = m_contentLength;
	}
	
	
	/**
	 * pre-copy the data into the encoded body for doing the chunked transmission	 */
	private final void 
	prepareChunkedBody(
					  ) {
		LinkedList chunkedBodyBuffers = new LinkedList();
		int totalChunks = m_contentLength / m_chunkThreshold;
		if ((m_contentLength % m_chunkThreshold) != 0) totalChunks++;
		
		ByteBuffer chunkBuffer = null;
        int chunkRemaining = m_chunkThreshold ;
		int lastChunkBufferIndex = 0;
		
		// Splits the body into chunks of m_chunkThreshold bytes without copying. Each piece is a
		// slice, and once a chunk is full its header is inserted at lastChunkBufferIndex, in front
		// of that chunk's slices. A chunk may span several body buffers. Example: one 10-byte
		// buffer with threshold 4 gives [hdr 4, 4 bytes, CRLF, hdr 4, 4 bytes, CRLF, hdr 2, 2
		// bytes, CRLF, last chunk].
		for (int i = m_bodyOffset; i < m_body.length; i++) { // for each buffer...
			chunkBuffer = m_body[i];											// copy the current buffer
			while (chunkBuffer.hasRemaining()) {								// while we have data....
				// Strictly less. When the data left exactly fills the chunk, the else branch
				// closes the chunk here, so a body that is an exact multiple of the threshold
				// never leaves an empty trailing chunk.
				if (chunkBuffer.remaining() < chunkRemaining) {					// if amount left less than threshold...				
					chunkRemaining -= chunkBuffer.remaining();	// take what is left												
					chunkedBodyBuffers.add(chunkBuffer.slice());				// add to chunked body
					// Slicing does not advance the source, so the position is moved by hand. This
					// leaves the body buffers consumed; reset() rewinds them from m_bodyPositions.
					chunkBuffer.position(chunkBuffer.limit()); 
				}else {  			// amount left >= threshold, so we cut a buffer at the threshold												
					int oldLimit = chunkBuffer.limit();							// cheesy way to split the buffers, adjust the limits
					chunkBuffer.limit(chunkBuffer.position() + chunkRemaining);
					chunkedBodyBuffers.add(chunkBuffer.slice());
					chunkBuffer.position(chunkBuffer.limit());
					chunkBuffer.limit(oldLimit);								// bring back the old limit in case we need to use it again
					
					// add the chunk header at the current index...
					chunkedBodyBuffers.add(lastChunkBufferIndex,
										       prepareChunkHeader(m_chunkThreshold,
																 			 HTTPParseUtil.MAX_HTTP_CHUNK_HEADER_SIZE));
					
					// now add a CRLF to the chunk...
					chunkedBodyBuffers.add(ByteBuffer.wrap(HTTPParseUtil.CRLF_BYTES));
					
					// index to the next item...
					lastChunkBufferIndex = chunkedBodyBuffers.size();
					chunkRemaining = m_chunkThreshold;
				}
			}  			
		}
		
		/*
		 * handle a short chunk if need be....
		 */
		if (chunkRemaining < m_chunkThreshold) {
			chunkedBodyBuffers.add(lastChunkBufferIndex,
								   prepareChunkHeader((m_chunkThreshold - chunkRemaining),
								   					      HTTPParseUtil.MAX_HTTP_CHUNK_HEADER_SIZE));
			chunkedBodyBuffers.add(ByteBuffer.wrap(HTTPParseUtil.CRLF_BYTES));
		}
		
		// finally add the last chunk....
		chunkedBodyBuffers.add(ByteBuffer.wrap(HTTPParseUtil.LAST_CHUNK_HEADER_BYTES));
		
		m_encodedBody = new ByteBuffer [chunkedBodyBuffers.size()];					// now convert our linked list of buffers into
		Iterator it = chunkedBodyBuffers.iterator();								// an array of buffers
		int l = 0;
		
		while (it.hasNext()) {
			m_encodedBody[l++] = (ByteBuffer)it.next();
		}
	}
    
	/**
	 * Prepare a given size chunk header, using a buffer of the given size 	 * @param chunkSize
	 * @param bufferSize
	 * @return  java.nio.ByteBuffer  */	
	
	private final ByteBuffer 
	prepareChunkHeader(
			int chunkSize,
			int bufferSize
			) {
		// The header text must fit in bufferSize, or put() throws BufferOverflowException.
		ByteBuffer chunkBuffer = ByteBuffer.allocateDirect(bufferSize);
		byte [] strBytes = HTTPParseUtil.getAsciiBytes(Integer.toHexString(chunkSize)
																  + "\r\n");
		
		// fill up with leading zeros...
		int limit = bufferSize - strBytes.length;
		
		// put in the bytes
		while (limit > 0) {
			chunkBuffer.put(HTTPParseUtil.HEX_0);
			limit -= HTTPParseUtil.HEX_0.length;
		}
		chunkBuffer.put(strBytes);
		// Flip makes the padded header readable from position 0 up to bufferSize.
		chunkBuffer.flip();
        
		if (DEBUG) {
		    byte[] debugBytes = new byte[bufferSize];
		    chunkBuffer.slice().get(debugBytes);
		    String debugHeader = null;
            try {
                debugHeader = new String(debugBytes, "US-ASCII").trim();
            } catch (UnsupportedEncodingException e) {}            
		    System.out.println("Created chunk header: " + debugHeader + " = "
                               + Integer.parseInt(debugHeader, 16));
		}		
        
		return chunkBuffer;
	}
	
	
	/**
	 * set the chunking threshold at which the message body will be chunked during
	 * transport. Set the value < 1, to disable chunking.  
	 * @param threshold the size (in bytes) after which data is chunked	 */	
	public final void
	setChunkThreshold(
			int  threshold
			) {
		m_chunkThreshold = threshold;
	
		// Any threshold below 1 disables chunking.
		if (m_chunkThreshold > 0) {
			m_enableWriteChunking = true;
		}else {
			m_enableWriteChunking = false;
		}
	}
	
	/**
	 * returns a reference to the current body	 */	
	public final ByteBuffer [] 
	getBody(
		   ) {
	
			return m_body;
	}
	
	/**
	 * returns a copy of this messages internal buffers.  The copies will contain the
	 * same limit(), but the position() will be set to that of the original copy (e.g.
	 * where the content started.  This is used to obtain message bodies for storage
	 * of the message if desired.
	 * @return java.nio.ByteBuffer [] 
	 */	
	public final ByteBuffer [] 
	getResetBodyCopy(
					) {
		if (m_body != null) {
			ByteBuffer [] bodyCopies = new ByteBuffer[m_body.length];
			// Duplicates share content with the body but have their own position and limit, so
			// rewinding them does not move the originals.
			for (int i = m_bodyOffset; i < m_body.length; i ++) {
				bodyCopies[i] = m_body[i].duplicate();
				bodyCopies[i].position(m_bodyPositions[i - m_bodyOffset]);
			}
			return bodyCopies;
		}else {
			return null;
		}
	}
	
	
	/**
	 * Read the message header.
	 * Subclass must handle first line.
	 *
	 * @param link  EvsNetworkLinkResult for detailed status of operation.
	 * @return boolean true if successful, error otherwise (false for would-block)	 * @throws EEvsIOException	 */	
	public final boolean
	readMessageHeader(
					 EvsNetworkLinkResult	link
					 ) throws EEvsIOException {

		if (m_inWriteMode) {
			throw new IllegalStateException(prAccessor.getString("Can't read message header while in TRANSPORT_MODE_WRITE"));
		}
	
		// The cases fall through. TS_INIT enters TS_HEADER, and any later state returns true at
		// once because the header is already read.
		switch (m_transportState) {
			case TS_INIT:
				setState(TS_HEADER);
				// fall through
			case TS_HEADER:
				// m_startLineRead keeps a would-block retry from reading the start line again.
				// Headers already parsed stay in m_headers.
				if (!m_startLineRead) { // if we haven't read the start line yet...				
					if (!readStartLine(link)) {
						if (DEBUG) System.out.println("Unable to read start line: " + link);
						return false;
					}else {
						m_startLineRead = true;
                    }	
				}
		
				if (readHeaders(link)) {	// if we can read the headers, we will				
					HTTPHeader transferEncoding = getHeaderInternal("Transfer-Encoding");
					// A Transfer-Encoding header takes precedence, and any Content-Length is then
					// ignored. Any value other than "chunked" fails the read.
					if (transferEncoding != null) {		// if we have a transfer encoding, it must be chunked					
						if (transferEncoding.getHeaderValue().trim().equals("chunked"))	{								
							m_readController = new ChunkedReadController();	// use the read controller
							m_nextProtocolBlock = 0;
						}else {
							throw new EEvsIOException(prMessageFormat.format(
																	   prAccessor.getString("Unrecognized Transfer Encoding: {0}"),
																	   new Object [] { transferEncoding }));
						}
					}else {			// set the content length now..							
						int cLen = -1;					
						HTTPHeader cLenHdr = getHeaderInternal("Content-Length");
						if (cLenHdr != null) {
							try {
								cLen  = Integer.parseInt(cLenHdr.getHeaderValue());
							}catch (NumberFormatException nfe) {
								throw new EEvsIOException(
														"Corrupt Content-Length Header: " +																 
														cLenHdr
														);
							}
						}					
						// Without a usable Content-Length, including a negative one,
						// m_contentLength stays -1 and readBody reads until EOF.
						if (cLen >= 0) {
							m_contentLength = cLen;
							m_remainingBody =m_nextProtocolBlock = m_contentLength;
						}
					}
					// A zero-length body completes the message without entering TS_BODY.
					if (m_contentLength == 0) setState(TS_COMPLETE);								
					else setState(TS_BODY);
                    
					if (DEBUG)
					    System.out.println("Read Message Headers for: " + this);
				}else {
					if (DEBUG) System.out.println("Unable to read full message header: " + link);
					return false;
				}					
			default:
				return true;
		}
	}
    
    
    /**
     * Skips the message body,<b>this should only be called after readMessageHeader()
     * returns true and prior to any attempts to read the reqiest body.</b>  This method
     * will skip the body (discarding the contents).
     * 
     * @param link link for EvsNetworkLinkResult for detailed status
     * of operations.
     * @return true if complete, false otherwise 
     * @throws EEvsIOException on error.    */    
    public boolean skipBody(EvsNetworkLinkResult link) throws EEvsIOException {
        // Each pass reads into a fresh 512-byte buffer that is then dropped, so the body is
        // consumed and discarded.
        while (!isFinished()) {
            if (!readBody(ByteBuffer.allocate(512), link)) {
                return false;
            }
        }
        return true;
    }
	
	
	/**
     * read the message body - from client request or server response available from the connection object.
     * Subclass must call readMessageHeader() first.
	 *
	 * @param buffer buffer to read into.     * @param link result object for blocking reads
	 * @return boolean true if successful, error otherwise (false for would-block)	 * @throws EEvsIOException	 */	
	public final boolean
	readBody(
            ByteBuffer buffer,
			EvsNetworkLinkResult link
            ) throws EEvsIOException {

		// 
		// enforce state
		//
		switch (m_transportState) {
			case TS_INIT:
				// fall through
			case TS_HEADER:		// try to read the header			
				if (!readMessageHeader(link)) {
					return false;
				}				
				// readMessageHeader may have set TS_COMPLETE for a zero-length body. Overwriting
				// it is harmless, because the content-length branch below sees m_nextProtocolBlock
				// == 0 and completes again.
				setState(TS_BODY);
				break;
			case TS_BODY:       // done
				break;
			case TS_COMPLETE:
				return true;
			default:
				throw new IllegalStateException(
											   prMessageFormat.format(
																	 prAccessor.getString("Illegal state for readBody: {0}"),
																	 new Object [] { Integer.toString(m_transportState) } )
											   );
		}
        
        // chunk read?
        if (m_readController != null) { // is chunked...            
            if (m_readController.read(buffer, link)) {
                if (m_readController.isComplete()) {
                    setState(TS_COMPLETE);
                    return true;
                }
            } else {
                return false;
            }
        }
        
        // content length known...
        if (m_contentLength >= 0) {
            if (m_nextProtocolBlock == 0) { // if no more left to be read, then we're done...
                setState(TS_COMPLETE);
                return true;
            } else if (m_nextProtocolBlock < buffer.remaining()) { // if there's remaining data...
                    int oldLimit = buffer.limit();
                    buffer.limit(buffer.position() + m_nextProtocolBlock);
                    try {
                        if (!readBody(buffer, link)) {
                            return false;
                        }
                    } finally {
                        buffer.limit(oldLimit);
                    }
                    // If the inner call finished the body, m_nextProtocolBlock is 0 and the state
                    // is TS_COMPLETE, so this call returns true at once.
                    return readBody(buffer, link);
            } else {
                int stPos = buffer.position();
                
                m_connection.read(buffer, link);
                
                int nBytesRead = buffer.position() - stPos;
                
                m_nextProtocolBlock -= nBytesRead;
                
                // m_remainingBody only counts down for a declared non-zero length.
                if (m_contentLength > 0) m_remainingBody -= nBytesRead;
                
                // we're done...
                if (m_nextProtocolBlock == 0) {
                    setState(TS_COMPLETE);
                    return true;
                }
                
                // more data...
                if (!buffer.hasRemaining()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        
        //
        // else we don't know what it is, continue to attempt to read until it
        // returns 0.  Set that the body is complete however.
        //
        else {
            // With no length and no chunking, the body runs until the peer closes, and only EOF
            // marks it complete.
            try {
                m_connection.read(buffer, link);

                // got all...?
                if (!buffer.hasRemaining()) {
                    return true;
                } else {
                    return false;
                }
            } catch (EEvsEOFException eofe) {
                setState(TS_COMPLETE); //done...
                return true;
            }
        }
	}
	
	/**
	 * Add the message to the HTTPConnection specified when this message was
	 * ctor'ed.	 * @param link  EvsNetworkLinkResult	 * @return boolean true if successful/complete, false otherwise	 * @throws EEvsIOException	 */	
	public final boolean
	addToConnection(
				   EvsNetworkLinkResult link
				   ) throws EEvsIOException {
	
		switch(m_transportState) {
			case TS_INIT:
				// copy body off to the side if need be...
				if (!m_bodySet)	{
					setBody((ByteBuffer [])null);	// this will set the content length...
				}			

				// Chunking is chosen only when the length is strictly above the threshold, and
				// only here in TS_INIT, so setChunkThreshold must be called before the first
				// addToConnection. Content-Length is removed because a chunked message must not
				// also carry it.
				if (m_enableWriteChunking										// if we enabled write chunking
				    && (m_contentLength > m_chunkThreshold)) {			// and the content is greater than our threshold...					
					setHeaderInternal(CHUNKED_TRANSFER_HEADER);		// set the chunked transfer header...
					removeHeaderInternal("Content-Length"); // remove the content length....
					
					prepareChunkedBody();						// prepare the chunked body....
				}else {
					m_encodedBody = m_body; // otherwise we just use the body as is.
				}
				
				// Counts each pass through TS_INIT, so a retransmission after reset() increments
				// it again.
				m_transmissionAttempts ++;
				setState(TS_HEADER); 
				// fall through
			case TS_HEADER:
				// writeLine accepts only TS_HEADER, so the state must be set before the start line
				// and headers are written.
				writeStartLine(link);
				writeHeaders(link);			
				
				m_headerAdded = true;
				setState(TS_BODY);
				// fall through
			case TS_BODY:
				// send the body data along in buffered mode....
				if (m_encodedBody != null)	{ // if we have a body...
					// Only the last buffer carries this listener. onAsyncWriteComplete therefore
					// runs once, when the final piece is written, and that call sets TS_COMPLETE.
					if (m_encodedBody.length == 1) { 
						m_connection.addData(m_encodedBody[0],
								    	         (IEvsAsyncWriteListener)this);
					}else {
						for (int j = 0; j < m_encodedBody.length; j++) {					
							m_connection.addData(m_encodedBody[j],
									    	     (j == (m_encodedBody.length - 1)
										    	 ? (IEvsAsyncWriteListener)this
										    	 : null));
						}
					}
				}else {
					// With no body, the headers are committed with this as listener. false means
					// would-block and leaves the state at TS_BODY, so a retry does not rewrite the
					// headers.
					if (!m_connection.commitBufferedData(this)) {
						return false;
					}
				}
				// Without a break this falls into TS_WAIT_COMPLETE, which only breaks.
				setState(TS_WAIT_COMPLETE);			
			case TS_WAIT_COMPLETE:
				break; // eventually our pending write will return and set TS_COMPLETE
			case TS_COMPLETE:
				break;
			default:
				throw new IllegalStateException();
		}
	
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener#onAsyncWriteComplete(java.nio.ByteBuffer)
	 */
	public final void
	onAsyncWriteComplete(
		   				ByteBuffer	buffer
		   				) {
		// Called for the buffer registered with this listener; it marks the whole message
		// complete.
		m_transportState = TS_COMPLETE;
	}
	
	/**
	 * Write the start line to the output stream. Called only within addToConnection().	 * @param link EvsNetworkLinkResult 
	 * @throws EEvsIOException	 */	
	abstract protected void
	writeStartLine(
				  EvsNetworkLinkResult	link
				  ) throws EEvsIOException;
	
	/**
	 * Reads and validates the start line.	 * @param link EvsNetworkLinkResult
	 * @return boolean true if found a valid version and started to read headers, false otherwise.
	 * @throws EEvsIOException	 */	
	abstract protected boolean
	readStartLine(
				 EvsNetworkLinkResult	link
				 ) throws EEvsIOException;
	
	/**
	 * Write the headers to this message. Used in AddToConnection() method.	 * @param link
	 * @throws EEvsIOException	 */	
	private final void
	writeHeaders(
				EvsNetworkLinkResult	link
				) throws EEvsIOException {
		// HashMap iteration order decides the header order on the wire, not the order the headers
		// were set. The empty line ends the header block.
		Iterator	hitr = m_headers.values().iterator();	
		while (hitr.hasNext()) {
		    HTTPHeader h = (HTTPHeader) hitr.next();
			writeLine(h.getHeaderName() + ":" + " " + h.getHeaderValue(),
					  link);
		}
		writeLine("", link);
	}
	
	/**
	 * Call after addToConnection() or readMessageHeader and all body (or chunked body) has been read
	 * for sending methods, this will cause the data to be written remaining of the data.
	 *
	 * @param link  EvsNetworkLinkResult
	 * @return boolean true = processed fully, false = would-block
	 * @throws EEvsIOException	 */	
	public final boolean
	finish(
		  EvsNetworkLinkResult	link
		  ) throws EEvsIOException {
		if (m_transportState == TS_COMPLETE) {
			return true;
		}else if (m_inWriteMode) {		
			if (!addToConnection(link)) {
				return false;
			}
			m_connection.write(link);
			return (m_transportState == TS_COMPLETE);
		}else { // read mode - just read the body
			// In read mode the rest of the body is read and discarded, so its bytes are consumed
			// from the connection.
			if (!readMessageHeader(link)) {
				return false;
			}
			if (skipBody(link)) { // read & skip the body, since we're in read mode...
			    setState(TS_COMPLETE);
			    return true;
			}
			return false;
		}
	}

	/**
	 * called by subclass		 * @param state int
	 */	
	private final void
	setState(
			int state
			) {
		m_transportState = state;
	}		
	
	/**
	 * if true, then the message has been written or fully received.
	 * @return boolean	 */	
	public final boolean
	isFinished(
			  )
	{
		return (m_transportState == TS_COMPLETE);
	}

	/**
	 * has the message been added to the connection.
	 * @return boolean	 */	
	public final boolean
	isAddedToConnection(
			  )
	{
		// add all transport state values 
		// beyond header since it is while
		// the body is being added to the connection
		return (m_transportState >= TS_WAIT_COMPLETE);
	}
	
	/**
	 * This is only valid when !m_inWriteMode (i.e. this message was created by a factory
	 * managed class and the content-length header was present).	 * @return long
	 */	
	public long
	getRemainingBody(
					) {
		return m_remainingBody;
	}
	
	/**
	 * Returns the latest attempt at transmitting this message	 * @return int
	 */	
	public final int
	getTransmissionAttempts(
						   ) 
	{
		return m_transmissionAttempts;
	}

	
	/**
	 * marks the message as handled
	 */	
	public void setHandled(
						  ) {
		m_handled = true;
	}
	
	/**
	 * has the message been marked as handled
	 * @return boolean	 */	
	public boolean isHandled(
							) {
		return m_handled;
	}

	/**
	 * have we started writing the message to the connection
	 * @return boolean
	 */	
	public final boolean
	isTransportStarted(
					  )
	{
		if (m_transportState > TS_INIT) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * header finished
	 * @return boolean	 */	

	public final boolean
	isHeaderFinished(
					) {
		return m_transportState > TS_HEADER;
	}
	
	/**
	 * Read in all the headers for this message
	 *
	 * @param link  EvsNetworkLinkResult for detailed status of the operation
	 * @return boolean true on success, false (would-block)
	 * @throws EEvsIOException	 */	
	private final boolean
	readHeaders(
			   EvsNetworkLinkResult	link
			   ) throws EEvsIOException {
		while (true) {
			String	p = null;
	
			p = readLine(link);				
			if (p == null) {					
				return false;
			}
			
			//
			// if we are at the end of headers, break out of the loop
			//
			if (p.length() == 0) {
				break;
			}
				
			//
			// If this header is continued on this line, we are
			// going to append to the previous header line that we read
			// Otherwise, we are going to add it to the header map
			//
			char c = p.charAt(0);
			// A line starting with a space or tab continues the previous header. Before any header
			// has been read, such a line is parsed as a normal header and needs a colon.
			if (m_lastHeaderRead != null && (c == ' ' || c == '\t')) {
				m_lastHeaderRead.appendToHeaderValue(p.trim());
			} else { 
				int colonIdx = p.indexOf(":");
				if (colonIdx == -1) {
					throw new EEvsIOException (
							prMessageFormat.format(
									prAccessor.getString("Malformed Header: {0} - expected: {1} -- {2}"),
									(new Object [] { p,
						   			":",
						   			this.toString() })),
							null
						);
				}			
				// The name is the text before the first colon, kept in its original case. Repeated
				// names are combined by addHeaderInternal.
				m_lastHeaderRead = new HTTPHeader(p.substring(0,colonIdx), p.substring(colonIdx + 1).trim());
				addHeaderInternal(m_lastHeaderRead);
			}
		}
		
		// Cleared so that trailer lines read later cannot continue a header from this block.
		m_lastHeaderRead = null; // reset lastHeaderValue
		
		return true;
	}
	
	/**
	 * Read a line of data from the network link
	 *
	 * @param link  EvsNetworkLinkResult for status of operation.
	 * @return String of data or null if unable to read full line, length of line limited to 8192	 * @throws EEvsIOException	 */	
	protected final String
	readLine(
			EvsNetworkLinkResult	link
			) throws EEvsIOException {

		String p = m_connection.readLine(8192, link);
			
		if (p == null) {
			return null;
		}
	
		if (DEBUG) {
			System.out.println("Read message line: " + p.trim());
		}
	
		return p;
	}

	/**
	 * Write a line to the output stream - this does not flush to underlying channel.
	 * 
	 * only used for headers - 
	 *
	 * @param line  java.lang.String
	 * @param result  EvsNetworkLinkResult
	 * @throws EEvsIOException	 */	
	protected final void
	writeLine(
			 String					line,
			 EvsNetworkLinkResult	result
			 ) throws EEvsIOException {
		switch (m_transportState) {
			case TS_HEADER:
				m_connection.bufferedWrite(
										  HTTPParseUtil.getAsciiBytes(line + "\r\n"),
										  result
										  );
				break;
			default:
				throw new UnsupportedOperationException(prAccessor.getString("writeLine not supported for non header data!"));
		}
	}

	/**
	 * get a header value	 * @param name  java.lang.String
	 * @return java.lang.String
	 */	
	public final String
	getHeaderValue(
				  String	name
				  ) {
		// In read mode, headers are available only once readMessageHeader has moved past
		// TS_HEADER.
		if (!m_inWriteMode && m_transportState < TS_BODY) {
			throw new IllegalStateException(prAccessor.getString("Unable to get header when message header hasn't been yet read"));
		}
		
		HTTPHeader h = getHeaderInternal(name);
		
		return (h == null ? null : h.getHeaderValue());    	    
	}
	
	/**
	 * Returns true if this header contains the given token.
	 * @param headerName header name to test
	 * @param token token
	 * @return boolean true if contains token.
	 */	
	public final boolean
	getHeaderToken(
					String headerName,
					String token
	) {
		HTTPHeader h = getHeaderInternal(headerName);
	
		if (h == null) return false;
	
		return h.containsToken(token);
	}
	
	/**
	 * private impl
	 * @param	name
	 * @return	HTTPHeader
	 */	
	private final HTTPHeader
	getHeaderInternal(
					 String	name
					 ) {
		// Keys are lowercase, so lookups ignore case while HTTPHeader keeps the name as given for
		// output.
		return (HTTPHeader)m_headers.get(name.toLowerCase());
	}
	
	/**
	 * Get the given header int value, or -1 if not found or not numeric	 * @param name java.lang.String
	 * @return int value of header, or -1
	 */	
	public final int
	getHeaderAsInt(
				  String	name
				  ) {
	
		String val = getHeaderValue(name);
	
		if (val != null)	{
			try {
				// A missing or non-numeric value gives -1, the same result as a header whose value
				// is -1.
				return new Integer(val).intValue();
			}catch (NumberFormatException nfe) {}
		}
	
		return -1;
	}
	
	/**
	 * Returns true if this message will result in a close. (HTTP/1.0 connection
	 * or Connection: Close)
	 *
	 * @return boolean
	 */	
	public boolean
	hasCloseHeader(
				  ) {
		HTTPHeader connectionHeader = getHeaderInternal("Connection");
	
		if (connectionHeader == null) {
			// Only the minor version is checked because setHTTPVersion accepts major version 1
			// only. HTTP/1.0 closes unless Keep-Alive is listed; HTTP/1.1 stays open unless close
			// is listed.
			if (m_dotVersion == 0)	{
				return true; // default HTTP/1.0 is close
			}else {
				return false;
			}
		}else if (m_dotVersion == 0) { // 1.0
			return !connectionHeader.containsToken("Keep-Alive");			
		}else { // 1.1
			return connectionHeader.containsToken("close");
		}
	}
	
	/**
	 * Returns the value of the Content-Length header, or -1 if none 	 * @return int
	 */	
	public int getContentLength(
							   ) {
		return m_contentLength;
	}
	
	/**
	 * sets a header name/value pair, replacing any value.
	 *
	 * @throws IlleagalStateException if transport already started.
	 * @param name java.lang.String
	 * @param value java.lang.String
	 */	
	public void setHeader(
			String	name,
			String	value
			) {
		if (m_transportState > TS_INIT)  {
			throw new IllegalStateException(prAccessor.getString("Unable to add header after transport has started"));
		}
		
		// A null value removes the header.
		if (value == null) { // remove value
			removeHeaderInternal(name);
			return;
		}
		
		setHeaderInternal(new HTTPHeader(name, value));
	}
	
	/**
	 * adds a new header, replacing any existing values.
	 *
	 * @param h com.bradetec.blackbird.http.HTTPHeader
	 */	
	private final void 
	setHeaderInternal(
			HTTPHeader h
			) {		
		m_headers.put(h.getHeaderName().toLowerCase(), h);
	}
	
	/**
	 * adds a header name/value pair, if one already exists, the new value is
	 * combined with the previous value.
	 * @throws IllegalStateException if transport has already started.
	 * @param name java.lang.String
	 * @param value java.lang.String
	 */	
	public void addHeader(
			String	name,
			String	value
			) {
		if (m_transportState > TS_INIT) { // started
			throw new IllegalStateException(prAccessor.getString("Unable to add header after transport has started"));
		}
		
		addHeaderInternal(name, value);
	}
	
	/**
	 * adds a new header, combining with any existing values.
	 * @param name
	 * @param value
	 */	
	private final void
	addHeaderInternal(
			 String	name,
			 String	value
			 ) {
		addHeaderInternal(new HTTPHeader(name, value));
	}
	
	/**
	 * adds a new header, adding this value to the header
	 * @param h
	 */	
	private final void
	addHeaderInternal(
			 HTTPHeader	h
			 ) {
		// The new header is stored first. If one already existed, the combined value from
		// previous.addHeaderValue replaces it under the same lowercase key.
		HTTPHeader	previous = (HTTPHeader)m_headers.put(h.getHeaderName().toLowerCase(), h);
	
		if (previous != null) {
			m_headers.put(h.getHeaderName().toLowerCase(), previous.addHeaderValue(h));
		}
	}
	
	/**
	 * removes a header from the header list
	 * @param name
	 */	
	private final void
	removeHeaderInternal(
			 String name
			 ) {
		m_headers.remove(name.toLowerCase());
	}
	
	/**
	 * to string for debugging	 * @return java.lang.String
	 */	
	public String
	toString(
			) {
		String v = "";
	
		Iterator hitr = m_headers.values().iterator();
		while (hitr.hasNext()) {
			v += hitr.next() + "\n";
		}
	
		v += "Handled: " + m_handled + " state: " + m_transportState + " (" + m_transmissionAttempts + ")\n\n"; 
	
		return v;
	}	

	
	/**	 
	 * class used to read chunked protocol data
	 */	
	private final class ChunkedReadController {

		private static final int	STATE_CHUNK_HEADER	= 0;
		private static final int	STATE_CHUNK_BODY	= 1;
		private static final int	STATE_LAST_CHUNK	= 2;
		private static final int	STATE_COMPLETE		= 3;
		
		/// state flag	
		private int	m_state = STATE_CHUNK_HEADER;
		
		/// chunk size
		private int	m_chunkSize = 0;
		
		/**
		 * does a read into the given buffer, returing true if all ready to read. Note that this
		 * may read more than expected
		 * @param buffer
		 * @param link
		 * @return boolean	 * @throws EEvsIOException	 */		
		final boolean
		read(
			ByteBuffer				buffer,
			EvsNetworkLinkResult	link
				) throws EEvsIOException {
			
			// Loops while the buffer has room and the body is not complete. It returns false only
			// when a step would block.
			while (true) {							// while we have something left to read
				if (m_state != STATE_COMPLETE) {	// and should stop...
					if (buffer.hasRemaining()) {
						if (!processReadState(buffer, link)) {
							return false;
						}
					}else {
						return true;
					}
				}else {
					return true;
				}
			}
		}
		
		/**
		 * private method, depending upon state, figure out what do to after an extended read....
		 * @param buffer
		 * 
		 * @param link
		 * @return boolean true if should continue reading or false, would block
		 * @throws EEvsIOException
		 */		
		final boolean
		processReadState(
				ByteBuffer				buffer,
				EvsNetworkLinkResult	link
				) throws EEvsIOException 
				{							
			switch (m_state) {				
				case STATE_CHUNK_HEADER:														
					// The limit allows the largest chunk header plus its CRLF, matching the padded
					// headers written by prepareChunkHeader.
					String hexSize = m_connection.readLine(HTTPParseUtil.MAX_HTTP_CHUNK_HEADER_SIZE + HTTPParseUtil.CRLF_BYTES.length, link);
					if (hexSize == null) return false;					
					// Chunk extensions after ';' are dropped. A ';' at index 0 is not stripped, so
					// parseInt fails and the read throws.
					if (hexSize.indexOf(";") > 0) {
						if (DEBUG) { 
							System.out.println(prMessageFormat.format(
																	 prAccessor.getString("Unsupported chunked transfer extension: {0}"),
																	 (new Object [] { hexSize })));
						}				
						hexSize = hexSize.substring(0, hexSize.indexOf(";")); // strip off everything after the semi-colon
					}					
					try {						
						// Example: "1000" parses to 4096, and a zero-padded "00001000" gives the
						// same.
						m_chunkSize = Integer.parseInt(hexSize, 16);
						if (DEBUG) {
							System.out.println("Decoded chunk header, length: " + m_chunkSize);
						}
					}catch (NumberFormatException nfe) {
						throw new EEvsIOException(
												 prMessageFormat.format(
												 					   prAccessor.getString("Error parsing chunk header length: {0}"),
												 					   (new Object [] { nfe.getMessage() })
												 ),
												 nfe
												 );																			   
					}					
					// A zero-size chunk ends the data. The trailer headers and the closing empty
					// line come next; readHeaders reads them and merges them into m_headers.
					if (m_chunkSize == 0) { // final chunk					
						m_state = STATE_LAST_CHUNK; // have to read all of the nasty headers and the final CRLF...
						return true;
					}
					// else fall thru and read the chunk body
					m_state = STATE_CHUNK_BODY;
				case STATE_CHUNK_BODY: 
					// The read is capped at m_chunkSize so the bytes of the following chunk header
					// stay on the connection for readLine. A full buffer returns true with
					// m_chunkSize still positive, and the next call resumes here because m_state
					// is still STATE_CHUNK_BODY.
					while (m_chunkSize > 0) {    // try and suck out one chunk...
						if (!buffer.hasRemaining()) return true; // done for now... continue as immed. as we can...
						
						int nRead = m_connection.read(buffer, m_chunkSize, link);						
						// 0 bytes means the read would block. -1 means the peer closed inside a
						// chunk, which is an error.
						if (nRead == 0) return false;

				    	if (nRead == -1) {
				    		throw new EEvsIOException();
				    	}
						
				    	m_chunkSize -= nRead;
					}
					// If this readLine would block, m_state stays STATE_CHUNK_BODY with
					// m_chunkSize 0. The next call skips the loop and retries only the CRLF.
					if (readLine(link) == null) {						
						return false; // for the trailing empty line...
					}							
					m_state = STATE_CHUNK_HEADER; // bump to next state...
					break;
				case STATE_LAST_CHUNK:							
					if (HTTPMessage.this.readHeaders(link)) {
						m_state = STATE_COMPLETE;
					}else {						
						return false; // couldn't read all headers...					
					}
					return true;
				// STATE_COMPLETE is not handled here because read() stops before calling this once
				// the body is complete.
				default:
					return false;
			}
			
			return true;
		}
		
		
		/**
		 * returns true if complete	 * @return boolean
		 */		
		final boolean
		isComplete(
				) { 
			return m_state == STATE_COMPLETE;
		}
	}
}
