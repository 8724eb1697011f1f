/*
 * Holds a message as an optional subject and a growable byte body that is both written and read in
 * DataOutput/DataInput form. Writes append at m_length and reads advance m_pos, and neither moves
 * the other. The body array can be larger than the bytes written, so m_length, not the array size,
 * bounds every read and copy. protectedClone lets copies share one array, and m_shared makes
 * ensure copy it before any write, so a write on one side does not show in the other. Strings and
 * objects are framed with length prefixes that readUTF and readObject expect.
 */
package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import progress.message.util.ArrayUtil;

/**
 * A message: a subject and a body of bytes. Writes append to the body, reads go on from a read
 * position that starts at 0, in the formats of DataOutput / DataInput.
 */
public class Message implements IMessage, DataInput, DataOutput, Cloneable
{
    /**
     * Either a Subject built from a string or one passed in; length() adds its UTF length to the
     * body's.
     */
    private ISubject m_subject = null;
    /**
     * Its capacity may exceed m_length once ensure has grown it, and after setBody it is the
     * caller's array itself.
     */
    private byte[] m_body = null;
    /**
     * Count of valid body bytes; every write appends here.
     */
    private int m_length = 0;
    /**
     * Read position, from 0 to m_length; need() throws EOFException rather than let a read pass
     * m_length.
     */
    private int m_pos = 0;
    /** True while m_body is shared with a clone; the next write copies it first. */
    private boolean m_shared = false;

    public Message()
    {
    }

    public Message(String subject)
    {
        setSubject(subject);
    }

    public Message(byte[] body)
    {
        setBody(body);
    }

    public ISubject getSubject()
    {
        return m_subject;
    }

    public void setSubject(ISubject subject)
    {
        m_subject = subject;
    }

    public void setSubject(String subject)
    {
        // A null string clears the subject rather than building an empty Subject.
        m_subject = (subject == null) ? null : new Subject(subject);
    }

    public boolean isSubjectSet()
    {
        return m_subject != null && m_subject.isSubjectSet();
    }

    /** A copy of the body. */
    public byte[] getBody()
    {
        // The copy is exactly m_length long, so spare capacity is left out; with no body it is an
        // empty array, not null.
        byte[] b = new byte[m_length];
        if (m_body != null)
            System.arraycopy(m_body, 0, b, 0, m_length);
        return b;
    }

    /** Takes the array as the body (not copied) and reads from its start. */
    public void setBody(byte[] body)
    {
        // The array is full (m_length equals its size), so the next write makes ensure allocate a
        // new one and the caller's array is not written into; e.g. a 10-byte body grows to
        // capacity 20 on write(1).
        m_body = body;
        m_length = (body == null) ? 0 : body.length;
        m_pos = 0;
        m_shared = false;
    }

    public byte[] getRawBody()
    {
        // The array itself, possibly shared with a protectedClone and longer than the body; only
        // the first getRawBodyLength() bytes are valid.
        return m_body;
    }

    public int getRawBodyLength()
    {
        return m_length;
    }

    public int length()
    {
        return m_length + (m_subject == null ? 0 : m_subject.getSubjectUTFLength());
    }

    /** Sets the read position back to the start of the body. */
    public void reset()
    {
        m_pos = 0;
    }

    /** A copy with its own body. */
    public Object clone()
    {
        // super.clone copies m_pos, m_length and the subject reference, so the copy keeps the
        // current read position and shares the subject object.
        Message m = (Message) shallowCopy();
        if (m_body != null) {
            // The new array is trimmed to m_length, dropping spare capacity.
            m.m_body = new byte[m_length];
            System.arraycopy(m_body, 0, m.m_body, 0, m_length);
        }
        m.m_shared = false;
        return m;
    }

    /**
     * A copy that shares the body until either side writes, with its own read position at the
     * start of the body.
     */
    public IMessage protectedClone()
    {
        Message m = (Message) shallowCopy();
        m.m_pos = 0;
        // Marking both sides shared means whichever writes first gets its own array in ensure,
        // while the other keeps the original bytes.
        m.m_shared = true;
        m_shared = true;
        return m;
    }

