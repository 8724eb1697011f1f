package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * What the broker tells a client about itself when the connect (or a tunneled channel) succeeds:
 * the client id, the user and application id the broker accepted, the directed address that
 * replies for this client are sent to, and whether security and QoP security are on. The session
 * and digest keys are derived on the client from the handshake and are never sent.
 *
 * Serialized form: long clientId, UTF uid, UTF appid, UTF directed address, byte flags (0x01
 * security enabled, 0x02 QoP security enabled).
 */
public class ClientSecurityContext
{
  private static final byte SECURITY_ENABLED = 0x01;
  private static final byte QOP_SECURITY_ENABLED = 0x02;

  private long m_clientId;
  private String m_uid;
  private String m_appid;
  private String m_directedAddrString;
  private boolean m_securityEnabled;
  private boolean m_qopSecurityEnabled;

  private byte[] m_sessionKey = null;
  private byte[] m_digestKey = null;

  public ClientSecurityContext(long clientId, String uid, String appid, String directedAddrString,
                               boolean securityEnabled, boolean qopSecurityEnabled)
  {
    m_clientId = clientId;
    m_uid = uid;
    m_appid = appid;
    m_directedAddrString = directedAddrString;
    m_securityEnabled = securityEnabled;
    m_qopSecurityEnabled = qopSecurityEnabled;
  }

  /**
   * Reads the context that a broker reply carries (the tunnelingChannel reply, after its success
   * flag). The version is the session version the reply was written for, -1 for the current one;
   * all versions share this form.
   */
  public static ClientSecurityContext getClientSecurityContext(Message reply, short version)
    throws IOException
  {
    return unserialize(reply);
  }

  public static ClientSecurityContext unserialize(DataInput in) throws IOException
  {
    long clientId = in.readLong();
    String uid = in.readUTF();
    String appid = in.readUTF();
    String directed = in.readUTF();
    byte flags = in.readByte();
    return new ClientSecurityContext(clientId, uid, appid, directed,
                                     (flags & SECURITY_ENABLED) != 0,
                                     (flags & QOP_SECURITY_ENABLED) != 0);
  }

  public void serialize(DataOutput out) throws IOException
  {
    out.writeLong(m_clientId);
    out.writeUTF(m_uid);
    out.writeUTF(m_appid);
    out.writeUTF(m_directedAddrString);
    byte flags = 0;
    if (m_securityEnabled) flags |= SECURITY_ENABLED;
    if (m_qopSecurityEnabled) flags |= QOP_SECURITY_ENABLED;
    out.writeByte(flags);
  }

  public long getClientId() { return m_clientId; }

  public String getUid() { return m_uid; }

  public String getAppid() { return m_appid; }

  public String getDirectedAddrString() { return m_directedAddrString; }

  public byte[] getDirectedAddr()
  {
    return m_directedAddrString == null ? null : m_directedAddrString.getBytes(StandardCharsets.UTF_8);
  }

  public boolean isSecurityEnabled() { return m_securityEnabled; }

  public boolean isQopSecurityEnabled() { return m_qopSecurityEnabled; }

  public synchronized void setSessionKey(byte[] key) { m_sessionKey = key; }

  public synchronized byte[] getDigestKey() { return m_digestKey; }

  public synchronized void setDigestKey(byte[] key) { m_digestKey = key; }

  /** Forgets the keys when the connection is gone. */
  public synchronized void reset()
  {
    m_sessionKey = null;
    m_digestKey = null;
  }

  public void dump(StringBuffer buff)
  {
    buff.append("ClientSecurityContext: clientId=").append(m_clientId)
        .append(" uid=").append(m_uid)
        .append(" appid=").append(m_appid)
        .append(" directed=").append(m_directedAddrString)
        .append(" security=").append(m_securityEnabled)
        .append(" qop=").append(m_qopSecurityEnabled)
        .append(" sessionKey=").append(m_sessionKey != null)
        .append(" digestKey=").append(m_digestKey != null)
        .append('\n');
  }

  public String toString()
  {
    StringBuffer buff = new StringBuffer();
    dump(buff);
    return buff.toString().trim();
  }
}
