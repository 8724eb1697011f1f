/*
 * Holds a message's sideband fields (body type, IDs, timestamp, four optional strings and a
 * property table) and converts them to and from one byte array. getNewByteArray writes every field
 * in a fixed order through a DataOutputStream and then patches in the leading length.
 * fromByteArray reads the same order back and replaces every field, the properties included. Both
 * directions share the writeString/readString and writeValue/readValue pairs, so a change to one
 * side must be mirrored on the other.
 */
package progress.message.msg.v26;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.util.ArrayUtil;
import progress.message.zclient.ISidebandData;

/**
 * The sideband data of a message. Encoded form:
 * <pre>
 *  int total length, short body type, long broker ID, long connection and local ID, long timestamp,
 *  byte flags (0x01 correlation ID, 0x02 reply to, 0x04 type, 0x08 provider), the present strings,
 *  int property count, per property: name, tag byte, value
 * </pre>
 * Strings are an int byte count and UTF-8. Property tags: 1 Boolean, 2 Byte, 3 Short, 4 Integer,
 * 5 Long, 6 Float, 7 Double, 8 String, 9 byte[].
 */
public class SidebandData implements ISidebandData
{
    private short m_bodyType;
    private long m_brokerID;
    private long m_connectionAndLocalID;
    private long m_timestamp;
    private String m_correlationID;
    private String m_replyTo;
    private String m_type;
    private String m_provider;
    /**
     * Null until getProperties creates it or fromByteArray reads a non-zero count; a decoded count
     * of 0 leaves it null rather than empty.
     */
    private Hashtable m_properties;

    public short getBodyType() { return m_bodyType; }
    public void setBodyType(short bodyType) { m_bodyType = bodyType; }

    public String getType() { return m_type; }
    public void setType(String type) { m_type = type; }

    /**
     * Sets the three parts of the message ID together; the provider is the only one of them that
     * is a string, so it is the only one with a presence flag.
     */
    public void setMessageID(long brokerID, long connectionAndLocalID, String provider) {
        m_brokerID = brokerID;
        m_connectionAndLocalID = connectionAndLocalID;
        m_provider = provider;
    }
    public long getBrokerID() { return m_brokerID; }
    public long getConnectionAndLocalID() { return m_connectionAndLocalID; }

    public long getTimestamp() { return m_timestamp; }
    public void setTimestamp(long timestamp) { m_timestamp = timestamp; }

    public String getCorrelationID() { return m_correlationID; }
    public void setCorrelationID(String correlationID) { m_correlationID = correlationID; }

    public String getReplyTo() { return m_replyTo; }
    public void setReplyTo(String replyTo) { m_replyTo = replyTo; }

    /** The properties, created empty on first use; callers change the table itself. */
    public Hashtable getProperties() {
        if (m_properties == null)
            m_properties = new Hashtable();
        return m_properties;
    }

    public Object getProperty(String name) {
        // Unlike getProperties, this never creates the table, so a lookup on a message without
        // properties returns null and allocates nothing.
        return m_properties == null ? null : m_properties.get(name);
    }

    /**
     * Takes the caller's table as is, null included; null encodes as a property count of 0.
     */
    public void setProperties(Hashtable properties) { m_properties = properties; }

    /**
     * Builds the whole encoding just to measure it, so it costs a full serialization; with no
     * strings and no properties the result is 35 bytes (4+2+8+8+8, then 1 flags byte, then a
     * 4-byte count).
     */
    public int getSerializedLength() { return getNewByteArray().length; }

