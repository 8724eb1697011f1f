/*
 * Holds a bytes message body in one of two buffers. While the body is writable, the write methods
 * append to an output buffer. Once it is read-only, the body is a byte array with a read position.
 * Each read wraps the bytes from that position in a fresh DataInputStream and moves the position
 * by what it consumed, so a failed read leaves the position unchanged. reset() turns the written
 * bytes into the read array, and marshal() puts whichever buffer is current into the envelope.
 */
package progress.message.jimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A message whose body is a stream of bytes written and read in the formats of DataOutput and
 * DataInput. A new message is write-only; reset() (or receiving it) makes it read-only, read from
 * the start.
 */
public class BytesMessage extends Message implements javax.jms.BytesMessage
{
    /** The body while writing. */
    private ByteArrayOutputStream m_out = new ByteArrayOutputStream();
    /**
     * This wraps m_out, so typed writes through it and raw writes straight to m_out (writeByte,
     * writeBytes) land in the same buffer, in call order.
     */
    private DataOutputStream m_dout = new DataOutputStream(m_out);

    /** The body while reading, and the read position in it. */
    private byte[] m_data = null;
    /**
     * This is the index of the next unread byte in m_data. reset() sets it to 0, and each
     * successful read moves it forward.
     */
    private int m_pos = 0;

    /**
     * Builds an outgoing message of the bytes type, with both write buffers empty.
     */
    public BytesMessage()
    {
        super(Message.BYTES_MESSAGE_TYPE);
    }

    /**
     * A received message keeps its body in the envelope until the first read or getBodyLength
     * loads it. The body is read-only, so writes fail with MessageNotWriteableException.
     */
    public BytesMessage(Envelope envelope)
    {
        super(envelope);
        m_bodyReadOnly = true;
    }

    // ------------------------------------------------------------------ states

