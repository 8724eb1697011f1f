package progress.message.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that writes into a DataOutput (a message body, say), so that code written for
 * streams can add to it.
 */
public class WrappedDataOutputStream extends OutputStream
{
    private final DataOutput m_out;

    public WrappedDataOutputStream(DataOutput out)
    {
        m_out = out;
    }

    public void write(int b) throws IOException
    {
        m_out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        m_out.write(b, off, len);
    }
}
