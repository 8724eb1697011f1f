package progress.message.zclient.xonce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.zclient.ClientSecurityContext;

/**
 * The state of one channel of a connection, as it is handed between the two ends of a
 * CONNECTION_SYNC mgram (type 32) after a fault tolerant reconnect: channel, client id, connection
 * state, whether delivery was started, the ack mode and, for a connected channel, its security
 * context.
 */
public class ConnectionSyncData
{
  private int m_channel;
  private long m_clientId;
  private int m_state;
  private boolean m_deliveryStarted;
  private ClientSecurityContext m_csc;
  private short m_ackMode;

  public ConnectionSyncData(int channel, long clientId, int state, boolean deliveryStarted,
                            ClientSecurityContext csc, short ackMode)
  {
    m_channel = channel;
    m_clientId = clientId;
    m_state = state;
    m_deliveryStarted = deliveryStarted;
    m_csc = csc;
    m_ackMode = ackMode;
  }

  public int getChannel() { return m_channel; }

  public int getState() { return m_state; }

  public ClientSecurityContext getClientSecurityContext() { return m_csc; }

  /**
   * int channel, long clientId, int state, boolean deliveryStarted, short ackMode, boolean
   * hasContext, [context].
   */
  public void serialize(DataOutput out) throws IOException
  {
    out.writeInt(m_channel);
    out.writeLong(m_clientId);
    out.writeInt(m_state);
    out.writeBoolean(m_deliveryStarted);
    out.writeShort(m_ackMode);
    out.writeBoolean(m_csc != null);
    if (m_csc != null)
      m_csc.serialize(out);
  }

  public static ConnectionSyncData unserialize(DataInput in) throws IOException
  {
    int channel = in.readInt();
    long clientId = in.readLong();
    int state = in.readInt();
    boolean deliveryStarted = in.readBoolean();
    short ackMode = in.readShort();
    ClientSecurityContext csc = in.readBoolean() ? ClientSecurityContext.unserialize(in) : null;
    return new ConnectionSyncData(channel, clientId, state, deliveryStarted, csc, ackMode);
  }

  public String toString()
  {
    return "channel=" + m_channel + ",clientId=" + m_clientId + ",state=" + m_state +
      ",deliveryStarted=" + m_deliveryStarted + ",ackMode=" + m_ackMode;
  }
}
