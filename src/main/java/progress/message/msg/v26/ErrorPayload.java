package progress.message.msg.v26;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import progress.message.msg.IErrorHandle;

/**
 * The payload of an error mgram (type -1): int error code, int error info, byte 1 and the 16-byte
 * ID of the mgram in error when there is one, else byte 0.
 */
public class ErrorPayload extends Payload implements IErrorHandle
{
    private int m_errCode;
    private int m_errInfo;
    private byte[] m_id;

    public ErrorPayload(Mgram mgram) {
        super(mgram);
    }

    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(m_errCode);
        out.writeInt(m_errInfo);
        out.writeBoolean(m_id != null);
        if (m_id != null)
            out.write(m_id, 0, Mgram.ID_LEN);
    }

    protected void readFields(DataInputStream in) throws IOException {
        m_errCode = in.readInt();
        m_errInfo = in.readInt();
        m_id = null;
        if (in.readBoolean()) {
            m_id = new byte[Mgram.ID_LEN];
            in.readFully(m_id);
        }
    }

    public IErrorHandle getErrorHandle() { return this; }

    public int getErrCode() { return m_errCode; }
    public void setErrCode(int errCode) { m_errCode = errCode; changed(); }
    public int getErrInfo() { return m_errInfo; }
    public void setErrInfo(int errInfo) { m_errInfo = errInfo; changed(); }

    public byte[] getID() { return m_id; }
    public void setID(byte[] id) { m_id = id; changed(); }
    public void clearID() { m_id = null; changed(); }
}
