/*
 * Converts a PTP flow control payload to and from bytes. writeFields writes the subtype, pub/sub
 * flag, flow subject and routing in one order, and readFields reads them back in the same order.
 * The setters call changed(), so the Payload base rebuilds its cached encoding.
 */
package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import progress.message.msg.IPTPFlowControlHandle;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * The payload of a PTP flow control mgram (type 37): byte subtype (1 block, 2 resume begin,
 * 3 resume answer, 4 resume complete), boolean pub/sub, the flow subject in its serialized form,
 * the routing (writeUTF, empty for none).
 */
public class PTPFlowControlPayload extends Payload implements IPTPFlowControlHandle
{
    private byte m_subType;
    private boolean m_pubSub;
    /**
     * Starts as a subject with an empty name so that writeFields has a subject to write before
     * setFlowSubject is called.
     */
    private ISubject m_flowSubject = new Subject("");
    private String m_routing;

    public PTPFlowControlPayload(Mgram mgram) {
        super(mgram);
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeByte(m_subType);
        out.writeBoolean(m_pubSub);
        m_flowSubject.writeToStream(out);
        // The stream has no null marker, so a null routing is sent as an empty string.
        out.writeUTF(m_routing == null ? "" : m_routing);
    }

    protected void readFields(DataInputStream in) throws IOException {
        m_subType = in.readByte();
        m_pubSub = in.readBoolean();
        m_flowSubject = Subject.createFromStream(in);
        m_routing = in.readUTF();
        // An empty string is read as no routing, so both null and an empty routing come back as
        // null after a round trip.
        if (m_routing.length() == 0)
            m_routing = null;
    }

    public IPTPFlowControlHandle getPTPFlowControlHandle() { return this; }

    public byte getSubType() { return m_subType; }
    public void setSubType(byte subType) { m_subType = subType; changed(); }
    public ISubject getFlowSubject() { return m_flowSubject; }
    public void setFlowSubject(ISubject subject) { m_flowSubject = subject; changed(); }
    public String getRouting() { return m_routing; }
    public void setRouting(String routing) { m_routing = routing; changed(); }
    public boolean isPubSub() { return m_pubSub; }
    public void setPubSub(boolean pubSub) { m_pubSub = pubSub; changed(); }
}
