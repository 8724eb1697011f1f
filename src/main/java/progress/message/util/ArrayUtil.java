/*
 * Static helpers that read and write shorts, ints and longs at an offset, most significant byte
 * first; a long is handled as two ints.
 */
package progress.message.util;

/**
 * Big-endian numbers in byte arrays, in the same byte order as StreamUtil and java.io.DataOutput.
 */
public final class ArrayUtil
{
    private ArrayUtil() {}

    public static short readShort(byte[] b, int off)
    {
        // Masking with 0xFF stops each byte's sign extension; bytes 0xFF 0xFE give (short) 0xFFFE,
        // which is -2.
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    public static int readInt(byte[] b, int off)
    {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
            | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static long readLong(byte[] b, int off)
    {
        // The low int is masked so its sign bit cannot fill the high half: ints 0x00000001 and
        // 0xFFFFFFFF give 0x1FFFFFFFF.
        return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
    }

    public static void writeShort(byte[] b, int off, short v)
    {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    public static void writeInt(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    public static void writeLong(byte[] b, int off, long v)
    {
        writeInt(b, off, (int) (v >>> 32));
        writeInt(b, off + 4, (int) v);
    }
}