    private void checkWrite() throws JMSException
    {
        if (m_bodyReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
    }

    /**
     * Checks that the body is readable, loads the envelope body into m_data on first use, and
     * returns a stream over only the unread bytes. The caller must pass that stream to advance
     * after a successful read, or m_pos does not move.
     */
    private DataInputStream reader() throws JMSException
    {
        if (!m_bodyReadOnly)
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        if (m_data == null)
            m_data = m_zenvelope.getMessage().getBody();
        return new DataInputStream(new ByteArrayInputStream(m_data, m_pos, m_data.length - m_pos));
    }

    /**
     * The new position comes from what the stream has left. With a 10-byte body at position 0,
     * readInt leaves 6 bytes available, so m_pos becomes 10 - 6 = 4.
     */
    private void advance(DataInputStream in) throws IOException
    {
        m_pos = m_data.length - in.available();
    }

    /**
     * Running out of bytes, such as readLong with 3 bytes left, gives MessageEOFException. Any
     * other IOException, such as malformed readUTF data, gives MessageFormatException. The cause
     * is linked either way.
     */
    private static JMSException readFailure(IOException e)
    {
        JMSException je = (e instanceof EOFException)
            ? new MessageEOFException(prAccessor.getString("MSG_END_OF_BODY"))
            : new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
        je.setLinkedException(e);
        return je;
    }

    /**
     * Only the first switch from writing takes a snapshot of m_out. On a read-only body it just
     * rewinds, so bytes already loaded are kept and read again from the start.
     */
    public void reset() throws JMSException
    {
        if (!m_bodyReadOnly) {
            m_data = m_out.toByteArray();
            m_bodyReadOnly = true;
        }
        m_pos = 0;
    }

    /**
     * After the superclass clears its part, both the written bytes and any loaded read array are
     * dropped and the position is rewound.
     */
    public void clearBody() throws JMSException
    {
        super.clearBody();
        m_out = new ByteArrayOutputStream();
        m_dout = new DataOutputStream(m_out);
        m_data = null;
        m_pos = 0;
    }

    public long getBodyLength() throws JMSException
    {
        // reader() is called only for its readable check and to load m_data. Its stream is
        // discarded and the position does not move. A writable body throws
        // MessageNotReadableException here.
        reader();
        return m_data.length;
    }

    public void marshal() throws JMSException
    {
        // While writable, the written bytes go to the envelope, else the loaded array does. A
        // read-only body that was never read is left as the envelope already holds it.
        if (!m_bodyReadOnly)
            m_zenvelope.getMessage().setBody(m_out.toByteArray());
        else if (m_data != null)
            m_zenvelope.getMessage().setBody(m_data);
    }

    public Object clone()
    {
        return copyBody((BytesMessage) super.clone());
    }

    public Object protectedClone()
    {
        return copyBody((BytesMessage) super.protectedClone());
    }

    /**
     * The copy gets its own output buffer holding the bytes written so far, so later writes to
     * either message do not reach the other.
     */
    private BytesMessage copyBody(BytesMessage m)
    {
        m.m_out = new ByteArrayOutputStream();
        m.m_dout = new DataOutputStream(m.m_out);
        byte[] written = m_out.toByteArray();
        m.m_out.write(written, 0, written.length);
        return m;
    }

    // ------------------------------------------------------------------ reading

    public boolean readBoolean() throws JMSException
    {
        DataInputStream in = reader();
        try {
            boolean v = in.readBoolean();
            advance(in);
            return v;
        } catch (IOException e) {
            throw readFailure(e);
        }
    }

    public byte readByte() throws JMSException
    {
        DataInputStream in = reader();
        try {
            byte v = in.readByte();
            advance(in);
            return v;
        } catch (IOException e) {
            throw readFailure(e);
        }
    }

    public int readUnsignedByte() throws JMSException
    {
        // The mask removes sign extension, so a byte of -1 reads as 255.
        return readByte() & 0xFF;
    }

    public short readShort() throws JMSException
    {
        DataInputStream in = reader();
        try {
            short v = in.readShort();
            advance(in);
            return v;
        } catch (IOException e) {
            throw readFailure(e);
        }
    }

    public int readUnsignedShort() throws JMSException
    {
        // The mask removes sign extension, so a short of -1 reads as 65535.
        return readShort() & 0xFFFF;
    }

    public char readChar() throws JMSException
    {
        // Reads the same two bytes as readShort, which pairs it with writeChar.
        return (char) readShort();
    }

    public int readInt() throws JMSException
    {
        DataInputStream in = reader();
        try {
            int v = in.readInt();
            advance(in);
            return v;
        } catch (IOException e) {
            throw readFailure(e);
        }
    }

    public long readLong() throws JMSException
    {
        DataInputStream in = reader();
        try {
            long v = in.readLong();
            advance(in);
            return v;
        } catch (IOException e) {
            throw readFailure(e);
        }
    }

    public float readFloat() throws JMSException
    {
        // Reads the four bytes of an int and reinterprets the bits, which pairs it with
        // writeFloat.
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws JMSException
    {
        return Double.longBitsToDouble(readLong());
    }

    public String readUTF() throws JMSException
    {
        DataInputStream in = reader();
        try {
            String v = in.readUTF();
            advance(in);
            return v;
        } catch (IOException e) {
            throw readFailure(e);
        }
    }

    public int readBytes(byte[] value) throws JMSException
    {
        return readBytes(value, value.length);
    }

    /** Reads up to length bytes; -1 when the body is at its end. */
    public int readBytes(byte[] value, int length) throws JMSException
    {
        // A length outside 0..value.length is rejected before the body is touched. A null array
        // fails here with NullPointerException.
        if (length < 0 || length > value.length)
            throw new IndexOutOfBoundsException(String.valueOf(length));
        reader();
        // Example: a 10-byte body at position 8 with length 5 gives n = 2, so 2 bytes are copied,
        // the position moves to 10 and 2 is returned. The next call finds n = 0 and returns -1,
        // but a length of 0 returns 0 instead.
        int n = Math.min(length, m_data.length - m_pos);
        if (n <= 0)
            return length == 0 ? 0 : -1;
        System.arraycopy(m_data, m_pos, value, 0, n);
        m_pos += n;
        return n;
    }

    // ------------------------------------------------------------------ writing

    public void writeBoolean(boolean value) throws JMSException
    {
        checkWrite();
        try {
            m_dout.writeBoolean(value);
        } catch (IOException e) {
            // The IOException is turned into a JMSException by
            // JMSExceptionUtil.createJMSException, as in the other typed writes.
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void writeByte(byte value) throws JMSException
    {
        checkWrite();
        // ByteArrayOutputStream.write cannot throw IOException and keeps the low 8 bits, so no
        // wrapping is needed.
        m_out.write(value);
    }

    public void writeShort(short value) throws JMSException
    {
        checkWrite();
        try {
            m_dout.writeShort(value);
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void writeChar(char value) throws JMSException
    {
        // The char's 16 bits are written as a short, so char 0xFFFF becomes short -1, which is the
        // same two bytes.
        writeShort((short) value);
    }

    public void writeInt(int value) throws JMSException
    {
        checkWrite();
        try {
            m_dout.writeInt(value);
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void writeLong(long value) throws JMSException
    {
        checkWrite();
        try {
            m_dout.writeLong(value);
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void writeFloat(float value) throws JMSException
    {
        writeInt(Float.floatToIntBits(value));
    }

    public void writeDouble(double value) throws JMSException
    {
        writeLong(Double.doubleToLongBits(value));
    }

    public void writeUTF(String value) throws JMSException
    {
        checkWrite();
        try {
            // DataOutputStream.writeUTF writes a two-byte length and then modified UTF-8. It fails
            // with UTFDataFormatException, an IOException that is wrapped here, when the encoding
            // is longer than 65535 bytes.
            m_dout.writeUTF(value);
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        checkWrite();
        // ByteArrayOutputStream throws IndexOutOfBoundsException for an offset or length that
        // falls outside value.
        m_out.write(value, offset, length);
    }

    /**
     * Writes a boxed primitive, a String or a byte[] in its own format.
     * @throws MessageFormatException any other type
     */
    public void writeObject(Object value) throws JMSException
    {
        // Null is refused before any type test, so nothing is written.
        if (value == null)
            throw new NullPointerException();
        // Each type goes to its own write method, which does the writable check. A byte[] is
        // written raw with no length, so a reader must know how many bytes to take.
        if (value instanceof Boolean)
            writeBoolean(((Boolean) value).booleanValue());
        else if (value instanceof Byte)
            writeByte(((Byte) value).byteValue());
        else if (value instanceof Short)
            writeShort(((Short) value).shortValue());
        else if (value instanceof Character)
            writeChar(((Character) value).charValue());
        else if (value instanceof Integer)
            writeInt(((Integer) value).intValue());
        else if (value instanceof Long)
            writeLong(((Long) value).longValue());
        else if (value instanceof Float)
            writeFloat(((Float) value).floatValue());
        else if (value instanceof Double)
            writeDouble(((Double) value).doubleValue());
        else if (value instanceof String)
            writeUTF((String) value);
        else if (value instanceof byte[])
            writeBytes((byte[]) value);
        else
            throw new MessageFormatException(prAccessor.getString("MSG_INVALID_OBJ_TYPE"));
    }
}
