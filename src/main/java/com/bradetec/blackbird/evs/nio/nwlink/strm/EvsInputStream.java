package com.bradetec.blackbird.evs.nio.nwlink.strm;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.util.BufferSizeManager;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

/**
 * An EvsInputStream is a buffered InputStream that can wrap an IEvsNetworkLink.
 *
 * <p>The main purpose of this class is to provide a easily used InputStream
 * capable of utilizing multiple IO strategies provided by the IEvsNetworkLink implementations
 * that store the IO strategies. This class can be used in conjunction the java.io classes 
 * BufferedReader etc. to provide a character based buffered reader.
 * 
 */
public class EvsInputStream extends InputStream {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_PERFORMANCE = false;
    private static final boolean DEBUG_BYTES = false;
    
    private final IEvsNetworkLink m_link;
    private final SelectableNetworkLinkResult m_netResult;
    private final Selector m_selector;
    private final boolean m_isBlocking;
    
    private final BufferSizeManager m_bufMan;
    private final boolean m_resizeBuf;
    private ByteBuffer m_currentBuffer;
    private final boolean m_buffered;
    
    private final ByteBuffer m_singleByteBuffer;

    /**
     * Creates a stream over the given link with the given buffer size params.
     * A non-positive initial buffer size makes the stream unbuffered.
     * 
     * @param link
     * @param initBufSize
     * @param minBufSize
     * @param maxBufSize
     * @throws IOException 
     */
    public EvsInputStream(IEvsNetworkLink link, int initBufSize, int minBufSize, int maxBufSize) throws IOException { 
        // A fresh stream gets its own network result, and its own selector only if the link is
        // non-blocking.
        this(null, null, link, initBufSize, minBufSize, maxBufSize);
    }
    
    /**
     * This constructor wraps over a prior EvsInputStream object and attaches a new
     * buffer with the given buffer size params.
     * 
     * @param prevStream
     * @param selector
     * @param link
     * @param initBufSize
     * @param minBufSize
     * @param maxBufSize
     * @throws IOException 
     */
    private EvsInputStream(EvsInputStream prevStream, Selector selector, IEvsNetworkLink link, int initBufSize, int minBufSize, int maxBufSize) throws IOException { 
        m_link = link;
        if (prevStream != null) {
            // This stream was used in previous operations, and has 
            // an associated network result object
            m_netResult = prevStream.m_netResult;
        } else {
            // This stream has never been used before
            m_netResult = new SelectableNetworkLinkResult();
        }

        m_isBlocking = m_link.isBlocking();

        if (selector == null) {
            if (!m_isBlocking) {
                // We create a new selector, for blocking streams we
                // do not create one. 
                m_selector = Selector.open();
            }
            else {
                m_selector = null;
            }
        } else {
            // A wrapped stream shares the previous stream's selector, so closing either stream
            // closes the selector for both.
            m_selector = selector;
        }
        
        
        // Create the use of Buffers
        m_buffered = initBufSize > 0;
        if (m_buffered) {
            // TO-DO-LOW: extract the creation of the BufferSizeManager as an overrideable method, so
            // you can re-implement without having to mess with constants modifying private data members
            // post-creation
            m_bufMan = new BufferSizeManager(4096, 0.0001f, initBufSize, minBufSize, maxBufSize, 2);
            
            // Example: init 8192 and min 8192 give a fixed 8192-byte buffer; init 8192 and min
            // 1024 let the size follow the manager.
            if (minBufSize < initBufSize) {
                // We could potentially resize, use the buffer size manager
                m_resizeBuf = true;
                m_currentBuffer = ByteBuffer.allocateDirect(m_bufMan.getBufferSize());
            } else {
                // The minimum and initial buffer sizes are the same, so
                // resizing will have no effect and we don't have to update the buffer size manager
                m_resizeBuf = false;
                m_currentBuffer = ByteBuffer.allocateDirect(initBufSize);
            }
            m_singleByteBuffer = null;
            
            // Buffer starts out "fully flipped"
            if (DEBUG) debug("Buffer starts out fully flipped");
            // Limit 0 means nothing is readable, so the first read goes to fill().
            m_currentBuffer.limit(0);
        } else {
            m_bufMan = null;
            m_resizeBuf = false;
            // Unbuffered, read() still needs a buffer to pass to the link; one byte is enough.
            m_singleByteBuffer = ByteBuffer.allocateDirect(1);
        }
    }
    
    public EvsInputStream createBufferedStream(int initBufSize, int minBufSize, int maxBufSize) throws IOException {
        // The size arguments are ignored when this stream is already buffered.
        if (m_buffered) { 
            // Already buffered
            return this;
        } else {
            return new EvsInputStream(this, m_selector, m_link, initBufSize, minBufSize, maxBufSize);
        }
    }
    
    /**
     * @see java.io.InputStream#close()
     */
    public final void close() throws IOException {
        if (DEBUG) debug("close");
        // Blocking streams never open a selector.
        if (!m_isBlocking) {
            m_selector.close();
        }
    }
    
