package progress.message.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the wire's numbers and strings on plain streams. Numbers are big-endian, a
 * boolean is one byte, and a string is modified UTF-8 behind a 2-byte length, the same forms as
 * java.io.DataOutput, so either side may use a DataInput on them.
 */
public final class StreamUtil
{
    private StreamUtil() {}

    public static void writeBoolean(boolean v, OutputStream os) throws IOException
    {
        os.write(v ? 1 : 0);
    }

    public static void writeShort(short v, OutputStream os) throws IOException
    {
        os.write((v >>> 8) & 0xFF);
        os.write(v & 0xFF);
    }

    public static void writeInt(int v, OutputStream os) throws IOException
    {
        byte[] b = new byte[4];
        ArrayUtil.writeInt(b, 0, v);
        os.write(b, 0, 4);
    }

    public static void writeLong(long v, OutputStream os) throws IOException
    {
        byte[] b = new byte[8];
        ArrayUtil.writeLong(b, 0, v);
        os.write(b, 0, 8);
    }

    /**
     * Writes the string as a 2-byte length followed by its modified UTF-8 bytes.
     */
    public static void writeUTF(String s, OutputStream os) throws IOException
    {
        new DataOutputStream(os).writeUTF(s);
    }

    /**
     * Reads exactly one byte; the end of the stream is an EOFException.
     */
    public static byte readByte(InputStream is) throws IOException
    {
        int b = is.read();
        if (b < 0)
            throw new EOFException();
        return (byte) b;
    }

    public static boolean readBoolean(InputStream is) throws IOException
    {
        return readByte(is) != 0;
    }

    public static short readShort(InputStream is) throws IOException
    {
        byte[] b = new byte[2];
        readBytes(is, b, 0, 2);
        return ArrayUtil.readShort(b, 0);
    }

    public static int readInt(InputStream is) throws IOException
    {
        byte[] b = new byte[4];
        readBytes(is, b, 0, 4);
        return ArrayUtil.readInt(b, 0);
    }

    public static long readLong(InputStream is) throws IOException
    {
        byte[] b = new byte[8];
        readBytes(is, b, 0, 8);
        return ArrayUtil.readLong(b, 0);
    }

    /**
     * Fills buf[off..off+len) from the stream, reading as often as it takes. The end of the
     * stream before len bytes is an EOFException.
     */
    public static void readBytes(InputStream is, byte[] buf, int off, int len) throws IOException
    {
        while (len > 0) {
            int n = is.read(buf, off, len);
            if (n < 0)
                throw new EOFException();
            off += n;
            len -= n;
        }
    }

    /**
     * Reads a string written by writeUTF.
     */
    public static String readUTF(InputStream is) throws IOException
    {
        return DataInputStream.readUTF(new DataInputStream(is));
    }

    /**
     * Reads a string written by writeUTF and returns its encoded form undecoded: the 2-byte
     * length and the modified UTF-8 bytes, as writeUTF wrote them.
     */
    public static byte[] readUTFString(InputStream is) throws IOException
    {
        byte[] lenBytes = new byte[2];
        readBytes(is, lenBytes, 0, 2);
        int len = ArrayUtil.readShort(lenBytes, 0) & 0xFFFF;
        byte[] utf = new byte[len + 2];
        utf[0] = lenBytes[0];
        utf[1] = lenBytes[1];
        readBytes(is, utf, 2, len);
        return utf;
    }
}
