/*
 * Wraps an output stream so each byte written is also recorded in a CaptureBuffer of the given
 * size, for annotations through getCaptureBuffer and a hex dump of the last bytes sent.
 */
package progress.message.util.capture;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import progress.message.util.IDumpable;

/**
 * Passes writes through and keeps the last bytes written in a CaptureBuffer.
 */
public class CaptureOutputStream extends FilterOutputStream implements IDumpable
{
    private final CaptureBuffer m_cb;

    public CaptureOutputStream(OutputStream out, int size)
    {
        super(out);
        m_cb = new CaptureBuffer(size);
    }

    public CaptureBuffer getCaptureBuffer()
    {
        return m_cb;
    }

    public void write(int b) throws IOException
    {
        // A byte is recorded only after the wrapped stream has taken it, so a write that throws
        // leaves nothing in the buffer.
        out.write(b);
        m_cb.capture(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        m_cb.capture(b, off, len);
    }

    public void dump(StringBuffer sb)
    {
        m_cb.dump(sb);
    }
}
