/*
 * Holds the content of a generic mgram: pre-body delivery fields, optional sideband data, an
 * optional body, and a routing bit field with an optional comma-separated hop list, written and
 * read in that order by writeFields and readFields. The pre-body is cached in encoded form.
 * Setters of pre-body fields go through fieldChanged, which drops that cache before marking the
 * payload changed, while body, sideband and routing setters only call changed(). Sideband data is
 * held as an object, an encoded buffer or both, and a flag marks an object handed out for change
 * so it is re-encoded on every write. As an operation container it also keeps a list of sub mgrams
 * outside its own encoding.
 */
package progress.message.msg.v26;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IRoutingHandle;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * The payload of messages and of every type without its own payload class. Layout:
 * <pre>
 *  pre-body:  byte flags (0x01 guaranteed, 0x02 txn, 0x04 subject, 0x08 reply subject,
 *                         0x10 operation type, 0x20 ID)
 *             [long guaranteed tracking] [int txn id] [subject] [reply subject]
 *             int reply format, int reply priority, [int operation type] [16 bytes ID]
 *  sideband:  int length, or -1 for none; the SidebandData encoding (which starts with the length)
 *  body:      int length, or -1 for none; the bytes
 *  routing:   int bit field 1 (0x01 routing, 0x02 GSA publication, 0x04 non-persistent replicated,
 *             0x08 undelivered destination), [routing string (writeUTF), hops separated by ',']
 * </pre>
 * A subject is a kind byte, then for kind 2 the subject's serialized form (address format 4 and 5,
 * which carries its tracking number) and for kind 1 its UTF form.
 */
public class DefaultPayload extends Payload implements IRoutingHandle, IOperationHandle
{
    /**
     * Presence flags of the pre-body's first byte. Each set flag means its optional field follows,
     * in the order writePreBody writes them.
     */
    private static final int F_GUAR = 0x01;
    private static final int F_TXN = 0x02;
    private static final int F_SUBJECT = 0x04;
    private static final int F_REPLY = 0x08;
    private static final int F_OPTYPE = 0x10;
    private static final int F_ID = 0x20;

    /**
     * Bits of bit field 1. B_ROUTING is not kept up by any setter; getBitField1 derives it from
     * whether m_routing is set.
     */
    private static final int B_ROUTING = 0x01;
    private static final int B_GSA = 0x02;
    private static final int B_NP_REPLICATED = 0x04;
    private static final int B_UNDELIVERED = 0x08;

    private ISubject m_subject;
    private ISubject m_replySubject;
    /**
     * The default of 5 is a serialized-subject format, so a reply subject is written serialized
     * unless the format is set below 4.
     */
    private int m_replyFormat = 5;
    private int m_replyPriority;
    /**
     * -1 means no operation type. The value is then left out of the pre-body and F_OPTYPE stays
     * clear.
     */
    private int m_opType = -1;
    private byte[] m_id;

    private byte[] m_body;

    private ISidebandData m_sideband;
    /**
     * The encoded sideband, held alongside or instead of m_sideband. getSidebandBytes rebuilds it
     * from the object when needed.
     */
    private byte[] m_sidebandBuffer;
    // the sideband object was handed out for change: encode it anew each time
    private boolean m_sidebandOut;

    private int m_bitField1;
    private String m_routing;

    /**
     * Cached encoded pre-body. It becomes null after any pre-body field changes and is rebuilt
     * lazily by getRawPreBody.
     */
    private byte[] m_preBody;
    private byte[] m_padBuffer;
    private boolean m_encrypted;

    // sub mgrams of an operation container; the converter writes them after the mgram
    private LinkedList m_mgramList;

    public DefaultPayload(Mgram mgram) {
        super(mgram);
    }

    protected Payload copy(Mgram mgram) {
        DefaultPayload p = (DefaultPayload)super.copy(mgram);
        // The copy never counts as having handed out its sideband, and it re-encodes its pre-body
        // on demand.
        p.m_sidebandOut = false;
        p.m_preBody = null;
        if (m_sidebandOut || (m_sideband != null && m_sidebandBuffer == null)) {
            // the copy gets its own sideband, so a change on either side stays there
            p.m_sidebandBuffer = m_sideband.getNewByteArray();
            p.m_sideband = null;
        }
        // The list is copied so that adding to one payload's list leaves the other's alone; the
        // sub mgrams in it are the same objects.
        if (m_mgramList != null)
            p.m_mgramList = new LinkedList(m_mgramList);
        return p;
    }

