package progress.message.strm;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import progress.message.net.ISocket;
import progress.message.util.ArrayUtil;

/**
 * Makes the streams that the client's sender and listener (and the broker's, at the other end)
 * use on a socket, and switches them to the stream form that the VERSION exchange agrees on.
 * <p>
 * Both ends start plain: bytes go through as written. The VERSION mgram of each side carries a
 * stream version and stream flags; once they are exchanged, each side calls setupSegmentedStream
 * on both of its streams with the same values. Version 0 keeps the stream plain. Version 1 cuts
 * the stream into segments, one for each flush of the sender and at most the sender's maximum
 * buffer size long:
 * <pre>
 *   segment := byte kind, int length, byte[length]      (numbers big-endian)
 *   kind 0  := the bytes as written
 *   kind 1  := int rawLength, then the bytes deflated (java.util.zip)
 * </pre>
 * The flag FLAG_COMPRESS lets the sender deflate a segment, which it does only where that makes
 * it shorter. The listener reads either kind.
 * <p>
 * Only a JMS connection's streams can be switched; the others are the socket's own streams.
 */
public final class StreamFactory
{
    /** The stream version that cuts the stream into segments. */
    public static final byte SEGMENTED_VERSION = 1;
    /** Stream flag: the sender may deflate segments. */
    public static final byte FLAG_COMPRESS = 1;

    static final int KIND_STORED = 0;
    static final int KIND_DEFLATED = 1;
    static final int HEADER_LEN = 5;
    /** Segments shorter than this are not worth deflating. */
    static final int MIN_DEFLATE_LEN = 128;
    /** The segment size when the connection gives no maximum buffer size. */
    static final int DEFAULT_SEGMENT_SIZE = 65536;

    private StreamFactory() {}

    /**
     * The stream the listener reads the socket through.
     */
    public static InputStream getListenerInputStream(ISocket socket, int maxSize, int minSize, int initialSize,
                                                     boolean isJMS) throws IOException
    {
        InputStream in = socket.getInputStream(initialSize, minSize, maxSize);
        return isJMS ? new SegmentedInputStream(in) : in;
    }

    /**
     * The stream the sender writes the socket through.
     */
    public static OutputStream getSenderOutputStream(ISocket socket, int maxSize, int minSize, int initialSize,
                                                     boolean isJMS) throws IOException
    {
        OutputStream out = socket.getOutputStream(initialSize, minSize, maxSize);
        return isJMS ? new SegmentedOutputStream(out, initialSize, maxSize) : out;
    }

    /**
     * Switches a listener stream from getListenerInputStream to the agreed stream version and
     * flags, from the next byte on.
     */
    public static void setupSegmentedStream(InputStream in, byte streamVersion, byte streamFlags, ISocket socket,
                                            int maxSize, int minSize, int initialSize) throws IOException
    {
        if (in instanceof SegmentedInputStream)
            ((SegmentedInputStream) in).setup(streamVersion, streamFlags);
        else if (streamVersion != 0)
            throw new IOException("stream version " + streamVersion + " on a stream that has no segments");
    }

    /**
     * Switches a sender stream from getSenderOutputStream to the agreed stream version and
     * flags, after writing out what it holds in the form it had.
     */
    public static void setupSegmentedStream(OutputStream out, byte streamVersion, byte streamFlags, ISocket socket,
                                            int maxSize, int minSize, int initialSize) throws IOException
    {
        if (out instanceof SegmentedOutputStream)
            ((SegmentedOutputStream) out).setup(streamVersion, streamFlags);
        else if (streamVersion != 0)
            throw new IOException("stream version " + streamVersion + " on a stream that has no segments");
    }

    private static void checkVersion(byte streamVersion) throws IOException
    {
        if (streamVersion != 0 && streamVersion != SEGMENTED_VERSION)
            throw new IOException("unknown stream version " + streamVersion);
    }

    /**
     * The sender's side: plain until setup, then segments.
     */
    static final class SegmentedOutputStream extends OutputStream
    {
        private final OutputStream m_out;
        private final int m_maxSegment;
        private boolean m_segmented;
        private boolean m_compress;
        private byte[] m_buf;           // header room, then the bytes of the open segment
        private int m_count;            // bytes of the open segment
        private byte[] m_zbuf;
        private Deflater m_deflater;