    /**
     * This method fills the internal buffer if no data is available to satisfy the read,
     * otherwise the method does not block. 
     */
    public final int read() throws IOException {
        if (DEBUG) debug("Buffered read - single byte");
        
        if (!m_buffered) {
            m_singleByteBuffer.clear();
            // Any result that isn't positive is reported as end of stream.
            if (readFromLink(m_singleByteBuffer) > 0) {
                m_singleByteBuffer.flip();
                // Masking keeps byte values 128..255 positive, so 0xFF reads as 255 and -1 stays
                // reserved for end of stream.
                return 0xff & m_singleByteBuffer.get();
            } else {
                return -1;
            }
        } else {

            int ch = 0;
            // Blocks until at least one byte or end of input; an empty buffer afterwards means end
            // of input.
            fill(1);
            
            if (DEBUG) debug("read, " + m_currentBuffer.remaining() + " remaining");
            if (m_currentBuffer.remaining() == 0) {
                return -1;
            } else {
                ch = m_currentBuffer.get();
                return 0xff & ch;
            }
        }
    }
    
    /**
     * This method fills the internal buffer if no data is available to satisfy the read,
     * otherwise the method does not block.  
     */
    public final int read(byte b[]) throws IOException {
        if (DEBUG) debug("Buffered read - whole buffer");
        return read(b, 0, b.length);
    }
    
    /**
     * This method fills the internal buffer if no data is available to satisfy the read,
     * otherwise the method does not block. 
     */
    public final int read(byte b[], int off, int len) throws IOException {
        if (DEBUG) debug("Buffered read - buffer: " + off + ";" + len);

        if (!m_buffered) {
            // The original buffer was passed here so easy, no buffering
            return readFromLink(ByteBuffer.wrap(b, off, len));
        }
        else { 

            // Bytes already buffered are handed out first, and preRead is added to whatever the
            // link yields.
            final int preRead = m_currentBuffer.remaining();
            
            // We have already read some bytes.
            if (preRead > 0) {
                // We already have enough bytes to satisfy this read. 
                if (m_currentBuffer.remaining() >= len) {
                    m_currentBuffer.get(b, off, len);
                    return len;
                } else {
                    
                    // We have some bytes, but not enough to satisfy the
                    // entire request, read those bytes now
                    if (preRead > 0) {
                        m_currentBuffer.get(b, off, preRead);
                        off += preRead;
                        len -= preRead;
                    }
                }
            }

            // At this point we have satisfied some of this read, 
            // so read from this point forwards
            if (len >= m_bufMan.getBufferSize()) {
                if (DEBUG) debug("Fill - direct read - " + len + " bytes wanted");
                final int postRead = readFromLink(ByteBuffer.wrap(b, off, len));
                // End of input after buffered bytes returns those bytes; -1 only when nothing at
                // all was read.
                if (postRead == -1 && preRead > 0) {
                    return preRead;
                } else {
                    return postRead + preRead;
                }
            } else {
                // May deliver fewer than len bytes, since the fill waits only until some data
                // is available or the input ends.
                fill(1);
    
                if (!m_currentBuffer.hasRemaining()) {
                    if (preRead > 0) return preRead;
                    else return -1;
                } else {    
                    int nRead = 
                        (m_currentBuffer.remaining() < len) ? 
                                    m_currentBuffer.remaining() : len;
                    m_currentBuffer.get(b, off, nRead);
                    return nRead + preRead;
                }
            }
        }
    }

