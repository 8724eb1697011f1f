/*
 * Carries connection sync data per channel in a slot-indexed AutoVec. Only occupied slots are
 * encoded, as slot/data pairs after a count, and reading puts each entry back at its own slot.
 * Replacing the vector through the setter calls changed() so the new contents get encoded.
 */
package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import progress.message.msg.IConnectionSyncHandle;
import progress.message.util.AutoVec;
import progress.message.zclient.xonce.ConnectionSyncData;

/**
 * The payload of a connection sync mgram (type 32): int count, then per channel an int slot
 * and the ConnectionSyncData in its serialized form.
 */
public class ConnectionSyncPayload extends Payload implements IConnectionSyncHandle
{
    private AutoVec m_data = new AutoVec();

    public ConnectionSyncPayload(Mgram mgram) {
        super(mgram);
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        // readFields reads exactly this many slot/data pairs, so the count must match the non-null
        // entries that the loop below writes.
        out.writeInt(m_data.numElements());
        for (int i = 0; i < m_data.size(); i++) {
            ConnectionSyncData d = (ConnectionSyncData)m_data.elementAt(i);
            if (d != null) {
                out.writeInt(i);
                d.serialize(out);
            }
        }
    }

    protected void readFields(DataInputStream in) throws IOException {
        m_data = new AutoVec();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int slot = in.readInt();
            // Each entry goes back to the slot it was written from, so gaps survive. Slots 0 and 3
            // written give a vector with entries only at 0 and 3.
            m_data.setElementAt(ConnectionSyncData.unserialize(in), slot);
        }
    }

    public IConnectionSyncHandle getConnectionSyncHandle() { return this; }

    public void setConnectionSyncData(AutoVec connectionSyncList) {
        // A null list becomes an empty vector, so writeFields and summaryString need no null
        // check.
        m_data = connectionSyncList == null ? new AutoVec() : connectionSyncList;
        changed();
    }

    public AutoVec getConnectionSyncData() { return m_data; }

    public String summaryString() {
        StringBuffer sb = new StringBuffer("count=" + m_data.numElements());
        for (int i = 0; i < m_data.size(); i++)
            if (m_data.elementAt(i) != null)
                sb.append(',').append(m_data.elementAt(i));
        return sb.toString();
    }
}
