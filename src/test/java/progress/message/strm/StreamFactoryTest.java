package progress.message.strm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The segmented stream: what the sender stream writes, the listener stream reads back, whatever
 * pieces the bytes arrive in.
 */
@Timeout(value = 10, unit = TimeUnit.SECONDS)
class StreamFactoryTest
{
    /** Hands out at most a few bytes a read, and throws a read timeout before every third read. */
    static class ChoppyInputStream extends FilterInputStream
    {
        private final Random m_rnd = new Random(7);
        private final boolean m_timeouts;
        private int m_reads;

        ChoppyInputStream(InputStream in, boolean timeouts)
        {
            super(in);
            m_timeouts = timeouts;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            if (m_timeouts && ++m_reads % 3 == 0)
                throw new SocketTimeoutException("read timed out");
            return super.read(b, off, Math.min(len, 1 + m_rnd.nextInt(3)));
        }
    }

    private static byte[] data(int len, boolean compressible)
    {
        byte[] b = new byte[len];
        Random rnd = new Random(len);
        for (int i = 0; i < len; i++)
            b[i] = compressible ? (byte) ("abcdefgh".charAt(i % 8)) : (byte) rnd.nextInt();
        return b;
    }

    /** Reads len bytes in reads of varying size, going on after reads that time out. */
    private static byte[] readAll(InputStream in, int len, Random rnd) throws IOException
    {
        byte[] b = new byte[len];
        int n = 0;
        while (n < len) {
            try {
                if (rnd.nextInt(4) == 0) {
                    int c = in.read();
                    if (c < 0)
                        throw new EOFException();
                    b[n++] = (byte) c;
                } else {
                    int r = in.read(b, n, Math.min(len - n, 1 + rnd.nextInt(700)));
                    if (r < 0)
                        throw new EOFException();
                    n += r;
                }
            } catch (SocketTimeoutException e) {
                // the listener reads on after a timeout
            }
        }
        return b;
    }

    @Test
    void plainThenSegmentsThroughPipes() throws Exception
    {
        PipedInputStream pipeIn = new PipedInputStream(4096);
        PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
        OutputStream out = new StreamFactory.SegmentedOutputStream(pipeOut, 512, 1000);
        InputStream in = new StreamFactory.SegmentedInputStream(new ChoppyInputStream(pipeIn, true));
        byte[] version = data(20, false);
        byte[] small = data(300, false);
        byte[] large = data(2500, false);   // more than one segment of at most 1000 bytes
        Thread writer = new Thread(() -> {
            try {
                out.write(version);
                out.flush();
                StreamFactory.setupSegmentedStream(out, (byte) 1, (byte) 0, null, 1000, 0, 512);
                out.write(small);
                out.flush();
                out.write(large);
                out.flush();
                for (int i = 0; i < 10; i++)
                    out.write(i);
                out.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        try {
            Random rnd = new Random(1);
            assertArrayEquals(version, readAll(in, 20, rnd));
            StreamFactory.setupSegmentedStream(in, (byte) 1, (byte) 0, null, 1000, 0, 512);
            assertArrayEquals(small, readAll(in, 300, rnd));
            assertArrayEquals(large, readAll(in, 2500, rnd));
            byte[] last = readAll(in, 10, rnd);
            for (int i = 0; i < 10; i++)
                assertEquals(i, last[i]);
            int end;
            while (true) {
                try {
                    end = in.read();
                    break;
                } catch (SocketTimeoutException e) {
                    // read on
                }
            }
            assertEquals(-1, end);
        } finally {
            writer.join(5000);
        }
    }

    @Test
    void deflatedSegmentsWhereTheyAreShorter() throws Exception
    {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OutputStream out = new StreamFactory.SegmentedOutputStream(wire, 512, 4096);
        StreamFactory.setupSegmentedStream(out, (byte) 1, StreamFactory.FLAG_COMPRESS, null, 4096, 0, 512);
        byte[] text = data(4000, true);
        byte[] noise = data(3000, false);
        out.write(text);
        out.flush();
        out.write(noise);
        out.flush();
        assertTrue(wire.size() < 3000 + 1000, "the text went deflated: " + wire.size());

        InputStream in = new StreamFactory.SegmentedInputStream(
            new ChoppyInputStream(new ByteArrayInputStream(wire.toByteArray()), false));
        StreamFactory.setupSegmentedStream(in, (byte) 1, StreamFactory.FLAG_COMPRESS, null, 4096, 0, 512);
        Random rnd = new Random(2);
        assertArrayEquals(text, readAll(in, 4000, rnd));
        assertArrayEquals(noise, readAll(in, 3000, rnd));
        assertEquals(-1, in.read());
    }

    @Test
    void endOfStreamInsideASegmentIsAnError() throws Exception
    {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OutputStream out = new StreamFactory.SegmentedOutputStream(wire, 512, 4096);
        StreamFactory.setupSegmentedStream(out, (byte) 1, (byte) 0, null, 4096, 0, 512);
        out.write(data(100, false));
        out.flush();
        byte[] segment = wire.toByteArray();

        for (int cut : new int[] { 3, 50 }) {      // in the header, in the bytes
            InputStream in = new StreamFactory.SegmentedInputStream(new ByteArrayInputStream(segment, 0, cut));
            StreamFactory.setupSegmentedStream(in, (byte) 1, (byte) 0, null, 4096, 0, 512);
            assertThrows(EOFException.class, () -> in.read(new byte[200], 0, 200), "cut at " + cut);
        }
        InputStream in = new StreamFactory.SegmentedInputStream(new ByteArrayInputStream(segment));
        StreamFactory.setupSegmentedStream(in, (byte) 1, (byte) 0, null, 4096, 0, 512);
        assertEquals(100, in.read(new byte[200], 0, 200));
        assertEquals(-1, in.read(new byte[200], 0, 200));
    }
}