        SegmentedOutputStream(OutputStream out, int initialSize, int maxSize)
        {
            m_out = out;
            m_maxSegment = maxSize > 0 ? maxSize : DEFAULT_SEGMENT_SIZE;
            m_buf = new byte[HEADER_LEN + Math.min(Math.max(initialSize, 256), m_maxSegment)];
        }

        synchronized void setup(byte streamVersion, byte streamFlags) throws IOException
        {
            checkVersion(streamVersion);
            writeSegment();
            m_out.flush();
            m_segmented = streamVersion == SEGMENTED_VERSION;
            m_compress = m_segmented && (streamFlags & FLAG_COMPRESS) != 0;
        }

        public synchronized void write(int b) throws IOException
        {
            if (!m_segmented) {
                m_out.write(b);
                return;
            }
            if (m_count == m_maxSegment)
                writeSegment();
            ensureRoom(1);
            m_buf[HEADER_LEN + m_count++] = (byte) b;
        }

        public synchronized void write(byte[] b, int off, int len) throws IOException
        {
            if (!m_segmented) {
                m_out.write(b, off, len);
                return;
            }
            while (len > 0) {
                if (m_count == m_maxSegment)
                    writeSegment();
                int n = Math.min(len, m_maxSegment - m_count);
                ensureRoom(n);
                System.arraycopy(b, off, m_buf, HEADER_LEN + m_count, n);
                m_count += n;
                off += n;
                len -= n;
            }
        }

        public synchronized void flush() throws IOException
        {
            writeSegment();
            m_out.flush();
        }

        public synchronized void close() throws IOException
        {
            try {
                flush();
            } finally {
                m_out.close();
                if (m_deflater != null)
                    m_deflater.end();
            }
        }

        private void ensureRoom(int n)
        {
            if (HEADER_LEN + m_count + n > m_buf.length) {
                int size = Math.max(HEADER_LEN + m_count + n, Math.min(2 * m_buf.length, HEADER_LEN + m_maxSegment));
                byte[] nb = new byte[size];
                System.arraycopy(m_buf, 0, nb, 0, HEADER_LEN + m_count);
                m_buf = nb;
            }
        }

        /** Writes the open segment, if it has any bytes. */
        private void writeSegment() throws IOException
        {
            if (m_count == 0)
                return;
            if (!(m_compress && m_count >= MIN_DEFLATE_LEN && writeDeflated())) {
                m_buf[0] = KIND_STORED;
                ArrayUtil.writeInt(m_buf, 1, m_count);
                m_out.write(m_buf, 0, HEADER_LEN + m_count);
            }
            m_count = 0;
        }

        /** Writes the open segment deflated, unless that would not make it shorter. */
        private boolean writeDeflated() throws IOException
        {
            if (m_deflater == null)
                m_deflater = new Deflater(Deflater.BEST_SPEED);
            int room = m_count - 4;     // deflated data plus the raw length must beat the raw bytes
            if (m_zbuf == null || m_zbuf.length < HEADER_LEN + 4 + room)
                m_zbuf = new byte[HEADER_LEN + 4 + room];
            m_deflater.reset();
            m_deflater.setInput(m_buf, HEADER_LEN, m_count);
            m_deflater.finish();
            int zlen = 0;
            while (!m_deflater.finished() && zlen < room)
                zlen += m_deflater.deflate(m_zbuf, HEADER_LEN + 4 + zlen, room - zlen);
            if (!m_deflater.finished())
                return false;
            m_zbuf[0] = KIND_DEFLATED;
            ArrayUtil.writeInt(m_zbuf, 1, 4 + zlen);
            ArrayUtil.writeInt(m_zbuf, HEADER_LEN, m_count);
            m_out.write(m_zbuf, 0, HEADER_LEN + 4 + zlen);
            return true;
        }
    }

    /**
     * The listener's side: plain until setup, then segments. A read that fails part way through a
     * segment (a read timeout, say) keeps what it has, and the next read goes on from there.
     */
    static final class SegmentedInputStream extends InputStream
    {
        private final InputStream m_in;
        private boolean m_segmented;
        private final byte[] m_header = new byte[HEADER_LEN];
        private int m_headerFill;
        private byte[] m_frame = new byte[0];  // the segment's bytes as they came
        private int m_frameLen = -1;           // -1 while the header is incomplete
        private int m_frameFill;
        private byte[] m_data = new byte[0];   // the segment's bytes as written
        private int m_pos;
        private int m_limit;
        private Inflater m_inflater;

