/*
 * Carries one destination name, written with writeUTF and read back with readUTF. With no setter
 * in this class, readFields is the only code here that replaces it.
 */
package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import progress.message.msg.IQueueFlowControlHandle;

/**
 * The payload of a queue block (18) or resume (19): the destination, written with writeUTF.
 */
public class QueueFlowControlPayload extends Payload implements IQueueFlowControlHandle
{
    /**
     * Empty by default so that writeFields can encode the payload before any destination has been
     * read.
     */
    private String m_destination = "";

    public QueueFlowControlPayload(Mgram mgram) {
        super(mgram);
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeUTF(m_destination);
    }

    protected void readFields(DataInputStream in) throws IOException {
        m_destination = in.readUTF();
    }

    public IQueueFlowControlHandle getQueueFlowControlHandle() { return this; }

    public String getFlowDestination() { return m_destination; }
}
