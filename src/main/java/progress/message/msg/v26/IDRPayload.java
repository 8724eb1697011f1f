/*
 * Encodes and decodes an in-doubt resolution payload: the subtype, three flags packed into one
 * byte, and six optional lists of tracking numbers. The lists are held in one array whose index
 * order, given by the constants, is also their order on the wire. Each setter stores the caller's
 * list rather than a copy and calls changed(), so the encoding is rebuilt.
 */
package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import progress.message.msg.IIDRHandle;

/**
 * The payload of an in-doubt resolution mgram (type 23): byte subtype (1 initiate, 2 answer,
 * 3 ack), byte flags (0x01 more, 0x02 sender has doubt, 0x04 response required), then the lists
 * DNR pub/sub, DNR PTP, UGA pub/sub, UGA PTP, PREQ, PREP, each an int count (-1 for none) and
 * that many tracking numbers (long).
 */
public class IDRPayload extends Payload implements IIDRHandle
{
    private byte m_subType;
    private boolean m_more;
    private boolean m_senderHasDoubt;
    private boolean m_responseRequired;
    /**
     * A null slot means the list is absent and is written as count -1, which is distinct from an
     * empty list written as count 0.
     */
    private List[] m_lists = new List[6];

    private static final int DNR_PUBSUB = 0, DNR_PTP = 1, UGA_PUBSUB = 2, UGA_PTP = 3, PREQ = 4, PREP = 5;

    public IDRPayload(Mgram mgram) {
        super(mgram);
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeByte(m_subType);
        out.writeByte((m_more ? 0x01 : 0) | (m_senderHasDoubt ? 0x02 : 0) | (m_responseRequired ? 0x04 : 0));
        for (int i = 0; i < m_lists.length; i++) {
            if (m_lists[i] == null) {
                out.writeInt(-1);
                continue;
            }
            out.writeInt(m_lists[i].size());
            for (Iterator it = m_lists[i].iterator(); it.hasNext(); )
                out.writeLong(((Number)it.next()).longValue());
        }
    }

    protected void readFields(DataInputStream in) throws IOException {
        m_subType = in.readByte();
        int flags = in.readUnsignedByte();
        m_more = (flags & 0x01) != 0;
        m_senderHasDoubt = (flags & 0x02) != 0;
        m_responseRequired = (flags & 0x04) != 0;
        for (int i = 0; i < m_lists.length; i++) {
            int n = in.readInt();
            // A negative count restores an absent list as null, and a count of 0 gives an empty
            // list.
            m_lists[i] = n < 0 ? null : new ArrayList(n);
            for (int j = 0; j < n; j++)
                m_lists[i].add(Long.valueOf(in.readLong()));
        }
    }

    protected Payload copy(Mgram mgram) {
        IDRPayload p = (IDRPayload)super.copy(mgram);
        // Cloning the array gives the copy its own slots, so a setter on the copy does not replace
        // the original's lists; the List objects themselves stay shared.
        p.m_lists = (List[])m_lists.clone();
        return p;
    }

    public IIDRHandle getIDRHandle() { return this; }

    public byte getSubType() { return m_subType; }
    public void setSubType(byte subType) { m_subType = subType; changed(); }
    public void setMore(boolean more) { m_more = more; changed(); }
    public void setSenderHasDoubt(boolean doubt) { m_senderHasDoubt = doubt; changed(); }
    public void setResponseRequired(boolean required) { m_responseRequired = required; changed(); }
    public void setDNRPubSub(List l) { m_lists[DNR_PUBSUB] = l; changed(); }
    public void setDNRPTP(List l) { m_lists[DNR_PTP] = l; changed(); }
    public void setUGAPubSub(List l) { m_lists[UGA_PUBSUB] = l; changed(); }
    public void setUGAPTP(List l) { m_lists[UGA_PTP] = l; changed(); }
    public void setPREQ(List l) { m_lists[PREQ] = l; changed(); }
    public void setPREP(List l) { m_lists[PREP] = l; changed(); }

    public String summaryString() {
        String[] names = { "DNRPS", "DNRPTP", "UGAPS", "UGAPTP", "PREQ", "PREP" };
        StringBuffer sb = new StringBuffer("sub=" + m_subType + (m_more ? ",more" : "")
                                           + (m_senderHasDoubt ? ",doubt" : "") + (m_responseRequired ? ",resp" : ""));
        for (int i = 0; i < m_lists.length; i++)
            if (m_lists[i] != null)
                sb.append(',').append(names[i]).append('=').append(m_lists[i]);
        return sb.toString();
    }
}
