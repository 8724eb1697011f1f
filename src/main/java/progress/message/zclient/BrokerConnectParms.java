package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the broker tells the client about itself in the SUCCESS handshake mgram (session version 27
 * and up): whether it is a fault tolerant broker, whether non-persistent messages are upgraded to
 * replicated ones, and its transaction buffer size, which a connection uses when it has none set.
 *
 * Serialized form: boolean faultTolerant, boolean npReplUpgrade, long transactionBufferSize.
 */
public class BrokerConnectParms
{
  private boolean m_faultTolerantBroker;
  private boolean m_npReplUpgrade;
  private long m_brokerTransactionBufferSize;

  public BrokerConnectParms(boolean faultTolerantBroker, boolean npReplUpgrade, long brokerTransactionBufferSize)
  {
    m_faultTolerantBroker = faultTolerantBroker;
    m_npReplUpgrade = npReplUpgrade;
    m_brokerTransactionBufferSize = brokerTransactionBufferSize;
  }

  public boolean getFaultTolerantBroker() { return m_faultTolerantBroker; }

  public boolean getNPReplUpgrade() { return m_npReplUpgrade; }

  public long getBrokerTransactionBufferSize() { return m_brokerTransactionBufferSize; }

  public void serialize(DataOutput out) throws IOException
  {
    out.writeBoolean(m_faultTolerantBroker);
    out.writeBoolean(m_npReplUpgrade);
    out.writeLong(m_brokerTransactionBufferSize);
  }

  public static BrokerConnectParms unserialize(DataInput in) throws IOException
  {
    boolean ft = in.readBoolean();
    boolean npr = in.readBoolean();
    return new BrokerConnectParms(ft, npr, in.readLong());
  }

  public String toString()
  {
    return "ft=" + m_faultTolerantBroker + ",npReplUpgrade=" + m_npReplUpgrade +
      ",txBufferSize=" + m_brokerTransactionBufferSize;
  }
}