    public byte[] toByteArray() {
        // A handed-out sideband may have been changed in place without notice, so changed() is
        // called before the base encoding is taken.
        if (m_sidebandOut)
            changed();
        return super.toByteArray();
    }

    private boolean isSerializedSubjectFormat(int format) {
        // Formats 4 and 5 write the subject in serialized form, which carries its tracking number.
        return format == 4 || format == 5;
    }

    private int subjectFormat() {
        // Without an owning mgram, format 5 is assumed.
        return m_mgram != null ? m_mgram.getSubjectFormat() : 5;
    }

    private static void writeSubject(DataOutputStream out, ISubject s, boolean serialized) throws IOException {
        // Kind byte 2 marks the serialized form and 1 the UTF form, and readSubject branches on
        // it.
        if (serialized) {
            out.writeByte(2);
            s.writeToStream(out);
        } else {
            out.writeByte(1);
            out.write(s.getSubjectUTF());
        }
    }

    private static ISubject readSubject(DataInputStream in) throws IOException {
        // Any kind other than 2 is read as the UTF form.
        if (in.readByte() == 2)
            return Subject.createFromStream(in);
        Subject s = new Subject();
        s.initSubjectUTF(StreamUtil.readUTFString(in));
        return s;
    }

    private void writePreBody(DataOutputStream out) throws IOException {
        // A subject that is present but not set is left out, and F_SUBJECT stays clear.
        boolean hasSubject = m_subject != null && m_subject.isSubjectSet();
        // The flag byte must agree with the optional fields written below, since readPreBody reads
        // a field only when its flag is set.
        out.writeByte((m_mgram != null && m_mgram.isGuarenteedInternal() ? F_GUAR : 0)
                      | (m_mgram != null && m_mgram.hasTxn() ? F_TXN : 0)
                      | (hasSubject ? F_SUBJECT : 0) | (m_replySubject != null ? F_REPLY : 0)
                      | (m_opType != -1 ? F_OPTYPE : 0) | (m_id != null ? F_ID : 0));
        // Whether tracking and the txn id are present comes from the owning mgram, not from the
        // field values. Without an mgram neither is written.
        if (m_mgram != null && m_mgram.isGuarenteedInternal())
            out.writeLong(m_guarTracking);
        if (m_mgram != null && m_mgram.hasTxn())
            out.writeInt(m_txnId);
        if (hasSubject)
            writeSubject(out, m_subject, isSerializedSubjectFormat(subjectFormat()));
        if (m_replySubject != null)
            writeSubject(out, m_replySubject, m_replyFormat >= 4);
        out.writeInt(m_replyFormat);
        out.writeInt(m_replyPriority);
        if (m_opType != -1)
            out.writeInt(m_opType);
        if (m_id != null)
            out.write(m_id, 0, Mgram.ID_LEN);
    }

    private void readPreBody(DataInputStream in) throws IOException {
        int flags = in.readUnsignedByte();
        // Absent optional fields are reset to 0, null or -1, so nothing from an earlier decode
        // survives.
        m_guarTracking = (flags & F_GUAR) != 0 ? in.readLong() : 0;
        m_txnId = (flags & F_TXN) != 0 ? in.readInt() : 0;
        m_subject = (flags & F_SUBJECT) != 0 ? readSubject(in) : null;
        m_replySubject = (flags & F_REPLY) != 0 ? readSubject(in) : null;
        m_replyFormat = in.readInt();
        m_replyPriority = in.readInt();
        m_opType = (flags & F_OPTYPE) != 0 ? in.readInt() : -1;
        if ((flags & F_ID) != 0) {
            m_id = new byte[Mgram.ID_LEN];
            in.readFully(m_id);
        } else {
            m_id = null;
        }
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        // The cached pre-body goes out as it is, so bytes given to setPreBodyBuffer are written
        // unchanged.
        out.write(getRawPreBody());
        byte[] sb = getSidebandBytes();
        // -1 means no sideband and differs from an empty one of length 0. The body below uses the
        // same rule.
        if (sb == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(sb.length);
            out.write(sb);
        }
        if (m_body == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(m_body.length);
            out.write(m_body);
        }
        // Bit 0x01 of this value tells readFields whether a routing string follows.
        out.writeInt(getBitField1());
        if (m_routing != null)
            out.writeUTF(m_routing);
    }

