package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.MgramDeliveryContext;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * The dynamic header that follows the static header of every mgram but VERSION (type 4). Layout:
 * <pre>
 *  0     security attribute byte
 *  1-4   message length (length of the payload)
 *  5-8   message pad (cipher padding after the payload, 0 when not encrypted)
 *  9     flags: 0x01 message key, 0x02 digest, 0x04 subject (address format 4)
 *        [short length, message key] [short length, digest] [subject in its serialized form]
 * </pre>
 */
public abstract class DynamicHeader implements IMgramConverterHandle.IDynamicHeader, Cloneable
{
    static final int MESSAGE_LENGTH_OFFSET = 1;
    static final int FIXED_LENGTH = 10;

    private static final int F_KEY = 0x01;
    private static final int F_DIGEST = 0x02;
    private static final int F_SUBJECT = 0x04;

    protected Mgram m_mgram;
    protected byte m_security;
    protected int m_messageLength;
    protected int m_messagePad;
    protected byte[] m_messageKey;
    protected byte[] m_digest;
    protected ISubject m_subject;

    // encoded form; null when a field changed since it was built
    private byte[] m_bytes;
    protected boolean m_protected;

    protected DynamicHeader(Mgram mgram) {
        m_mgram = mgram;
    }

    /** Copies every field of another header; the new header belongs to mgram. */
    protected DynamicHeader(Mgram mgram, DynamicHeader from) {
        m_mgram = mgram;
        m_security = from.m_security;
        m_messageLength = from.m_messageLength;
        m_messagePad = from.m_messagePad;
        m_messageKey = from.m_messageKey;
        m_digest = from.m_digest;
        m_subject = from.m_subject;
    }

    protected final void changed() {
        m_bytes = null;
        if (m_mgram != null)
            m_mgram.resetCachedDynamicHeaderMemLen();
    }

    public byte getSecurity() { return m_security; }
    public void setSecurityAttributeByte(byte security) { m_security = security; changed(); }

    public int getMessageLength() { return m_messageLength; }
    public void setMessageLength(int len) { m_messageLength = len; changed(); }

    public int getMessagePad() { return m_messagePad; }
    public void setMessagePad(int pad) { m_messagePad = pad; changed(); }

    public byte[] getMessageKey() { return m_messageKey; }
    public void setMessageKey(byte[] key) { m_messageKey = key; changed(); }

    public byte[] getDigest() { return m_digest; }
    public void setMessageDigest(byte[] digest) { m_digest = digest; changed(); }

    public ISubject getSubject() { return m_subject; }
    public void setSubject(ISubject subject) { m_subject = subject; changed(); }

    public abstract IMessageProtection getMessageProtection();
    public abstract DynamicHeader getSecureDynamicHeader(IMessageProtection zc);
    public abstract DynamicHeader getNonSecureDynamicHeader();
    protected abstract DynamicHeader copy(Mgram mgram);

    /**
     * Takes the message length from the payload of the mgram, if the header belongs to one.
     */
    public void sync() {
        if (m_mgram != null) {
            int len = m_mgram.getPayloadLength();
            if (len != m_messageLength) {
                m_messageLength = len;
                changed();
            }
        }
    }

    /** The fields were just read from their encoded form: nothing is pending. */
    public void syncDynamicHeader() {
        toByteArray();
    }

    public boolean isDirty() { return m_bytes == null; }

    public void protect() { m_protected = true; }

    public Object clone(Mgram mgram) {
        DynamicHeader dh = copy(mgram);
        if (m_messageKey != null)
            dh.m_messageKey = (byte[])m_messageKey.clone();
        if (m_digest != null)
            dh.m_digest = (byte[])m_digest.clone();
        return dh;
    }

    public DynamicHeader shallowClone(Mgram mgram) {
        DynamicHeader dh = copy(mgram);
        dh.m_protected = m_protected;
        return dh;
    }

    /** Fields are never changed in place, so a protected copy may share them. */
    public DynamicHeader protectedClone(Mgram mgram) {
        DynamicHeader dh = copy(mgram);
        dh.m_protected = true;
        m_protected = true;
        return dh;
    }

    public void initDynamicHeaderFromStream(InputStream is, IMessageProtection zc, ClientSecurityContext securityContext)
        throws IOException, EMgramVersionMismatch
    {
        DataInputStream in = new DataInputStream(is);
        m_security = in.readByte();
        m_messageLength = in.readInt();
        m_messagePad = in.readInt();
        int flags = in.readUnsignedByte();
        m_messageKey = (flags & F_KEY) != 0 ? readArray(in) : null;
        m_digest = (flags & F_DIGEST) != 0 ? readArray(in) : null;
        m_subject = (flags & F_SUBJECT) != 0 ? Subject.createFromStream(in) : null;
        changed();
    }

    private static byte[] readArray(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return b;
    }

    private static void writeArray(DataOutputStream out, byte[] b) throws IOException {
        out.writeShort(b.length);
        out.write(b);
    }

    private byte[] encode(byte[] key, byte[] digest) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(FIXED_LENGTH + 16);
            DataOutputStream out = new DataOutputStream(bos);
            out.writeByte(m_security);
            out.writeInt(m_messageLength);
            out.writeInt(m_messagePad);
            boolean hasSubject = m_subject != null && m_subject.isSubjectSet();
            out.writeByte((key != null ? F_KEY : 0) | (digest != null ? F_DIGEST : 0) | (hasSubject ? F_SUBJECT : 0));
            if (key != null)
                writeArray(out, key);
            if (digest != null)
                writeArray(out, digest);
            if (hasSubject)
                m_subject.writeToStream(out);
            out.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
            throw new IllegalStateException(e);
        }
    }

    public byte[] toByteArray() {
        if (m_bytes == null)
            m_bytes = encode(m_messageKey, m_digest);
        return m_bytes;
    }

    public int length() { return toByteArray().length; }

    public int memoryLength() { return length() + (m_subject != null ? m_subject.getSerializedLength() : 0); }

    /** Only the encoded form can be rebuilt; the fields stay. */
    public void saveMemory() { m_bytes = null; }

    public void writeToStream(OutputStream os, MgramDeliveryContext context) throws IOException {
        sync();
        os.write(toByteArray());
    }

    public void writeToStream(OutputStream os, IMessageProtection zc, MgramDeliveryContext context) throws IOException {
        writeToStream(os, context);
    }

    /**
     * Writes the header with the given encrypted message key and digest in place of its own where
     * they are not null (message-key and session-key sliced delivery).
     */
    public void writeToStream(OutputStream os, IMessageProtection zc, byte[] encryptedMessageKey, byte[] digest,
                              MgramDeliveryContext context) throws IOException {
        sync();
        os.write(encode(encryptedMessageKey != null ? encryptedMessageKey : m_messageKey,
                        digest != null ? digest : m_digest));
    }

    public void dump() {
        PrintStream out = SessionConfig.getLog();
        out.println(getClass().getName() + ": security=" + m_security + " messageLength=" + m_messageLength
                    + " messagePad=" + m_messagePad + " key=" + (m_messageKey != null) + " digest=" + (m_digest != null)
                    + (m_subject != null ? " subject=" + m_subject.getSubjectString() : ""));
    }
}
