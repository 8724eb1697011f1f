package progress.message.xa;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HexFormat;

import javax.transaction.xa.Xid;

/**
 * The client's own copy of a global transaction id. Two xids are equal when their format id,
 * global transaction id and branch qualifier are. It is sent to the broker in the XA transaction
 * requests (writeToStream / the DataInput constructor) and in admin messages (serialized).
 */
public class XidImpl implements Xid, Serializable
{
    private final int m_formatId;
    private final byte[] m_gtrid;
    private final byte[] m_bqual;

    public XidImpl(int formatId, byte[] gtrid, byte[] bqual)
    {
        m_formatId = formatId;
        m_gtrid = gtrid.clone();
        m_bqual = bqual.clone();
    }

    public XidImpl(Xid xid)
    {
        this(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    /**
     * Reads the form writeToStream writes.
     */
    public XidImpl(DataInput in) throws IOException
    {
        m_formatId = in.readInt();
        m_gtrid = new byte[in.readUnsignedByte()];
        in.readFully(m_gtrid);
        m_bqual = new byte[in.readUnsignedByte()];
        in.readFully(m_bqual);
    }

    /**
     * Writes the format id (4 bytes), then the global transaction id and the branch qualifier,
     * each as a length byte and its bytes (at most Xid.MAXGTRIDSIZE / MAXBQUALSIZE, 64).
     */
    public void writeToStream(DataOutput out) throws IOException
    {
        out.writeInt(m_formatId);
        out.writeByte(m_gtrid.length);
        out.write(m_gtrid);
        out.writeByte(m_bqual.length);
        out.write(m_bqual);
    }

    public int getFormatId()
    {
        return m_formatId;
    }

    public byte[] getGlobalTransactionId()
    {
        return m_gtrid.clone();
    }

    public byte[] getBranchQualifier()
    {
        return m_bqual.clone();
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof XidImpl))
            return false;
        XidImpl x = (XidImpl)o;
        return m_formatId == x.m_formatId && Arrays.equals(m_gtrid, x.m_gtrid) && Arrays.equals(m_bqual, x.m_bqual);
    }

    public int hashCode()
    {
        return (m_formatId * 31 + Arrays.hashCode(m_gtrid)) * 31 + Arrays.hashCode(m_bqual);
    }

    public String toString()
    {
        HexFormat hex = HexFormat.of();
        return m_formatId + ":" + hex.formatHex(m_gtrid) + ":" + hex.formatHex(m_bqual);
    }
}