    protected void readFields(DataInputStream in) throws IOException, EMgramFormatError {
        readPreBody(in);
        // The cache is dropped so the pre-body is re-encoded from the fields just read.
        m_preBody = null;
        int len = in.readInt();
        // The sideband comes back as a raw buffer only; getSidebandDataReadOnly decodes it on
        // first access.
        m_sideband = null;
        m_sidebandOut = false;
        m_sidebandBuffer = null;
        if (len >= 0) {
            m_sidebandBuffer = new byte[len];
            in.readFully(m_sidebandBuffer);
        }
        len = in.readInt();
        m_body = null;
        if (len >= 0) {
            m_body = new byte[len];
            in.readFully(m_body);
        }
        m_bitField1 = in.readInt();
        m_routing = (m_bitField1 & B_ROUTING) != 0 ? in.readUTF() : null;
    }

    // ----- pre-body, pad, encryption (Mgram.serialize / unserialize) -----

    public byte[] getRawPreBody() {
        // Writing to a ByteArrayOutputStream does not fail in practice, so an IOException is
        // turned into an unchecked exception.
        if (m_preBody == null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
                DataOutputStream out = new DataOutputStream(bos);
                writePreBody(out);
                out.flush();
                m_preBody = bos.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return m_preBody;
    }

    public int getPreBodyLength() { return getRawPreBody().length; }

    public void setPreBodyBuffer(byte[] preBody) {
        try {
            // The fields are decoded first, so malformed bytes throw before the cache is touched.
            // After that, the given array itself becomes the cached pre-body.
            readPreBody(new DataInputStream(new ByteArrayInputStream(preBody)));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
        m_preBody = preBody;
        changed();
    }

    /** The pre-body was just set from its encoded form and is kept as it is. */
    public void unsetDirtyFlagInPrebody() {
        // Caches an encoding of the current fields if none is held; an existing cache is kept as
        // it is.
        getRawPreBody();
    }

    protected void fieldChanged() {
        // Pre-body fields live in the cached encoding, so the cache is dropped before the payload
        // is marked changed.
        m_preBody = null;
        changed();
    }

    public byte[] getPadBuffer() { return m_padBuffer; }
    public void setPadBuffer(byte[] pad) { m_padBuffer = pad; }

    public boolean isEncrypted() { return m_encrypted; }
    public void setEncrypted() { m_encrypted = true; }

    public void encryptMessageWithMessageKey(IMessageProtection zc) throws ESecurityGeneralException {
        throw invalid();
    }

    // ----- guaranteed, txn -----

    public void setGuarenteed(long tracking) { m_guarTracking = tracking; fieldChanged(); }
    /**
     * writePreBody takes the presence of a txn id from m_mgram.hasTxn(), not from this value.
     */
    public void setTxn(int txnId) { m_txnId = txnId; fieldChanged(); }
    public void removeTxn() { m_txnId = 0; fieldChanged(); }

    // ----- subject and request/reply -----

    public ISubject getSubject() { return m_subject; }

    public void setSubject(ISubject subject, boolean formatChanged) {
        // The written form of the subject follows the mgram's subject format when the pre-body is
        // next encoded.
        m_subject = subject;
        fieldChanged();
    }

    public ISubject getReplySubject() { return m_replySubject; }

    public int getReplyFormat() { return m_replyFormat; }
    public void setReplyFormat(int format) { m_replyFormat = format; fieldChanged(); }

    public int getReplyPriority() { return m_replyPriority; }
    public void setReplyPriority(int priority) { m_replyPriority = priority; fieldChanged(); }

    /**
     * The reply subject is the requester's address carrying the request's tracking number, which
     * the reply takes over as its subject (Mgram.setReply) and reads back (Mgram.getReplyTracking).
     */
    public void setRequest(int tracking, String clientId) {
        // The tracking number is stored in the reply subject. A reply format below 4 is raised to
        // 5 so the subject is written serialized and its tracking number survives encoding.
        m_replySubject = new Subject(clientId).assignTrackingNumbers(tracking, (byte)0);
        if (m_replyFormat < 4)
            m_replyFormat = 5;
        fieldChanged();
    }

    public boolean canHaveReplyTracking() { return m_subject != null; }

    // ----- body -----

    public boolean hasBody() { return m_body != null; }
    public byte[] getRawBodyBuffer() { return m_body; }
    public int getBodyLength() { return m_body == null ? 0 : m_body.length; }

    public void setBody(byte[] body, int len) {
        if (body == null) {
            m_body = null;
        } else if (len == body.length) {
            // When len equals the array length the caller's array is kept, so later writes to it
            // change the body. Otherwise the first len bytes are copied: a 100-byte buffer with
            // len 40 gives a new 40-byte body.
            m_body = body;
        } else {
            m_body = new byte[len];
            System.arraycopy(body, 0, m_body, 0, len);
        }
        changed();
    }

    private void appendBody(byte[] b, int off, int len) {
        int old = m_body == null ? 0 : m_body.length;
        // Each append builds a new array of the old length plus len, so n single-byte writes copy
        // the body n times.
        byte[] nb = new byte[old + len];
        if (old > 0)
            System.arraycopy(m_body, 0, nb, 0, old);
        System.arraycopy(b, off, nb, old, len);
        m_body = nb;
        changed();
    }

    /** Writes append to the body. */
    public ObjectOutput getPayloadOutputStreamHandle() {
        // Writes on the returned stream go straight into appendBody, one call per write.
        return new BodyOutput(new OutputStream() {
            public void write(int b) { appendBody(new byte[] { (byte)b }, 0, 1); }
            public void write(byte[] b, int off, int len) { appendBody(b, off, len); }
        });
    }

    /** Reads the body from its start. */
    public ObjectInput getPayloadInputStreamHandle() {
        // The stream reads the array held at this moment. Appends replace m_body with a new array,
        // so they do not show in a stream already open.
        return new BodyInput(new ByteArrayInputStream(m_body == null ? new byte[0] : m_body));
    }

    private static final class BodyOutput extends DataOutputStream implements ObjectOutput {
        BodyOutput(OutputStream os) { super(os); }
        public void writeObject(Object o) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(o);
            oos.close();
            // Each object is framed as an int length followed by standard Java serialization
            // bytes, which BodyInput.readObject reads back.
            writeInt(bos.size());
            write(bos.toByteArray());
        }
    }

    private static final class BodyInput extends DataInputStream implements ObjectInput {
        BodyInput(ByteArrayInputStream is) { super(is); }
        public Object readObject() throws ClassNotFoundException, IOException {
            // Reads the length prefix and then exactly that many bytes, so each object gets its
            // own ObjectInputStream.
            byte[] b = new byte[readInt()];
            readFully(b);
            return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
        }
    }

    // ----- ID -----

    public byte[] getID() { return m_id; }
    public void setID(byte[] id) { m_id = id; fieldChanged(); }
    public void clearID() { m_id = null; fieldChanged(); }

    // ----- sideband data -----

    private byte[] getSidebandBytes() {
        // The object is re-encoded when it is handed out for change or has no buffer yet;
        // otherwise the existing buffer is reused.
        if (m_sideband != null && (m_sidebandOut || m_sidebandBuffer == null))
            m_sidebandBuffer = m_sideband.getNewByteArray();
        return m_sidebandBuffer;
    }

    public boolean hasSidebandData() { return m_sideband != null || m_sidebandBuffer != null; }

    public ISidebandData getSidebandDataReadOnly() {
        // The buffer is decoded once and the object kept. The buffer stays as well, so encoding
        // reuses it until the object is handed out.
        if (m_sideband == null && m_sidebandBuffer != null) {
            SidebandData sd = new SidebandData();
            sd.fromByteArray(m_sidebandBuffer, 0);
            m_sideband = sd;
        }
        return m_sideband;
    }

    public ISidebandData getSidebandData() {
        ISidebandData sd = getSidebandDataReadOnly();
        if (sd != null) {
            // An object handed out for change may change in place, so from now on every write
            // re-encodes it.
            m_sidebandOut = true;
            changed();
        }
        return sd;
    }

    public void setSidebandData(ISidebandData sbd) {
        m_sideband = sbd;
        m_sidebandBuffer = null;
        // A newly set object counts as handed out, so it is re-encoded at every write.
        m_sidebandOut = sbd != null;
        changed();
    }

    public void setSidebandBuffer(byte[] buf) {
        // The buffer replaces any object, and it is decoded only when asked for.
        m_sidebandBuffer = buf;
        m_sideband = null;
        m_sidebandOut = false;
        changed();
    }

    public byte[] getRawSidebandBuffer() { return getSidebandBytes(); }

    public void createSidebandDataIfNeeded() {
        if (!hasSidebandData())
            setSidebandData(new SidebandData());
    }

    // ----- routing and bit field 1 -----

    public int getBitField1() { return (m_bitField1 & ~B_ROUTING) | (m_routing != null ? B_ROUTING : 0); }

    private void setBit(int bit, boolean b) {
        // Sets or clears one bit. Setting B_NP_REPLICATED on 0x02 gives 0x06, and clearing it
        // again gives 0x02.
        m_bitField1 = b ? (m_bitField1 | bit) : (m_bitField1 & ~bit);
        changed();
    }

    public void setGSAPublication(boolean b) { setBit(B_GSA, b); }
    public boolean isNonPersistentReplicated() { return (m_bitField1 & B_NP_REPLICATED) != 0; }
    public void setNonPersistentReplicated(boolean b) { setBit(B_NP_REPLICATED, b); }
    public boolean hasUndeliveredDestination() { return (m_bitField1 & B_UNDELIVERED) != 0; }
    public void setUndeliveredDestination(boolean b) { setBit(B_UNDELIVERED, b); }

    public boolean supportsRouting() { return true; }
    public IRoutingHandle getRoutingHandle() { return this; }

    /** The next hop. */
    public String getRouting() {
        // The next hop is the text before the first comma: for "a,b,c" it is "a".
        if (m_routing == null)
            return null;
        int i = m_routing.indexOf(',');
        return i < 0 ? m_routing : m_routing.substring(0, i);
    }

    public void setRouting(String routing) {
        // An empty string is stored as null, so no routing string is written and the routing bit
        // stays clear.
        m_routing = (routing == null || routing.length() == 0) ? null : routing;
        changed();
    }

    public Vector getAllRouting() {
        Vector v = new Vector();
        if (m_routing != null) {
            // StringTokenizer skips empty tokens, so "a,,b" gives two hops.
            for (StringTokenizer st = new StringTokenizer(m_routing, ","); st.hasMoreTokens(); )
                v.addElement(st.nextToken());
        }
        return v;
    }

    public String getAllRoutingString() { return m_routing; }

    public boolean isMultiHopRouting() { return m_routing != null && m_routing.indexOf(',') >= 0; }

    /** Drops the next hop if it is node. */
    public void removeNextRouting(String node) {
        // The hop is dropped only when node equals the next hop. For "a,b,c" and node "a" the
        // routing becomes "b,c", and "a" alone becomes null.
        if (node != null && node.equals(getRouting())) {
            int i = m_routing.indexOf(',');
            setRouting(i < 0 ? null : m_routing.substring(i + 1));
        }
    }

    // ----- operation container (type 25) -----

    public IOperationHandle getOperationHandle() { return this; }

    public int getOperationType() { return m_opType; }
    public void setOperationType(int opType) { m_opType = opType; fieldChanged(); }

    /**
     * Adding does not call changed(), since writeFields does not encode the list.
     */
    public void addMgram(IMgram m) {
        if (m_mgramList == null)
            m_mgramList = new LinkedList();
        m_mgramList.add(m);
    }

    public LinkedList getMgramList() { return m_mgramList; }

    public boolean contains(Mgram mgram) {
        if (m_mgramList != null) {
            for (int i = 0; i < m_mgramList.size(); i++) {
                // Each sub mgram's own contains decides, so a match nested in a sub container also
                // counts.
                if (((Mgram)m_mgramList.get(i)).contains(mgram))
                    return true;
            }
        }
        return false;
    }

    /**
     * These pass the list as it is to the base helpers; it is null when no sub mgram was added.
     */
    public int getMgramListMemoryLength() { return getMgramListMemoryLength(m_mgramList); }
    public int getMgramListNetworkLength() { return getMgramListNetworkLength(m_mgramList); }
    public int getMgramListSerializedLength() { return getMgramListSerializedLength(m_mgramList); }

    public void macMgramListHeadersWithMessageKey(IMessageProtection zc) throws ESecurityGeneralException {
        macMgramListHeadersWithMessageKey(m_mgramList, zc);
    }

    public void macMgramListMessagesWithMessageKey(IMessageProtection zc) throws ESecurityGeneralException {
        macMgramListMessagesWithMessageKey(m_mgramList, zc);
    }

    public void dump() {
        super.dump();
        progress.message.zclient.SessionConfig.getLog().println(
            "  subject=" + (m_subject != null ? m_subject.getSubjectString() : null)
            + " replySubject=" + (m_replySubject != null ? m_replySubject.getSubjectString() : null)
            + " replyFormat=" + m_replyFormat + " replyPriority=" + m_replyPriority + " opType=" + m_opType
            + " body=" + getBodyLength() + " sideband=" + hasSidebandData() + " routing=" + m_routing
            + " bitField1=" + getBitField1() + " subMgrams=" + (m_mgramList != null ? m_mgramList.size() : 0));
    }

    public int memoryLength() {
        // A decoded sideband object adds a flat 64 to the encoded length.
        return length() + (m_sideband != null ? 64 : 0);
    }
}
