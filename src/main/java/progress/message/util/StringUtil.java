package progress.message.util;

import java.io.UTFDataFormatException;

/**
 * The modified UTF-8 form of strings (java.io.DataOutput.writeUTF) used on the wire.
 */
public final class StringUtil
{
    private StringUtil() {}

    /**
     * The number of bytes writeUTF takes for s: its modified UTF-8 bytes plus the 2-byte length.
     */
    public static int lengthUTF(String s)
    {
        int len = 2;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
                len += 1;
            else if (c > 0x07FF)
                len += 3;
            else
                len += 2;
        }
        return len;
    }

    /**
     * Writes s at b[off] as the 2-byte length and the modified UTF-8 bytes; b must hold
     * lengthUTF(s) bytes from off. Returns the offset after the string.
     */
    static int toUTF(String s, byte[] b, int off)
    {
        int len = lengthUTF(s) - 2;
        ArrayUtil.writeShort(b, off, (short) len);
        off += 2;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                b[off++] = (byte) c;
            } else if (c > 0x07FF) {
                b[off++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                b[off++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                b[off++] = (byte) (0x80 | (c & 0x3F));
            } else {
                b[off++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                b[off++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        return off;
    }

    /**
     * Decodes the string written by toUTF at b[off].
     */
    static String fromUTF(byte[] b, int off) throws UTFDataFormatException
    {
        int len = ArrayUtil.readShort(b, off) & 0xFFFF;
        int i = off + 2;
        int end = i + len;
        StringBuilder sb = new StringBuilder(len);
        while (i < end) {
            int c = b[i] & 0xFF;
            if (c < 0x80) {
                sb.append((char) c);
                i++;
            } else if ((c & 0xE0) == 0xC0 && i + 1 < end && (b[i + 1] & 0xC0) == 0x80) {
                sb.append((char) (((c & 0x1F) << 6) | (b[i + 1] & 0x3F)));
                i += 2;
            } else if ((c & 0xF0) == 0xE0 && i + 2 < end && (b[i + 1] & 0xC0) == 0x80
                       && (b[i + 2] & 0xC0) == 0x80) {
                sb.append((char) (((c & 0x0F) << 12) | ((b[i + 1] & 0x3F) << 6) | (b[i + 2] & 0x3F)));
                i += 3;
            } else {
                throw new UTFDataFormatException("malformed input around byte " + (i - off));
            }
        }
        return sb.toString();
    }
}