    /**
     * Non-blocking links are polled until data or end of input arrives, waiting on the selector
     * between empty reads; blocking links get one read. Returns -1 only when nothing was read.
     */
    private final int readFromLink(ByteBuffer dst) throws IOException {
        int nRead = 0;
        
        try {
            final int bytesWanted = dst.remaining();
            
            if (!m_isBlocking) {
    		    m_netResult.blockingOps = 0;
                
                while (nRead <= 0) {
                    if (DEBUG) debug("Unbuffered read");
                	int tmp;
                    tmp = m_link.read(dst, m_netResult); 
                    if (tmp == -1) {
                    	// End of input!  Maybe we read some bytes, though -- will report them if so..
                    	if (nRead == 0) {                    		
	                        if (DEBUG) debug("End of input");
	                        nRead = -1;
                    	}
	                    break;
                    } else if (tmp > 0) {
	                    nRead += tmp;
                        break; // Return early -- got data!
                    } else if (tmp == 0) {
                    	// We are going to get results on the network link's selector
                    	// as well, so don't block on our selector if we read any data
                    	if (nRead > 0) break;
                    	
                        // We read nothing, wait for data to arrive
                        if (DEBUG) debug("Waiting for data");
                        try {
                            // Waits for the link to become readable, then the loop reads again.
                            m_netResult.select(m_selector, false);
                        } catch (ClosedSelectorException cse) {
                            // ClosedSelectorException is unchecked; wrapping it reports a stream
                            // closed during a wait as an ordinary IOException.
                            IOException ioexc = new IOException(cse.getMessage());
                            ioexc.initCause(cse);
                            throw ioexc;
                        }
                        
                        if (DEBUG) debug("select interest:" 
                            + m_selector.selectedKeys().iterator().next());
                    }
                }
            } else {
                nRead = m_link.read(dst, m_netResult);
            }
            
            // A shorter request says nothing about how much data was pending, so only reads that
            // asked for a whole buffer or more feed the size statistics.
            if (m_resizeBuf && bytesWanted >= m_bufMan.getBufferSize()) {
            	// Only update the size if we filled the buffer, otherwise we
            	// don't know the actual size of the incoming buffer data. 
                m_bufMan.updateDataSize(nRead);
            }
            

            if (DEBUG_PERFORMANCE) {
                debug(new StringBuffer("received ").append(nRead).toString());
            }
            
            return nRead;
        } catch (IOException ioe) {
            // Bytes already read take priority over the error.
            if (nRead > 0) return nRead; // Return our results for this round 
            else throw ioe;
        } catch (EEvsIOException evsioe) {
            if (nRead > 0) return nRead; // If we read anything, use that as priority
            // An underlying IOException is rethrown as is; anything else is wrapped, so callers
            // only see IOException.
            Exception ioex = evsioe.getExtendedException();
            if (ioex != null && ioex instanceof IOException) {
                throw (IOException)ioex;
            } else {
                IOException e = new IOException(evsioe.getMessage());
                e.initCause(evsioe);
                throw e;
            }
        }
    }
    
    /**
     * Fills the buffer with data from the network, blocking until 
     * <I>at least</i> n bytes are available, the buffer is full or the input ends. 
     * @throws IOException, EEvsIOException (which get mangled to IOException)
     */
    private final void fill(int n) throws IOException {
        // On return the buffer is in read mode: position at the first unread byte, limit after the
        // last valid one.
        if (DEBUG) debug("Filling while " + m_currentBuffer.remaining() + " is remaining in the buffer");
        
        if (m_currentBuffer.remaining() < n) {
            if (m_currentBuffer.remaining() == 0) {
                
                // The buffer is only reallocated or cleared when empty, so unread bytes are never
                // dropped.
                if (m_resizeBuf) {
                    //no remaining - check to see if new buffer size
                    // Extra check that we are actually changing the buffer size
                    if (m_bufMan.getBufferSize() != m_currentBuffer.capacity()) {
                        m_currentBuffer = ByteBuffer.allocateDirect(m_bufMan.getBufferSize());
                    }
                } 

                // Buffer starts out "fully-flipped"
                m_currentBuffer.clear();
                if (DEBUG) debug("new buffer");
                if (DEBUG) debug("Set buffer limit");
                m_currentBuffer.limit(0);
            }

            // Want n, but know that the buffer is only .remaining() in size
            // Pre-calculate the read size we will read to... doing it this
            // way because the reads get broken up
            int maxRead = m_currentBuffer.position() + n;
            
            if (maxRead > m_currentBuffer.capacity()) {
                maxRead = m_currentBuffer.capacity();
            }
            
            // Fill without writing past maxRead
            m_currentBuffer.mark(); // Save the start of the unread data
            
            if (DEBUG) debug("Set buffer for append");
            // Append after the existing unread bytes, up to full capacity.
            m_currentBuffer.position(m_currentBuffer.limit());
            m_currentBuffer.limit(m_currentBuffer.capacity());
            
            try {
                // Each readFromLink may return fewer bytes than asked, so loop until maxRead or
                // end of input.
                while (m_currentBuffer.position() < maxRead) {
	                // Returns -1 at the end of input
	                if ( readFromLink(m_currentBuffer) == -1 ) break;
	                
	                if (DEBUG_PERFORMANCE) {
	                    debug("Total remaining: " + m_currentBuffer.remaining());
	                }
	            }
            } finally {
                // Now flip, re-position the limit to be at the edge of the buffer once more
                m_currentBuffer.limit(m_currentBuffer.position());
                // Doing this in finally keeps bytes appended before an exception readable.
                m_currentBuffer.reset(); // re-position the position at the beginning
            }
        }
    }
    
    public final int available() throws IOException {
        // An unbuffered stream holds no bytes of its own, so it always reports 0.
        if (!m_buffered) {
            return 0;
        }
        else { 
            return m_currentBuffer.remaining();
        }
    }
    
    public final boolean markSupported() {
        // mark, reset and skip are unsupported: mark and skip throw unchecked exceptions, reset an
        // IOException.
        return false;
    }
    
    public final void reset() throws IOException {
        throw new IOException("reset not supported");
    }
    
    public final void mark(int readLimit) {
        throw new UnsupportedOperationException("mark not supported.");
    }
    
    public final long skip(long n) throws IOException {
        throw new UnsupportedOperationException("skip not supported.");
    }

    private final void debug(String message) {
        System.out.println(this + ": " + message);
    }
}
