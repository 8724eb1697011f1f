package com.bradetec.blackbird.evs.nio.nwlink.strm;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.util.BufferSizeManager;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

/**
 * Default implementation of the EVS OutputStream.
 */
public class EvsOutputStream
extends OutputStream
implements IEvsAsyncWriteListener
{
    private static final boolean DEBUG                    = false;
    private static final boolean DEBUG_PERFORMANCE        = false;
    private static final boolean DEBUG_BYTES              = false;
    private static final boolean DEBUG_UNEXPECTED         = false;

    private final IEvsNetworkLink      m_link;
    private final SelectableNetworkLinkResult m_netResult;
    private final boolean              m_isBlocking;
    private final java.nio.channels.Selector    m_selector;

    private final BufferSizeManager    m_bufMan;
    private final int                  m_maxBufferSize;

    /**
     * The output buffer must not be touched until all pending async
     * writes on it have completed.
     */
    private final boolean
    m_buffered;            // if this stream will be buffered or will it map down
                           // to un-/bufferd I/O calls

    private ByteBuffer      m_outputBuffer   = null;

    private int m_outDataPos             = 0;
    // number of writes which have been scheduled to the network link
    private int m_writesOutstanding      = 0;
    private final BufferHeap m_bufferHeap;

    private final boolean USE_SIMPLE_BUFFER;

    /**
     * Create the EVS output stream on top of the given
     * <tt>IEvsNetworkLink</tt>. The created stream will be buffered,
     * using the parameter <tt>maxBufferSize</tt> as the output
     * buffersize. Setting <tt>maxBufferSize</tt> to a value smaller than
     * or equal to zero, will result in an unbufferd output stream.
     * If the given <tt>IEvsNetworkLink</tt> is not a blocking one
     * a Selector is opened for internal use.
     *
     * @param link
     *        the IEvsNetworkLink this Stream operates on
     * @param maxBufferSize
     *        out buffer size or 0 if unbuffered stream;
     *        a maxBufferSize < 0 will be handled like maxBufferSize == 0
     *        (i.e. unbuffered stream)
     *
     * @exception SocketException
     *            if the creation of the internal Selector fails
     * @exception IOException
     *            if the creation of the internal Selector fails
     */
    public
    EvsOutputStream
    ( IEvsNetworkLink      link,
      int                  maxBufferSize,
      int                  minSize,
      int                  maxSize )
      throws SocketException,
             IOException
    {
        this( null, null, link, maxBufferSize, minSize, maxSize );
    }

    // this implements 1. the saving of overhead by reusing the network result and
    // selector of an already created stream and 2. hiding the details of the change
    // from on top of bufferless to buffered streams.
    private
    EvsOutputStream
    ( EvsOutputStream      stream,
      Selector             selector,
      IEvsNetworkLink      link,
      int                  maxBufferSize,
      int                  minSize,
      int                  maxSize )
      throws SocketException, IOException
    {
        m_link = link;
        // A stream made by createBufferedStream shares the link result of its source, so both
        // drive the same link state.
        if ( stream != null ) {
            m_netResult = stream.m_netResult;
        }
        else {
            m_netResult = new SelectableNetworkLinkResult();
        }
        m_isBlocking = m_link.isBlocking();
        // A passed selector is shared, so closing either stream closes it for both.
        if ( selector == null ) {
            if ( ! m_isBlocking ) {
                m_selector = Selector.open();
            }
            else {
                m_selector = null;
            }
        }
        else {
            m_selector = selector;
        }

        m_buffered = ( maxBufferSize > 0 );
        if ( m_buffered ) {
            // The simple buffer is chosen through the USE_SIMPLE_OUTPUT_BUFFER system property.
            // Any value other than "true" (case ignored) selects the heap.
            USE_SIMPLE_BUFFER = Boolean.valueOf(System.getProperty("USE_SIMPLE_OUTPUT_BUFFER","false"));
            m_maxBufferSize = maxBufferSize;
            if(USE_SIMPLE_BUFFER) {
                m_bufMan          = new BufferSizeManager( 4096, 0.00001f, m_maxBufferSize, minSize, maxSize, 1 );
                m_outputBuffer    = ByteBuffer.allocateDirect(m_maxBufferSize);
                // The header reserve is kept free in front of the data and the trailer reserve
                // behind it. m_outDataPos marks where data starts.
                m_outputBuffer.position( m_link.getRequestedHeaderReserve() );
                m_outDataPos = m_outputBuffer.position();
                m_outputBuffer.limit ( m_outputBuffer.capacity() - m_link.getRequestedTrailerReserve() );
                m_bufferHeap = null;
            } else {
                m_bufferHeap = new BufferHeap( m_maxBufferSize, minSize, maxSize, m_link.getNetworkLinkConfig().getSocketMaxSendBufferSize() );
                m_bufMan = null;
            }

        }
        else {
            // Unbuffered streams always take the simple path. There m_buffered being false leads
            // to direct writes, and m_outputBuffer stays null.
            USE_SIMPLE_BUFFER = true;
            m_bufMan = null;
            // no output buffer implies an unbuffered stream;
            // a buffer size is not used then
            m_maxBufferSize = 0;
            m_bufferHeap = null;
        }
    }

    /**
     * This method either returns this stream, if it is already a buffered
     * one or it creates a buffered stream, which will share selector,
     * network result and link of this one.
     */
    public final
    EvsOutputStream
    createBufferedStream( int maxBufferSize, int minSize, int maxSize )
      throws IOException
    {
        if ( m_buffered ) {
            return this;
        }
        // The unbuffered stream stays usable. The new one shares selector, link result and link
        // with it.
        return new EvsOutputStream( this, m_selector, m_link,
                                    maxBufferSize, minSize, maxSize);
    }

    /**
     * <p>
     * Closes the internal selector of a non-blocking stream.
     * </p>
     */
    public final
    void
    close()
    throws IOException
    {
        // Blocking streams have no selector.
        if ( ! m_isBlocking ) {
            m_selector.close();
        }
    }

    /**
     * React onto IO completion of some of the previously scheduled write
     * requests. Each completed write with a non-null buffer reduces the
     * number of outstanding writes.
     */
    public final
    void
    onAsyncWriteComplete( ByteBuffer buffer )
    {
        // Only completions carrying a buffer count. A null buffer leaves the counter unchanged.
        if( buffer!=null) {
            m_writesOutstanding--;
        }
    }

    /**
     * <tt>flush</tt> ensures that any requests which have been so far accepted for write
     * will be written to the underlying IO. <tt>flush</tt> completes as soon as all internal
     * buffers have been emptied out to the network link respecting its capabilities (thus the
     * method is allowed to block, if the network link that is used by this stream itself blocks
     * on its writes).
     */
    public final
    void
    flush()
    throws IOException
    {
        if(USE_SIMPLE_BUFFER) {
            // the buffered method te IO methods does not support concurrent use of the same stream by
            // multiple threads. The client is responible to ensure such and request flush so that it can
            // be enforced from outside.
            if ( ! m_buffered ) {
                return;
            }
            // A position at m_outDataPos means only the header reserve is in the buffer.
            if ( m_outputBuffer.position() <= m_outDataPos )  {
                // nothing in out buffer to flush
                return;
            }
            try {
                // After flip the limit marks the end of data. Moving the position to m_outDataPos
                // sends only the data and leaves the header reserve in front of it.
                m_outputBuffer.flip();
                m_outputBuffer.position( m_outDataPos );
                m_writesOutstanding++;
                m_link.addWrite( m_outputBuffer, this );
                // Blocks until all outstanding writes have completed, which is what allows
                // resetting the buffer in the finally block.
                linkFlush();
            }
            catch ( EEvsIOException ex1 ) {
                // An IOException wrapped by the link is rethrown as is. Anything else is wrapped
                // with the link exception as cause.
                Exception wrapEx = ex1.getExtendedException();
                if (wrapEx != null && wrapEx instanceof IOException) {
                    throw (IOException) wrapEx;
                }
                IOException ex = new IOException ( ex1.getMessage() );
                ex.initCause(ex1);
                throw ex;
            }
            finally {
                // Runs even on failure, so the buffered bytes are dropped when the write fails.
                m_outputBuffer.clear();
                m_outputBuffer.position( m_link.getRequestedHeaderReserve() );
                m_outDataPos = m_outputBuffer.position();
                m_outputBuffer.limit ( m_outputBuffer.capacity() - m_link.getRequestedTrailerReserve() );
            }
        } else {
            m_bufferHeap.flush();
        }
    }


    public final
    void
    write( int b )
    throws IOException
    {
        if(USE_SIMPLE_BUFFER) {
            // the buffered method te IO methods does not support concurrent use of the same stream by
            // multiple threads. The client is responible to ensure such and request flush so that it can
            // be enforced from outside.
            if ( ! m_buffered ) {
                // On an unbuffered stream a single byte goes to the link as a one-byte array.
                byte[] barray = new byte[1];
                barray[0] = (byte) b;
                write( barray );
                return;
            }
            // A full buffer is flushed before the byte is stored.
            if ( ! m_outputBuffer.hasRemaining() ) {
                flush();
            }
            m_outputBuffer.put ( (byte) b );
        } else {
            m_bufferHeap.write( b );
        }
    }

    public final
    void
    write( byte[] b )
    throws IOException
    {
        write( b, 0, b.length );
    }

    public final
    void
    write( byte[] b, int off, int len )
    throws IOException
    {
        if(USE_SIMPLE_BUFFER) {
            // the buffered method te IO methods does not support concurrent use of the same stream by
            // multiple threads. The client is responible to ensure such and request flush so that it can
            // be enforced from outside.
            boolean writeDirect = false;

            // Data shorter than the buffer capacity is copied, with a flush each time the buffer
            // fills. Longer data, or any data on an unbuffered stream, goes to the link without
            // copying.
            if ( m_buffered && ( len < m_outputBuffer.capacity() ) ) {
                int ndata;
                while ( len > 0 ) {
                    if ( ! m_outputBuffer.hasRemaining() ) {
                        flush();
                    }
                    if ( m_outputBuffer.remaining() < len ) {
                        ndata = m_outputBuffer.remaining();
                    }
                    else {
                        ndata = len;
                    }
                    m_outputBuffer.put( b, off, ndata );
                    off += ndata;
                    len = len - ndata;
                }
            }
            else {
                try {
                    // Pending buffered bytes are queued first, so they reach the link ahead of the
                    // new data.
                    writeDirect =  m_buffered && ( m_outputBuffer.position() > m_outDataPos );
                    if ( writeDirect ) {
                        // writes directly from our internal buffer disregarding all respective
                        // fill levels. The latter have to be updated anyway to prepare for the next
                        // write. Since our buffer can't be re-filled before all those async writes
                        // have been completed, we dont need double buffering here.
                        m_outputBuffer.flip();
                        m_outputBuffer.position( m_outDataPos );
                        m_writesOutstanding++;
                        m_link.addWrite( m_outputBuffer, this );
                    }
                    // The caller's array is wrapped, not copied. linkFlush waits for all
                    // outstanding writes, so the array is fully sent before this returns.
                    m_link.addWrite( ByteBuffer.wrap(b, off, len), this );
                    m_writesOutstanding++;
                    linkFlush();
                }
                catch ( EEvsIOException ex1 ) {
                    Exception wrapEx = ex1.getExtendedException();
                    if (wrapEx != null && wrapEx instanceof IOException) {
                        throw (IOException) wrapEx;
                    }
                    IOException ex = new IOException ( ex1.getMessage() );
                    ex.initCause(ex1);
                    throw ex;
                }
                finally {
                    // The buffer is reset only if its contents were handed to the link.
                    if ( writeDirect ) {
                        // reset the internal buffer for the next write
                        m_outputBuffer.clear();
                        m_outputBuffer.position( m_link.getRequestedHeaderReserve() );
                        m_outDataPos = m_outputBuffer.position();
                        m_outputBuffer.limit ( m_outputBuffer.capacity() - m_link.getRequestedTrailerReserve() );
                    }
                }
            }
        } else {
            m_bufferHeap.write( b, off, len );
        }
    }

    /**
     * Helper method, which drives the network link until all buffers, that have been
     * accepted for write so far, have been written out.
     */
    private final
    void
    linkFlush()
    throws EEvsIOException, IOException
    {
        // as required by the contract in the asynchronous socket writer
        // we have to subsequently re-invoke the method with an incomplete
        // status. The state informations which are required to resume the
        // buffer's status are encoded through the netResult
        m_netResult.blockingOps = 0;
        m_link.write( m_netResult );

        // keep looping until all writes have completely written out
        while ( m_writesOutstanding > 0)
        {
            // if the link is not blocking and did not make any progress, then wait for
            // a blocking op to finish
            if ( ! m_isBlocking && ( m_netResult.blockingOps != 0 ) ) {
                try {
                    m_netResult.select( m_selector, false );
                }
                catch ( ClosedSelectorException ex) {
                    // A closed selector is reported to callers as an IOException with the original
                    // exception as cause.
                    IOException ioex = new IOException( ex.getMessage() );
                    ioex.initCause( ex );
                    throw ioex;
                }
            }
            m_link.write( m_netResult );
        }
    }


    final
    class
    HeapBuffer
    implements IEvsAsyncWriteListener
    {
        /**
         * Segments form a doubly linked list ordered by heapPos. free marks a segment available
         * for filling, and heapPos and size give its range in the heap buffer.
         */
        HeapBuffer          next;
        HeapBuffer          prev;
        boolean             free         = true;
        int                 heapPos;
        int                 size;
        int                 headerReserve;
        int                 trailerReserve;
        int                 limit;
        ByteBuffer          heapView;

        private final Heap        m_heap;
        final boolean             m_external = false;

        public
        HeapBuffer
        ( Heap                   heap,
          int                    heapPos,
          int                    size )
        {
            m_heap = heap;
            this.heapPos = heapPos;
            this.size = size;
        }

        public
        final
        void
        onAsyncWriteComplete
        ( ByteBuffer             buffer )
        {
            // The segment is its own completion listener, so the heap gets it back as soon as the
            // link has written it.
            m_heap.returnBuffer( this );
        }

        public
        String
        toString()
        {
            return "HeapBuffer{free= "+free+",size="+size+",hdr="+headerReserve+",trlr="+trailerReserve+",start="+heapPos+",end="+(heapPos+size)+"}";
        }
    }

    // this implementation is not thread safe, does not use minSize
    // and maxSize and is strictly size based
    final
    class
    Heap
    {
        private
        ByteBuffer               m_buf;
        private final
        int                      m_maxHeapSize;
        private final
        int                      m_maxBufferSize;
        private
        int                      m_takenBuffers       = 0;
        private final
        BufferSizeManager        m_bufMan;

        /**
         * m_head is the segment at heap position 0. m_current is the segment being filled.
         */
        HeapBuffer               m_head;
        HeapBuffer               m_current;

        int                      m_headerReserve      = 0;
        int                      m_trailerReserve     = 0;
        boolean                  m_checkResize        = false;
        boolean                  m_resizing           = false;
        boolean                  m_prepared           = false;

        Heap
        ( int                    maxHeapSize,
          int                    minSize,
          int                    maxSize,
          int                    maxBufferLimit )
        {
            m_maxHeapSize    = maxHeapSize;
            // Segments never exceed the smaller of the send limit and the heap size.
            m_maxBufferSize  = Math.min(maxBufferLimit, maxHeapSize);
            m_bufMan         = new BufferSizeManager( 8096, 0.001f, maxHeapSize, maxHeapSize, maxHeapSize, 2 );
            allocateNewBuffer();
        }

        private
        final
        void
        allocateNewBuffer()
        {
            // Drops the old buffer and the whole segment list. A single free segment then covers
            // the new buffer.
            m_buf     = null;
            m_current = null;
            m_head    = null;
            m_buf     = ByteBuffer.allocateDirect( m_bufMan.getBufferSize() );
            m_head = m_current =  new HeapBuffer ( this, 0, m_buf.capacity() );
        }

        final
        void
        setHeaderReserve
        ( int                    headerReserve)
        {
            if(headerReserve>m_headerReserve) { //curent buffer hsa to be checked, otherwise we may end up writing the headerReserve before we start writting
                // Only a growing reserve is checked. Header plus trailer must stay below
                // m_maxBufferSize so a segment keeps at least one data byte. A shrinking reserve
                // is always accepted.
                if (headerReserve+m_trailerReserve>=m_maxBufferSize) {
                    throw new IllegalArgumentException( "Header Reserve too large for heap buffer");
                }
                m_headerReserve = headerReserve;
            } else {
                m_headerReserve = headerReserve;
            }
        }

        final
        void
        setTrailerReserve
        ( int                    trailerReserve)
        {
            if(trailerReserve>m_trailerReserve) { //curent buffer hsa to be checked, otherwise we may end up with a trailerReserve that does not fit
                if (trailerReserve+m_headerReserve>=m_maxBufferSize) {
                    throw new IllegalArgumentException( "Trailer reserve too large for heap buffer");
                }
                m_trailerReserve = trailerReserve;

            } else {
                m_trailerReserve = trailerReserve;
            }
        }

        final
        int
        write
        ( byte[]                 b,
          int                    offset,
          int                    size )
        {
            // Copies at most the space left in the current segment and returns the count actually
            // copied. The caller loops for the rest.
            int spaceAvailable = spaceAvailable();
            if ( spaceAvailable < size ) {
                m_buf.put( b, offset, spaceAvailable );
                return spaceAvailable;
            }
            m_buf.put( b, offset, size );
            return size;
        }

        final
        int
        write
        ( byte                   b )
        {
            // Returns 0 when there is no space so the caller can drain and retry.
            if ( spaceAvailable() == 0 ) {
                return 0;
            }
            m_buf.put( b );
            return 1;
        }

        private final
        int
        spaceAvailable()
        {
            if ( ! m_prepared ) {
                // A segment that cannot hold both reserves plus at least one byte is skipped by
                // wrapping to the head. If the head itself is that small, the reserves can never
                // fit and an exception is thrown.
                if ( ( m_buf.capacity() - m_current.heapPos) <= ( m_headerReserve + m_trailerReserve)) {
                    if ( m_current == m_head ) {
                        throw new IllegalArgumentException( "Requested reserve size too large!" );
                    }
                    m_current = m_head;
                }

                // Resize statistics are taken only when the head is about to be prepared, and only
                // once per prepared segment.
                if ( m_checkResize && ( m_current == m_head ) ) {
                    // if the head is free the data size is the buffer without
                    // the head's free part, else the whole buffer is counted
                    if ( m_head.free) {
                        m_bufMan.updateDataSize( m_buf.capacity() - m_head.size );
                    }
                    else {
                        m_bufMan.updateDataSize( m_buf.capacity() );
                    }
                    if ( m_bufMan.getBufferSize() != m_buf.capacity() ) {
                        m_resizing = true;
                    }
                    m_checkResize = false;
                }
                // Allocating a new heap replaces the whole buffer and segment list, so it waits
                // until every taken segment has been returned. Returning 0 makes the caller drive
                // the link until completions arrive.
                if ( m_resizing ) {
                    if ( m_takenBuffers > 0 ) {
                        // try to drain more by returning
                        return 0;
                    }
                    allocateNewBuffer();
                    m_resizing = false;
                }

            // current has no data in it, so we concentrate on the layout
                if ( ! m_current.free) {
                    return 0;
                }
                // A free segment too small for both reserves offers no space.
                if ( m_current.size <= m_headerReserve + m_trailerReserve ) {
                    return 0;
                }
                m_current.headerReserve = m_headerReserve;
                m_current.trailerReserve = m_trailerReserve;
                // A segment is capped at m_maxBufferSize, so no single write exceeds that limit.
                // For example, heapPos 0, size 65536, m_maxBufferSize 8191 and trailer reserve 4
                // give a limit of 8187.
                m_buf.limit( m_current.heapPos + Math.min (m_current.size, m_maxBufferSize) - m_trailerReserve );
                m_buf.position( m_current.heapPos + m_headerReserve );
                m_current.limit = Math.min( m_current.heapPos + m_maxBufferSize, m_buf.capacity() ) - m_trailerReserve;
                // Once prepared, later calls skip the layout work until takeBuffer clears the
                // flag.
                m_prepared = true;

                // do some statistics keeping
                m_checkResize = true;
            }
            // adjust the limit in case the trailerReserve has changed
            m_buf.limit( m_current.heapPos + Math.min (m_current.size, m_maxBufferSize) - m_trailerReserve );

            return m_buf.remaining();
        }

        final
        HeapBuffer
        takeBuffer()
        {
            if ( ! hasData() ) {
                return null;
            }
            // take the buffer until (inclusive) the trailer reserve
            // adjust the heapView to not include that part either
            int trailer = m_buf.position() + m_current.trailerReserve;
            m_buf.position( m_current.heapPos );
            m_buf.limit( trailer );

            // The view keeps header and trailer space outside its position and limit. In the
            // example its capacity is 112, its position 8 and its limit 108.
            m_current.heapView = m_buf.slice();
            m_current.heapView.position( m_current.headerReserve);
            m_current.heapView.limit( m_current.heapView.capacity() - m_current.trailerReserve);

            // adjust the buffers & heap management
            int dataSize = m_current.heapView.capacity();
            // Whatever the segment did not use is split off. With a segment size of 4096 and the
            // 112 bytes above, freeSize is 3984 and the taken segment shrinks to 112.
            int freeSize = m_current.size - dataSize;
            m_current.size = dataSize;

            HeapBuffer hp = m_current;
            hp.free = false;
            m_takenBuffers++;
            m_prepared = false;

            if ( freeSize > 0 ) {
                // there is still space on the heap which makes it reasonable to create a new
                // free buffer entry or to drain the space to the next free buffer
                if ( ( hp.next != null ) && hp.next.free ) {
                    hp.next.heapPos = hp.next.heapPos - freeSize;
                    hp.next.size += freeSize;
                }
                else {
                    HeapBuffer newHP = new HeapBuffer ( this, trailer, freeSize );
                    newHP.next = hp.next;
                    newHP.prev = hp;
                    hp.next = newHP;
                    if ( newHP.next != null ) {
                        newHP.next.prev = newHP;
                    }
                }
            }
            // Filling continues in the following segment and wraps to the head at the end of the
            // list.
            if ( hp.next == null ) {
                m_current = m_head;
            }
            else {
                m_current = hp.next;
            }
            return hp;
        }

        final
        void
        returnBuffer
        ( HeapBuffer             buffer)
        {
            // Called when the link finishes writing the segment. The count of taken segments must
            // reach zero before the heap may be reallocated. A returned segment is merged only
            // into a free predecessor, which absorbs its size and drops it from the list. A free
            // successor stays a separate entry. Without a free predecessor the segment is only
            // marked free and its view released.
            m_takenBuffers--;
            // join with previous if prev is free too:
            if ( ( buffer.prev != null ) && buffer.prev.free) {
                buffer.prev.next = buffer.next;
                if ( buffer.next != null ) {
                    buffer.next.prev = buffer.prev;
                }
                buffer.prev.size += buffer.size;
                buffer.next = buffer.prev = null;
            }
            else {
                buffer.heapView = null;
                buffer.free = true;
            }
        }

        final
        boolean
        hasSpace()
        {
            return spaceAvailable() > 0;
        }

        final
        boolean
        hasData()
        {
            // Data exists only once a segment is prepared and something was written past its
            // header reserve.
            return ( m_prepared && ( m_buf.position()  > ( m_current.heapPos + m_current.headerReserve ) ) );
        }

        public
        String
        toString()
        {
            String out = "Heap: "+m_buf+"; Buffers: ";

            HeapBuffer hb = m_head;
            while ( hb != null ) {
                if ( hb == m_current ) {
                    out += "->"+hb+"<-";
                }
                else {
                    out += hb;
                }
                hb = hb.next;
            }
            return out;
        }
    }

    final
    class
    BufferHeap {
        final Heap            m_heap;

        public
        BufferHeap
        ( int           maxHeapSize,
          int           minSize,
          int           maxSize,
          int           socketMaxWriteBufferSize)
        {
            // buffers are kept 1 byte below the socket's max send buffer size
            m_heap             = new Heap( maxHeapSize, minSize, maxSize, socketMaxWriteBufferSize-1 );

            m_heap.setHeaderReserve( m_link.getRequestedHeaderReserve() );
            m_heap.setTrailerReserve( m_link.getRequestedTrailerReserve() );
        }

        final
        void
        write
        ( byte[] b,
          int    offset,
          int    size )
          throws IOException
        {
            while ( size > 0 ) {
                ensureFreeSpace();
                // write more data and if everything has been written
                // return normally.
                int written = m_heap.write( b, offset, size );
                // After a partial write the loop drains and continues with the remaining bytes.
                if ( size == written ) {
                    return;
                }
                size   -= written;
                offset += written;
            }
        }

        final
        void
        write
        ( int    b )
        throws IOException
        {
            // Retries until the heap accepts the byte, draining to the link in between.
            while ( m_heap.write( (byte)b ) == 0 ) {
                ensureFreeSpace();
            }
        }

        final
        void
        moveDataToLink()
        throws IOException
        {
            try {
                // takeBuffer returns null when nothing was written, so an empty flush schedules
                // nothing.
                HeapBuffer hb = m_heap.takeBuffer();
                if ( hb == null ) {
                    return;
                }
                m_link.addWrite( hb.heapView, hb );
            }
            catch ( EEvsIOException ex1 ) {
                Exception wrapEx = ex1.getExtendedException();
                if (wrapEx != null && wrapEx instanceof IOException) {
                    throw (IOException) wrapEx;
                }
                IOException ex = new IOException ( ex1.getMessage() );
                ex.initCause(ex1);
                throw ex;
            }
            // A non-blocking pass that only starts the write; completion is not awaited here.
            driveLink( false, false );
        }

        final
        void
        ensureFreeSpace()
        throws IOException
        {
            if ( m_heap.hasSpace() ) {
                return;
            }
            // With the heap full, the current data is handed to the link first. Then the loop
            // blocks until a completion frees space or a pending resize can proceed.
            moveDataToLink();
            while ( ! m_heap.hasSpace()) {
                driveLink( true, true );
            }
        }

        final
        void
        flush()
        throws IOException
        {
            // flush returns only after the link reports all writes finished.
            moveDataToLink();
            while ( ! driveLink( true, false ) ) {
                // keep driving the link until all writes have finished
            }
        }

        private
        final
        boolean
        driveLink
        ( boolean      block,
          boolean      freeBuf )
          throws IOException
        {
            // Selects only when a non-blocking link reported blocking operations. In non-blocking
            // mode an unchanged count means no progress, and false is returned without writing.
            if ( ( ! m_isBlocking )&& ( m_netResult.blockingOps != 0 ) ) {
                int blockingOps = m_netResult.blockingOps;
                try {
                    m_netResult.select( m_selector, ! block );
                    // in case of non-blocked behaviour. there was no progress during select
                    if ( ( ! block ) && ( blockingOps == m_netResult.blockingOps ) ) {
                        return false;
                    }
                }
                catch ( ClosedSelectorException ex) {
                    IOException ioex = new IOException( ex.getMessage() );
                    ioex.initCause( ex );
                    throw ioex;
                }
            }
            try {
                // freeBuf reaches the link through the shared result and is true only when called
                // from ensureFreeSpace.
                m_netResult.freeBuf = freeBuf;
                boolean ioFinished = m_link.write( m_netResult );
                // The link may change its requested reserves while writing. The heap picks them up
                // for the next segment it prepares.
                m_heap.setHeaderReserve( m_link.getRequestedHeaderReserve() );
                m_heap.setTrailerReserve( m_link.getRequestedTrailerReserve() );
                return ioFinished;
            }
            catch ( EEvsIOException ex1 ) {
                Exception wrapEx = ex1.getExtendedException();
                if (wrapEx != null && wrapEx instanceof IOException) {
                    throw (IOException) wrapEx;
                }
                IOException ex = new IOException ( ex1.getMessage() );
                ex.initCause(ex1);
                throw ex;
            }
        }
    }



    private final void debug( String msg) {
        System.out.println("EvsOutputStream"+hashCode()+": "+msg);
    }
}
