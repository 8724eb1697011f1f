/*
 * Carries the fields of one transaction request and writes or reads them in a fixed binary order.
 * writeFields and readFields mirror each other field for field. A flags byte records the two
 * booleans and which of the two optional strings follow. The payload is also its own
 * ITXNRequestHandle, and opStr and summaryString render it as text.
 */
package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.MgramConstants;

/**
 * The payload of a transaction request (type 8, not a reply). Layout: short subtype
 * (MgramConstants.TX_REQUEST_*), int tid, int reply tracking, long client ID (18 bytes), byte flags
 * (0x01 xonce, 0x02 chained, 0x04 transaction ID, 0x08 channel ID), [transaction ID (writeUTF)],
 * long lifespan, int channel state, [channel ID (writeUTF)]. The broker answers with a reply whose
 * body is short status, int reply tracking, int tid.
 */
public class TXNRequestPayload extends Payload implements ITXNRequestHandle
{
    /**
     * Subtype compared with the MgramConstants.TX_REQUEST_* values in opStr; values without a name
     * print as their number.
     */
    private short m_type;
    private boolean m_xonce;
    private boolean m_chained;
    private int m_tid;
    private int m_replyTracking;
    private long m_clientId;
    /**
     * Optional: when null it is not written and flag 0x04 stays clear.
     */
    private String m_transactionId;
    private long m_lifespan;
    private int m_channelState;
    /**
     * Optional like the transaction ID, but it is encoded last, after the channel state.
     */
    private String m_channelID;

    public TXNRequestPayload(Mgram mgram) {
        super(mgram);
    }

    /**
     * The fixed fields take 2+4+4+8 = 18 bytes; with the flags byte, lifespan and channel state, a
     * request with no strings is 31 bytes.
     */
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeShort(m_type);
        out.writeInt(m_tid);
        out.writeInt(m_replyTracking);
        out.writeLong(m_clientId);
        // Example: xonce set and only a channel ID present gives 0x01|0x08 = 0x09, so the reader
        // skips the transaction ID and reads the channel ID after the channel state.
        out.writeByte((m_xonce ? 0x01 : 0) | (m_chained ? 0x02 : 0) | (m_transactionId != null ? 0x04 : 0)
                      | (m_channelID != null ? 0x08 : 0));
        // writeUTF uses a two-byte length, so a string longer than 65535 encoded bytes throws
        // UTFDataFormatException.
        if (m_transactionId != null)
            out.writeUTF(m_transactionId);
        out.writeLong(m_lifespan);
        out.writeInt(m_channelState);
        if (m_channelID != null)
            out.writeUTF(m_channelID);
    }

    /**
     * Must read in exactly writeFields' order; the flag bits, not the data, decide whether each
     * optional string is read, and absent ones become null.
     */
    protected void readFields(DataInputStream in) throws IOException {
        m_type = in.readShort();
        m_tid = in.readInt();
        m_replyTracking = in.readInt();
        m_clientId = in.readLong();
        int flags = in.readUnsignedByte();
        m_xonce = (flags & 0x01) != 0;
        m_chained = (flags & 0x02) != 0;
        m_transactionId = (flags & 0x04) != 0 ? in.readUTF() : null;
        m_lifespan = in.readLong();
        m_channelState = in.readInt();
        m_channelID = (flags & 0x08) != 0 ? in.readUTF() : null;
    }

    /**
     * The payload object serves as its own handle, so changes made through the handle change this
     * payload.
     */
    public ITXNRequestHandle getTXNRequestHandle() { return this; }

    public short getType() { return m_type; }
    /**
     * Every setter stores the value and then calls changed(); a new setter needs the same call to
     * match the others.
     */
    public void setType(short type) { m_type = type; changed(); }
    public void setXonce(boolean xonce) { m_xonce = xonce; changed(); }
    public void setChained(boolean chained) { m_chained = chained; changed(); }
    public int getTID() { return m_tid; }
    public void setTID(int tid) { m_tid = tid; changed(); }
    public int getReplyTracking() { return m_replyTracking; }
    public void setReplyTracking(int replyTracking) { m_replyTracking = replyTracking; changed(); }
    public void setClientId(long clientId) { m_clientId = clientId; changed(); }
    public void setTransactionId(String transactionId) { m_transactionId = transactionId; changed(); }
    public void setLifespan(long lifespan) { m_lifespan = lifespan; changed(); }
    public void setChannelState(int channelState) { m_channelState = channelState; changed(); }
    public void setChannelID(String channelID) { m_channelID = channelID; changed(); }
    public String getTransactionId() { return m_transactionId; }
    public long getLifespan() { return m_lifespan; }
    public int getChannelState() { return m_channelState; }
    public String getChannelID() { return m_channelID; }

    public String opStr() {
        switch (m_type) {
        case MgramConstants.TX_REQUEST_COMMIT_SUBTYPE: return "COMMIT";
        case MgramConstants.TX_REQUEST_ABORT_SUBTYPE: return "ABORT";
        case MgramConstants.TX_REQUEST_BEGIN_SUBTYPE: return "BEGIN";
        case MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE: return "COMMIT_NO_DUP";
        case MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE: return "COMMIT_CHANNEL_NO_DUP";
        case MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE: return "DELETE_CHANNEL_NO_DUP";
        case MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE: return "UPDATE_CHANNEL_NO_DUP";
        default: return Short.toString(m_type);
        }
    }

    /**
     * The channel state is printed only when a channel ID is present, though it is always encoded.
     */
    public String summaryString() {
        return opStr() + ",tid=" + m_tid + ",tr=" + m_replyTracking + ",cid=" + m_clientId
            + (m_xonce ? ",xonce" : "") + (m_chained ? ",chained" : "")
            + (m_transactionId != null ? ",id=" + m_transactionId : "")
            + (m_channelID != null ? ",channel=" + m_channelID + ",state=" + m_channelState : "");
    }
}