        SegmentedInputStream(InputStream in)
        {
            m_in = in;
        }

        void setup(byte streamVersion, byte streamFlags) throws IOException
        {
            checkVersion(streamVersion);
            m_segmented = streamVersion == SEGMENTED_VERSION;
        }

        public int read() throws IOException
        {
            if (!m_segmented)
                return m_in.read();
            while (m_pos == m_limit)
                if (!nextSegment())
                    return -1;
            return m_data[m_pos++] & 0xFF;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            if (!m_segmented)
                return m_in.read(b, off, len);
            if (len == 0)
                return 0;
            while (m_pos == m_limit)
                if (!nextSegment())
                    return -1;
            int n = Math.min(len, m_limit - m_pos);
            System.arraycopy(m_data, m_pos, b, off, n);
            m_pos += n;
            return n;
        }

        public int available() throws IOException
        {
            return m_segmented ? m_limit - m_pos : m_in.available();
        }

        public void close() throws IOException
        {
            m_in.close();
            if (m_inflater != null)
                m_inflater.end();
        }

        /**
         * Reads the next segment; false at the end of the stream between segments.
         */
        private boolean nextSegment() throws IOException
        {
            while (m_headerFill < HEADER_LEN) {
                int n = m_in.read(m_header, m_headerFill, HEADER_LEN - m_headerFill);
                if (n < 0) {
                    if (m_headerFill == 0)
                        return false;
                    throw new EOFException("end of stream in a segment header");
                }
                m_headerFill += n;
            }
            if (m_frameLen < 0) {
                m_frameLen = ArrayUtil.readInt(m_header, 1);
                if (m_frameLen < 0 || (m_header[0] != KIND_STORED && m_header[0] != KIND_DEFLATED)
                    || (m_header[0] == KIND_DEFLATED && m_frameLen < 4))
                    throw new IOException("corrupt stream segment: kind " + m_header[0] + ", length " + m_frameLen);
                m_frameFill = 0;
            }
            while (m_frameFill < m_frameLen) {
                if (m_frameFill == m_frame.length)
                    m_frame = grow(m_frame, m_frameFill, m_frameLen);
                int n = m_in.read(m_frame, m_frameFill, Math.min(m_frameLen, m_frame.length) - m_frameFill);
                if (n < 0)
                    throw new EOFException("end of stream in a segment");
                m_frameFill += n;
            }
            if (m_header[0] == KIND_STORED) {
                byte[] t = m_data;
                m_data = m_frame;
                m_frame = t;
                m_limit = m_frameLen;
            } else {
                inflate();
            }
            m_pos = 0;
            m_headerFill = 0;
            m_frameLen = -1;
            return true;
        }

        private void inflate() throws IOException
        {
            int rawLen = ArrayUtil.readInt(m_frame, 0);
            if (rawLen < 0)
                throw new IOException("corrupt stream segment: length " + rawLen);
            if (m_inflater == null)
                m_inflater = new Inflater();
            m_inflater.reset();
            m_inflater.setInput(m_frame, 4, m_frameLen - 4);
            int n = 0;
            try {
                while (n < rawLen && !m_inflater.finished()) {
                    if (n == m_data.length)
                        m_data = grow(m_data, n, rawLen);
                    int r = m_inflater.inflate(m_data, n, Math.min(rawLen, m_data.length) - n);
                    if (r == 0 && (m_inflater.needsInput() || m_inflater.needsDictionary()))
                        break;
                    n += r;
                }
            } catch (DataFormatException e) {
                IOException ioe = new IOException("corrupt deflated stream segment");
                ioe.initCause(e);
                throw ioe;
            }
            if (n != rawLen)
                throw new IOException("corrupt deflated stream segment: " + n + " of " + rawLen + " bytes");
            m_limit = rawLen;
        }

        /** A larger copy of the first used bytes of a, growing towards want as bytes arrive. */
        private static byte[] grow(byte[] a, int used, int want)
        {
            byte[] nb = new byte[(int) Math.min(want, Math.max((long) DEFAULT_SEGMENT_SIZE, 2L * a.length))];
            System.arraycopy(a, 0, nb, 0, used);
            return nb;
        }
    }
}