    public byte[] getNewByteArray() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
            DataOutputStream out = new DataOutputStream(bos);
            // Placeholder for the total length, overwritten at the end once the size is known.
            out.writeInt(0);
            out.writeShort(m_bodyType);
            out.writeLong(m_brokerID);
            out.writeLong(m_connectionAndLocalID);
            out.writeLong(m_timestamp);
            // Each present string sets its bit and only those strings follow, in this order; e.g.
            // with the correlation ID and type set and the other two null, the byte is 0x01|0x04 =
            // 0x05.
            out.writeByte((m_correlationID != null ? 0x01 : 0) | (m_replyTo != null ? 0x02 : 0)
                          | (m_type != null ? 0x04 : 0) | (m_provider != null ? 0x08 : 0));
            if (m_correlationID != null) writeString(out, m_correlationID);
            if (m_replyTo != null) writeString(out, m_replyTo);
            if (m_type != null) writeString(out, m_type);
            if (m_provider != null) writeString(out, m_provider);
            if (m_properties == null) {
                out.writeInt(0);
            } else {
                // Locks the table so no other Hashtable call can change it between writing the
                // count and enumerating the entries; the reader trusts the count, so a mismatch
                // would misparse everything after it.
                synchronized (m_properties) {
                    out.writeInt(m_properties.size());
                    for (Enumeration e = m_properties.keys(); e.hasMoreElements(); ) {
                        String name = (String)e.nextElement();
                        writeString(out, name);
                        writeValue(out, m_properties.get(name));
                    }
                }
            }
            out.flush();
            byte[] b = bos.toByteArray();
            // Puts the final array length into the four placeholder bytes at offset 0.
            ArrayUtil.writeInt(b, 0, b.length);
            return b;
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the encoded form that starts at offset.
     */
    public void fromByteArray(byte[] b, int offset) {
        try {
            // Reads from offset to the end of the array; the leading length is read and dropped,
            // so it does not bound the read.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, offset, b.length - offset));
            in.readInt();
            m_bodyType = in.readShort();
            m_brokerID = in.readLong();
            m_connectionAndLocalID = in.readLong();
            m_timestamp = in.readLong();
            // Absent strings are set to null, so no value from an earlier decode survives.
            int flags = in.readUnsignedByte();
            m_correlationID = (flags & 0x01) != 0 ? readString(in) : null;
            m_replyTo = (flags & 0x02) != 0 ? readString(in) : null;
            m_type = (flags & 0x04) != 0 ? readString(in) : null;
            m_provider = (flags & 0x08) != 0 ? readString(in) : null;
            int n = in.readInt();
            // A count of 0 leaves the table null; otherwise a fresh table sized at twice the count
            // replaces the old one.
            m_properties = n == 0 ? null : new Hashtable(n * 2);
            for (int i = 0; i < n; i++) {
                String name = readString(in);
                m_properties.put(name, readValue(in));
            }
        } catch (IOException e) {
            // Truncated input surfaces here as an EOFException and is rethrown unchecked, carrying
            // only its text.
            throw new IllegalArgumentException(e.toString());
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // The length is the UTF-8 byte count, not the char count: "é" takes 4+2 = 6 bytes.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        // The int count sizes the buffer; readFully then needs exactly that many bytes or throws
        // EOFException.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The tag is chosen by runtime type; any other object, e.g. a Character 'x', falls to tag 8
     * and is written as its toString, so it reads back as the String "x".
     */
    private static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v instanceof Boolean) { out.writeByte(1); out.writeBoolean(((Boolean)v).booleanValue()); }
        else if (v instanceof Byte) { out.writeByte(2); out.writeByte(((Byte)v).byteValue()); }
        else if (v instanceof Short) { out.writeByte(3); out.writeShort(((Short)v).shortValue()); }
        else if (v instanceof Integer) { out.writeByte(4); out.writeInt(((Integer)v).intValue()); }
        else if (v instanceof Long) { out.writeByte(5); out.writeLong(((Long)v).longValue()); }
        else if (v instanceof Float) { out.writeByte(6); out.writeFloat(((Float)v).floatValue()); }
        else if (v instanceof Double) { out.writeByte(7); out.writeDouble(((Double)v).doubleValue()); }
        else if (v instanceof byte[]) { out.writeByte(9); out.writeInt(((byte[])v).length); out.write((byte[])v); }
        else { out.writeByte(8); writeString(out, v.toString()); }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        // The tags must match writeValue's; an unknown tag is handled like 8 and read as a string.
        switch (in.readByte()) {
        case 1: return Boolean.valueOf(in.readBoolean());
        case 2: return Byte.valueOf(in.readByte());
        case 3: return Short.valueOf(in.readShort());
        case 4: return Integer.valueOf(in.readInt());
        case 5: return Long.valueOf(in.readLong());
        case 6: return Float.valueOf(in.readFloat());
        case 7: return Double.valueOf(in.readDouble());
        case 9: { byte[] b = new byte[in.readInt()]; in.readFully(b); return b; }
        default: return readString(in);
        }
    }
}
