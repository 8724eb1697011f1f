package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The client's settings that the extended CLIENT_HELLO carries to brokers of session version 27
 * and up (option 0x10): its transaction buffer size, its fault tolerant reconnect timeout, two
 * further int settings that the client leaves at -1 (unset), and, when it resumes a connection
 * after a failover, the socket id to resume and the client's resume sequence number.
 *
 * Serialized form: long txBufferSize, long reconnectTimeout, int parm1, int parm2, long
 * resumeSocketId, long clientResumeSeqNr.
 */
public class ClientConnectParms implements Cloneable
{
  private long m_txBufferSize;
  private long m_reconnectTimeout;
  private int m_parm1;
  private int m_parm2;
  private long m_resumeSocketId = -1;
  private long m_clientResumeSeqNr = -1;

  public ClientConnectParms(long txBufferSize, long reconnectTimeout, int parm1, int parm2)
  {
    m_txBufferSize = txBufferSize;
    m_reconnectTimeout = reconnectTimeout;
    m_parm1 = parm1;
    m_parm2 = parm2;
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.toString());
    }
  }

  public void setResumeSocketId(long socketId) { m_resumeSocketId = socketId; }

  public void setClientResumeSeqNr(long seqNr) { m_clientResumeSeqNr = seqNr; }

  public void serialize(DataOutput out) throws IOException
  {
    out.writeLong(m_txBufferSize);
    out.writeLong(m_reconnectTimeout);
    out.writeInt(m_parm1);
    out.writeInt(m_parm2);
    out.writeLong(m_resumeSocketId);
    out.writeLong(m_clientResumeSeqNr);
  }

  public static ClientConnectParms unserialize(DataInput in) throws IOException
  {
    ClientConnectParms ccp = new ClientConnectParms(in.readLong(), in.readLong(), in.readInt(), in.readInt());
    ccp.m_resumeSocketId = in.readLong();
    ccp.m_clientResumeSeqNr = in.readLong();
    return ccp;
  }

  public String toString()
  {
    return "txBufferSize=" + m_txBufferSize + ",reconnectTimeout=" + m_reconnectTimeout +
      ",parm1=" + m_parm1 + ",parm2=" + m_parm2 + ",resumeSocketId=" + m_resumeSocketId +
      ",clientResumeSeqNr=" + m_clientResumeSeqNr;
  }
}
