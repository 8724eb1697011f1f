package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import progress.message.msg.IFlowControlHandle;

/**
 * The payload of a flow control mgram (type 6): one byte, the minimum priority to send.
 */
public class FlowControlPayload extends Payload implements IFlowControlHandle
{
    private byte m_minPriority;

    public FlowControlPayload(Mgram mgram) {
        super(mgram);
    }

    /** Sets the minimum priority in the encoded form of the payload. */
    public static void setMinPriority(byte minPriority, byte[] payload) {
        payload[0] = minPriority;
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeByte(m_minPriority);
    }

    protected void readFields(DataInputStream in) throws IOException {
        m_minPriority = in.readByte();
    }

    public IFlowControlHandle getFlowControlHandle() { return this; }

    public int getMinPriority() { return m_minPriority; }
}
