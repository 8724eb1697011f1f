package progress.message.msg.v26;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.util.ArrayUtil;
import progress.message.zclient.SessionConfig;

/**
 * The 20-byte static header that starts every mgram, held as a byte array and read and written
 * through these static methods. Layout:
 * <pre>
 *  0      version (26)
 *  1      type
 *  2      bits 0-3 priority, bits 4-7 destination address format
 *  3      flags: 0x01 guaranteed, 0x02 txn, 0x04 txn publish, 0x08 successor,
 *                0x10 JMS persistent, 0x20 discardable, 0x40 rejectable, 0x80 secure
 *  4      flags: 0x01 TTE, 0x02 ID, 0x04 post V22, 0x08 session version follows (type 4),
 *                0x10 stream version, bits 5-6 request/reply type (0 send, 2 request, 3 reply)
 *  5      route limit (unsigned)
 *  6      stream version
 *  7      stream flags
 *  8-11   channel
 *  12-19  TTE (absolute time, or TTL on the network)
 * </pre>
 * The first 8 bytes are the protected part that the header MAC covers.
 */
public final class StaticHeader
{
    static final int LENGTH = 20;

    private static final int VERSION = 0;
    private static final int TYPE = 1;
    private static final int PRIO_FORMAT = 2;
    private static final int FLAGS1 = 3;
    private static final int FLAGS2 = 4;
    private static final int ROUTE_LIMIT = 5;
    private static final int STREAM_VERSION = 6;
    private static final int STREAM_FLAGS = 7;
    private static final int CHANNEL = 8;
    private static final int TTE = 12;

    private static final int F1_GUARENTEED = 0x01;
    private static final int F1_TXN = 0x02;
    private static final int F1_TXN_PUBLISH = 0x04;
    private static final int F1_SUCCESSOR = 0x08;
    private static final int F1_JMS_PERSISTENT = 0x10;
    private static final int F1_DISCARDABLE = 0x20;
    private static final int F1_REJECTABLE = 0x40;
    private static final int F1_SECURE = 0x80;

    private static final int F2_TTE = 0x01;
    private static final int F2_ID = 0x02;
    private static final int F2_POST_V22 = 0x04;
    private static final int F2_SESSION_VER = 0x08;
    private static final int F2_STREAM_VERSION = 0x10;
    private static final int F2_RRS_SHIFT = 5;
    private static final int F2_RRS_MASK = 0x60;

    private StaticHeader() {}

    /**
     * A header of the current version: type 2 (NORMAL), priority 0, a send, channel 0, no flags.
     */
    public static byte[] getDefaultByteArray() {
        byte[] sh = new byte[LENGTH];
        sh[VERSION] = Mgram.CURR_VERSION;
        // Envelopes never set a type on the mgram they publish: the default is NORMAL.
        sh[TYPE] = 2;
        return sh;
    }

    private static boolean getFlag(byte[] sh, int index, int mask) {
        return (sh[index] & mask) != 0;
    }

    private static void setFlag(boolean b, byte[] sh, int index, int mask) {
        if (b)
            sh[index] |= mask;
        else
            sh[index] &= ~mask;
    }

    public static byte getVersion(byte[] sh) { return sh[VERSION]; }
    public static void setVersion(byte version, byte[] sh) { sh[VERSION] = version; }

    public static byte getType(byte[] sh) { return sh[TYPE]; }
    public static void setType(byte type, byte[] sh) { sh[TYPE] = type; }

    public static byte getPriority(byte[] sh) { return (byte)(sh[PRIO_FORMAT] & 0x0F); }
    public static void setPriority(byte priority, byte[] sh) {
        sh[PRIO_FORMAT] = (byte)((sh[PRIO_FORMAT] & 0xF0) | (priority & 0x0F));
    }

    public static int getDestinationAddressFormat(byte[] sh) { return (sh[PRIO_FORMAT] >> 4) & 0x0F; }
    public static void setDestinationAddressFormat(int format, byte[] sh) {
        sh[PRIO_FORMAT] = (byte)((sh[PRIO_FORMAT] & 0x0F) | ((format & 0x0F) << 4));
    }

    public static int getRequestReplyFieldType(byte[] sh) { return (sh[FLAGS2] & F2_RRS_MASK) >> F2_RRS_SHIFT; }
    public static void setRequestReplyType(int rrs, byte[] sh) {
        sh[FLAGS2] = (byte)((sh[FLAGS2] & ~F2_RRS_MASK) | ((rrs << F2_RRS_SHIFT) & F2_RRS_MASK));
    }
    public static boolean isSend(byte[] sh) { return getRequestReplyFieldType(sh) == Mgram.RRS_SEND; }
    public static boolean isRequest(byte[] sh) { return getRequestReplyFieldType(sh) == Mgram.RRS_REQUEST; }
    public static boolean isReply(byte[] sh) { return getRequestReplyFieldType(sh) == Mgram.RRS_REPLY; }

    /**
     * Only a reply carries the tracking number of its request, in its subject.
     */
    public static boolean canHaveReplyTracking(byte[] sh) {
        return isReply(sh);
    }

    public static boolean isGuarenteed(byte[] sh) { return getFlag(sh, FLAGS1, F1_GUARENTEED); }
    public static void setGuarenteed(boolean b, byte[] sh) { setFlag(b, sh, FLAGS1, F1_GUARENTEED); }

    public static boolean hasTxn(byte[] sh) { return getFlag(sh, FLAGS1, F1_TXN); }
    public static void setTxn(boolean b, byte[] sh) { setFlag(b, sh, FLAGS1, F1_TXN); }

    public static boolean isTxnPublish(byte[] sh) { return getFlag(sh, FLAGS1, F1_TXN_PUBLISH); }
    public static void setTxnPublish(boolean b, byte[] sh) { setFlag(b, sh, FLAGS1, F1_TXN_PUBLISH); }

