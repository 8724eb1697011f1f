/*
 * Wraps an input stream so each byte a read returns is also recorded in a CaptureBuffer of the
 * given size; getCaptureBuffer lets the reader annotate what it parsed, and dump prints the
 * recorded tail.
 */
package progress.message.util.capture;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import progress.message.util.IDumpable;

/**
 * Passes reads through and keeps the last bytes read in a CaptureBuffer.
 */
public class CaptureInputStream extends FilterInputStream implements IDumpable
{
    private final CaptureBuffer m_cb;

    public CaptureInputStream(InputStream in, int size)
    {
        super(in);
        m_cb = new CaptureBuffer(size);
    }

    public CaptureBuffer getCaptureBuffer()
    {
        return m_cb;
    }

    public int read() throws IOException
    {
        int b = in.read();
        // A -1 at the end of the stream, or a read of zero bytes, records nothing.
        if (b >= 0)
            m_cb.capture(b);
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        if (n > 0)
            m_cb.capture(b, off, n);
        return n;
    }

    public void dump(StringBuffer sb)
    {
        m_cb.dump(sb);
    }
}
