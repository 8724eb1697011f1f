package progress.message.util;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads from a DataInput, so that code written for streams can read the same
 * data as the DataInput's own reads, in turn with them.
 */
public class WrappedDataInputStream extends InputStream
{
    private final DataInput m_in;

    public WrappedDataInputStream(DataInput in)
    {
        m_in = in;
    }

    public int read() throws IOException
    {
        try {
            return m_in.readUnsignedByte();
        } catch (EOFException e) {
            return -1;
        }
    }
}