    public static boolean isSucessor(byte[] sh) { return getFlag(sh, FLAGS1, F1_SUCCESSOR); }
    public static void setSucessor(boolean b, byte[] sh) { setFlag(b, sh, FLAGS1, F1_SUCCESSOR); }

    public static boolean isJMSPersistent(byte[] sh) { return getFlag(sh, FLAGS1, F1_JMS_PERSISTENT); }
    public static void setJMSPersistent(boolean b, byte[] sh) { setFlag(b, sh, FLAGS1, F1_JMS_PERSISTENT); }

    public static boolean isDiscardable(byte[] sh) { return getFlag(sh, FLAGS1, F1_DISCARDABLE); }
    public static void setDiscardable(boolean b, byte[] sh) { setFlag(b, sh, FLAGS1, F1_DISCARDABLE); }

    public static boolean isRejectable(byte[] sh) { return getFlag(sh, FLAGS1, F1_REJECTABLE); }
    public static void setRejectable(boolean b, byte[] sh) { setFlag(b, sh, FLAGS1, F1_REJECTABLE); }

    public static boolean isSecure(byte[] sh) { return getFlag(sh, FLAGS1, F1_SECURE); }
    public static void setMgramSecure(boolean b, byte[] sh) { setFlag(b, sh, FLAGS1, F1_SECURE); }

    public static boolean hasTTE(byte[] sh) { return getFlag(sh, FLAGS2, F2_TTE); }
    public static void enableTTE(boolean b, byte[] sh) {
        setFlag(b, sh, FLAGS2, F2_TTE);
        if (!b)
            ArrayUtil.writeLong(sh, TTE, 0L);
    }

    public static long getTTE(byte[] sh) { return ArrayUtil.readLong(sh, TTE); }
    public static void setTTE(long tte, byte[] sh) {
        setFlag(true, sh, FLAGS2, F2_TTE);
        ArrayUtil.writeLong(sh, TTE, tte);
    }

    public static boolean hasID(byte[] sh) { return getFlag(sh, FLAGS2, F2_ID); }
    public static void enableID(byte[] sh) { setFlag(true, sh, FLAGS2, F2_ID); }

    public static boolean isPostSV22(byte[] sh) { return getFlag(sh, FLAGS2, F2_POST_V22); }
    public static void setPostV22(boolean b, byte[] sh) { setFlag(b, sh, FLAGS2, F2_POST_V22); }

    /**
     * The session version itself is the byte that follows a type 4 header (Mgram keeps it); the
     * header only says that it is there.
     */
    public static boolean hasSessionVer(byte[] sh) { return getFlag(sh, FLAGS2, F2_SESSION_VER); }
    public static void setSessionVer(byte sessionVer, byte[] sh) { setFlag(true, sh, FLAGS2, F2_SESSION_VER); }

    public static boolean hasStreamVersion(byte[] sh) { return getFlag(sh, FLAGS2, F2_STREAM_VERSION); }
    public static byte getStreamVersion(byte[] sh) { return sh[STREAM_VERSION]; }
    public static void setStreamVersion(byte v, byte[] sh) {
        setFlag(true, sh, FLAGS2, F2_STREAM_VERSION);
        sh[STREAM_VERSION] = v;
    }
    public static byte getStreamFlags(byte[] sh) { return sh[STREAM_FLAGS]; }
    public static void setStreamFlags(byte f, byte[] sh) { sh[STREAM_FLAGS] = f; }

    public static int getRouteLimit(byte[] sh) { return sh[ROUTE_LIMIT] & 0xFF; }
    public static void setRouteLimit(int limit, byte[] sh) { sh[ROUTE_LIMIT] = (byte)limit; }

    public static int getChannel(byte[] sh) { return ArrayUtil.readInt(sh, CHANNEL); }
    public static void setChannel(int channel, byte[] sh) { ArrayUtil.writeInt(sh, CHANNEL, channel); }

    /**
     * Writes the header. A channel other than -1 replaces the header's channel in what is written.
     * With updateTTE an absolute TTE goes out as the time left to live (TTL); the reader turns it
     * back into an absolute time on its own clock. The array itself is left unchanged.
     */
    public static void writeToStream(OutputStream os, byte[] sh, int channel, boolean updateTTE) throws IOException {
        byte[] out = sh;
        if (channel != -1 || (updateTTE && hasTTE(sh))) {
            out = new byte[LENGTH];
            System.arraycopy(sh, 0, out, 0, LENGTH);
            if (channel != -1)
                setChannel(channel, out);
            if (updateTTE && hasTTE(sh))
                ArrayUtil.writeLong(out, TTE, getTTE(sh) - System.currentTimeMillis());
        }
        os.write(out, 0, LENGTH);
    }

    public static void dump(byte[] sh) {
        PrintStream out = SessionConfig.getLog();
        out.println("StaticHeader: version=" + getVersion(sh) + " type=" + getType(sh) + " priority=" + getPriority(sh)
                    + " rrs=" + getRequestReplyFieldType(sh) + " format=" + getDestinationAddressFormat(sh)
                    + " channel=" + getChannel(sh) + " routeLimit=" + getRouteLimit(sh)
                    + " guar=" + isGuarenteed(sh) + " txn=" + hasTxn(sh) + " secure=" + isSecure(sh)
                    + " persistent=" + isJMSPersistent(sh) + " discardable=" + isDiscardable(sh)
                    + (hasTTE(sh) ? " tte=" + getTTE(sh) : "") + (hasID(sh) ? " id" : "")
                    + (hasStreamVersion(sh) ? " streamVersion=" + getStreamVersion(sh) + " streamFlags=" + getStreamFlags(sh) : ""));
    }
}
