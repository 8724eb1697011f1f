package progress.message.util;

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
}