    private Object shallowCopy()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new progress.message.util.EAssertFailure(e);
        }
    }

    // ---------------------------------------------------------------- writing

    private void ensure(int more)
    {
        int need = m_length + more;
        // A new array is made when there is none, when it is shared, or when it is too small; its
        // capacity starts at the old size (or 64) and doubles until it fits, e.g. a 64-byte array
        // holding 60 bytes with 10 more to write becomes 128.
        if (m_body == null || m_shared || need > m_body.length) {
            int cap = (m_body == null || m_body.length == 0) ? 64 : m_body.length;
            while (cap < need)
                cap *= 2;
            byte[] b = new byte[cap];
            if (m_body != null)
                System.arraycopy(m_body, 0, b, 0, m_length);
            m_body = b;
            m_shared = false;
        }
    }

    public void write(int b)
    {
        ensure(1);
        m_body[m_length++] = (byte) b;
    }

    public void write(byte[] b)
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len)
    {
        ensure(len);
        System.arraycopy(b, off, m_body, m_length, len);
        m_length += len;
    }

    public void writeBoolean(boolean v)
    {
        write(v ? 1 : 0);
    }

    public void writeByte(int v)
    {
        write(v);
    }

    public void writeShort(int v)
    {
        ensure(2);
        ArrayUtil.writeShort(m_body, m_length, (short) v);
        m_length += 2;
    }

    public void writeChar(int v)
    {
        writeShort(v);
    }

    public void writeInt(int v)
    {
        ensure(4);
        ArrayUtil.writeInt(m_body, m_length, v);
        m_length += 4;
    }

    public void writeLong(long v)
    {
        ensure(8);
        ArrayUtil.writeLong(m_body, m_length, v);
        m_length += 8;
    }

    public void writeFloat(float v)
    {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v)
    {
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeBytes(String s)
    {
        // Only the low byte of each char is kept, through the byte cast in write(int).
        for (int i = 0; i < s.length(); i++)
            write(s.charAt(i));
    }

    public void writeChars(String s)
    {
        for (int i = 0; i < s.length(); i++)
            writeChar(s.charAt(i));
    }

    /** DataOutput's form; a string of 64 KB or more (a long text body) is 0xFFFF, an int length and its UTF-8. */
    public void writeUTF(String s) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(s.length() + 2);
        try
        {
            // DataOutputStream writes a two-byte length and modified UTF-8 for encodings up to
            // 65535 bytes and throws UTFDataFormatException for longer ones; the reset leaves the
            // stream empty to mark that case.
            new DataOutputStream(bos).writeUTF(s);
        }
        catch (java.io.UTFDataFormatException e)
        {
            bos.reset();
        }
        // The long form is taken when encoding failed and also when the encoding is exactly 65535
        // bytes, since a 0xFFFF prefix is the marker readUTF reads as the long form; the long form
        // holds standard UTF-8, not modified UTF-8.
        if (bos.size() == 0 || bos.size() == 2 + 0xFFFF)
        {
            byte[] utf = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            writeShort(0xFFFF);
            writeInt(utf.length);
            write(utf);
        }
        else
            write(bos.toByteArray());
    }

    /** Writes a serializable object as its length and its serialized bytes. */
    public void writeObject(Object o) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(o);
        oos.close();
        byte[] b = bos.toByteArray();
        // The int length lets readObject hand exactly these bytes to ObjectInputStream.
        writeInt(b.length);
        write(b);
    }

    // ---------------------------------------------------------------- reading

    private void need(int n) throws EOFException
    {
        // Bounds reads by m_length, not the array size, so spare capacity is never read.
        if (m_pos + n > m_length)
            throw new EOFException();
    }

    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        need(len);
        System.arraycopy(m_body, m_pos, b, off, len);
        m_pos += len;
    }

    public int skipBytes(int n) throws IOException
    {
        // Clamps to the bytes left and to zero, so a negative n gives 0 and a skip past the end
        // stops at m_length.
        int k = Math.max(0, Math.min(n, m_length - m_pos));
        m_pos += k;
        return k;
    }

    public boolean readBoolean() throws IOException
    {
        return readByte() != 0;
    }

    /** The boolean at a position of the body; the read position does not move. */
    public boolean readBooleanAt(int pos) throws IOException
    {
        // An absolute position, checked against m_length rather than the array size.
        if (pos < 0 || pos >= m_length)
            throw new EOFException();
        return m_body[pos] != 0;
    }

    public byte readByte() throws IOException
    {
        need(1);
        return m_body[m_pos++];
    }

    public int readUnsignedByte() throws IOException
    {
        return readByte() & 0xFF;
    }

    public short readShort() throws IOException
    {
        need(2);
        short v = ArrayUtil.readShort(m_body, m_pos);
        m_pos += 2;
        return v;
    }

    public int readUnsignedShort() throws IOException
    {
        return readShort() & 0xFFFF;
    }

    public char readChar() throws IOException
    {
        return (char) readShort();
    }

    public int readInt() throws IOException
    {
        need(4);
        int v = ArrayUtil.readInt(m_body, m_pos);
        m_pos += 4;
        return v;
    }

    public long readLong() throws IOException
    {
        need(8);
        long v = ArrayUtil.readLong(m_body, m_pos);
        m_pos += 8;
        return v;
    }

    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    public String readLine() throws IOException
    {
        if (m_pos >= m_length)
            return null;
        StringBuffer sb = new StringBuffer();
        while (m_pos < m_length) {
            // Each byte becomes one char with no charset decoding.
            char c = (char) (m_body[m_pos++] & 0xFF);
            // A line ends at \n, \r or \r\n and the terminator is consumed; a blank line gives an
            // empty string, while null comes only at the end of the body.
            if (c == '\n')
                break;
            if (c == '\r') {
                if (m_pos < m_length && m_body[m_pos] == '\n')
                    m_pos++;
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public String readUTF() throws IOException
    {
        need(2);
        // Peeks at the prefix without moving m_pos, so the short form can hand the prefix on to
        // DataInputStream.
        int len = ArrayUtil.readShort(m_body, m_pos) & 0xFFFF;
        if (len == 0xFFFF)
        {
            // Long form from writeUTF: step over the marker, then an int count of UTF-8 bytes.
            m_pos += 2;
            int n = readInt();
            need(n);
            String s = new String(m_body, m_pos, n, java.nio.charset.StandardCharsets.UTF_8);
            m_pos += n;
            return s;
        }
        need(2 + len);
        // The stream sees exactly the prefix and its bytes, so DataInputStream.readUTF cannot run
        // past this string.
        String s = new DataInputStream(new ByteArrayInputStream(m_body, m_pos, 2 + len)).readUTF();
        m_pos += 2 + len;
        return s;
    }

    /** Reads an object written by writeObject. */
    public Object readObject() throws IOException, ClassNotFoundException
    {
        int len = readInt();
        need(len);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(m_body, m_pos, len));
        // The position moves past the object before it is deserialized, so it has moved even when
        // readObject throws.
        m_pos += len;
        return ois.readObject();
    }

    public String toString()
    {
        return "Message[" + m_subject + ", " + m_length + " bytes]";
    }
}
