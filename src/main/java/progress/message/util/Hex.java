package progress.message.util;

/**
 * Hexadecimal text of numbers.
 */
public final class Hex
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {}

    /**
     * Appends v as hex digits: all 16 of them, or without the leading zeros when trim is set
     * (a single 0 for zero).
     */
    public static void longToHexString(long v, StringBuffer buf, boolean trim)
    {
        int shift = 60;
        if (trim)
            while (shift > 0 && ((v >>> shift) & 0xF) == 0)
                shift -= 4;
        for (; shift >= 0; shift -= 4)
            buf.append(DIGITS[(int) ((v >>> shift) & 0xF)]);
    }
}
