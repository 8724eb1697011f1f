package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The content of the SUCCESS handshake mgram: the client's security context, the id the broker
 * gave the socket (kept by the client to resume the connection after a failover) and, for session
 * version 27 and up, the broker's connect parameters.
 *
 * Serialized form (after the subtype byte): ClientSecurityContext, long socketId, then
 * BrokerConnectParms when the session version is 27 or more.
 */
public class ConnectData
{
  private final ClientSecurityContext m_csc;
  private final long m_socketId;
  private final BrokerConnectParms m_bcp;

  public ConnectData(ClientSecurityContext csc, long socketId, BrokerConnectParms bcp)
  {
    m_csc = csc;
    m_socketId = socketId;
    m_bcp = bcp;
  }

  public ClientSecurityContext getSecurityContext() { return m_csc; }

  public long getSocketId() { return m_socketId; }

  /** Null for a session version below 27. */
  public BrokerConnectParms getBrokerConnectParms() { return m_bcp; }

  public void serialize(DataOutput out, byte sessionVer) throws IOException
  {
    m_csc.serialize(out);
    out.writeLong(m_socketId);
    if (sessionVer >= 27)
      m_bcp.serialize(out);
  }

  public static ConnectData unserialize(DataInput in, byte sessionVer) throws IOException
  {
    ClientSecurityContext csc = ClientSecurityContext.unserialize(in);
    long socketId = in.readLong();
    BrokerConnectParms bcp = (sessionVer >= 27) ? BrokerConnectParms.unserialize(in) : null;
    return new ConnectData(csc, socketId, bcp);
  }
}
