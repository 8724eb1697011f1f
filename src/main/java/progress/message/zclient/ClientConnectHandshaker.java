package progress.message.zclient;

import com.bradetec.security.pcs.IPluggableCipherSuite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import progress.message.client.Credentials;
import progress.message.msg.IMgram;
import progress.message.msg.v26.MgramCreator;
import progress.message.util.EAssertFailure;

/**
 * The connect handshake, spoken in CONNECT mgrams (type 1) after the VERSION exchange and the
 * broker's failover status. The first body byte is the subtype (the names MgramTrace prints).
 *
 * <pre>
 * client                                   broker
 * CLIENT_HELLO  1 sessionVer [short options [UTF preferences] [ClientConnectParms]]
 *                                          BROKER_HELLO 2 short n, n bytes nonce   (users are checked)
 *                                       or SEC_DISABLED 8                          (anyone is let in)
 *                                       or BROKER_REDIRECTED 9 UTF url             (load balancing)
 * CLIENT_ID     3 byte flags, UTF uid, UTF appid, short n, n bytes proof
 *                                          SUCCESS 7 ConnectData
 *                                          then a PING request;  or an ERROR mgram (-1), e.g. -25
 * </pre>
 * The broker sends its hello right after the FAILOVER_STATUS_NOTIFICATION (type 21) that follows
 * the client's hello, so that a load balancing client (which waits for a CONNECT mgram before
 * connectClient) and any other client meet the same order. The proof is SHA-256 over the nonce and
 * the UTF-8 password; it is empty when the broker sent SEC_DISABLED. The client sends CLIENT_ID once
 * it has the broker's hello and connectClient has been called, whichever comes last. SUCCESS
 * echoes the uid and appid the broker accepted in its ClientSecurityContext, with security
 * disabled unless a cipher suite was negotiated (ClientListener requires one for a secure context). This handshake sets up no message protection: it negotiates no
 * cipher suite and no master secret.
 *
 * The broker reads and writes the same layout; getSubtype and passwordProof serve both ends.
 */
public class ClientConnectHandshaker
{
  public static final byte CLIENT_HELLO = 1;
  public static final byte BROKER_HELLO = 2;
  public static final byte CLIENT_ID = 3;
  public static final byte SUCCESS = 7;
  public static final byte SEC_DISABLED = 8;
  public static final byte BROKER_REDIRECTED = 9;

  /** CLIENT_HELLO option bits. */
  public static final short OPT_LOAD_BALANCING = 0x01;
  public static final short OPT_FAULT_TOLERANCE = 0x02;
  public static final short OPT_RESUME = 0x04;
  public static final short OPT_PREFERENCES = 0x08;
  public static final short OPT_CONNECT_PARMS = 0x10;

  /** CLIENT_ID flag bits. */
  public static final byte ID_AUTHENTICATION_SPI = 0x01;
  public static final byte ID_CT = 0x02;
  public static final byte ID_MW = 0x04;

  private final Connection m_conn;

  // Key material for message protection; this handshake leaves them unset.
  int m_keyBits = 0;
  byte[] m_masterSecret = null;

  /** Set when the broker redirects the client (load balancing). */
  String m_newBrokerURL = null;

  private boolean m_authenticationSPIEnabled = false;
  private boolean m_helloReceived = false;
  private byte[] m_nonce = null;
  private boolean m_connectRequested = false;
  private byte m_idFlags = 0;
  private boolean m_done = false;
  private BrokerConnectParms m_bcp = null;

  public ClientConnectHandshaker(Connection conn)
  {
    m_conn = conn;
  }

  public void setAuthenticationSPIEnabled(boolean enabled)
  {
    m_authenticationSPIEnabled = enabled;
  }

  public static IMgram buildClientHello(byte sessionVer) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(CLIENT_HELLO);
    out.writeByte(sessionVer);
    out.flush();
    return MgramCreator.buildConnectMgram(bytes.toByteArray(), 0);
  }

  public static IMgram buildClientHello(byte sessionVer, boolean faultTolerance, boolean loadBalancing,
                                        boolean resume, String preferences, ClientConnectParms ccp)
    throws IOException
  {
    short options = 0;
    if (loadBalancing) options |= OPT_LOAD_BALANCING;
    if (faultTolerance) options |= OPT_FAULT_TOLERANCE;
    if (resume) options |= OPT_RESUME;
    if (preferences != null) options |= OPT_PREFERENCES;
    if (ccp != null) options |= OPT_CONNECT_PARMS;

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(CLIENT_HELLO);
    out.writeByte(sessionVer);
    out.writeShort(options);
    if (preferences != null)
      out.writeUTF(preferences);
    if (ccp != null)
      ccp.serialize(out);
    out.flush();
    return MgramCreator.buildConnectMgram(bytes.toByteArray(), 0);
  }

  /**
   * Sends CLIENT_ID now if the broker's hello is in, else as soon as it comes
   * (handleConnectMgram).
   */
  public void connectClient(boolean ct, boolean mw) throws IOException
  {
    m_idFlags = 0;
    if (m_authenticationSPIEnabled) m_idFlags |= ID_AUTHENTICATION_SPI;
    if (ct) m_idFlags |= ID_CT;
    if (mw) m_idFlags |= ID_MW;
    m_connectRequested = true;
    if (m_helloReceived)
      sendClientId();
  }

  public void handleConnectMgram(IMgram mgram) throws EUnexpectedMgram, EMgramFormatError, IOException
  {
    DataInputStream in = body(mgram);
    try
    {
      switch (in.readByte())
      {
        case BROKER_HELLO:
          m_nonce = readBytes(in);
          break;
        case SEC_DISABLED:
          m_nonce = null;
          break;
        case BROKER_REDIRECTED:
          m_newBrokerURL = in.readUTF();
          return;
        default:
          throw new EUnexpectedMgram(mgram);
      }
    }
    catch (EUnexpectedMgram e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw formatError(e);
    }
    m_helloReceived = true;
    if (m_connectRequested)
      sendClientId();
  }

  private void sendClientId() throws IOException
  {
    byte[] proof = new byte[0];
    if (m_nonce != null)
    {
      Credentials creds = m_conn.getCredentials();
      proof = passwordProof(creds == null ? null : creds.getPassword(), m_nonce);
    }
    m_conn.getClientSender().send(buildClientId(m_idFlags, m_conn.getEffectiveUid(),
                                                m_conn.getApplicationId(), proof));
    m_done = true;
  }

  /** True once the client has sent everything; the next CONNECT mgram must be SUCCESS. */
  public boolean isDone()
  {
    return m_done;
  }

  public static boolean isConnectSuccessMgram(IMgram mgram)
  {
    byte[] body = mgram.getRawBody();
    return mgram.getType() == 1 && body != null && body.length > 0 && body[0] == SUCCESS;
  }

  public ConnectData decodeSuccessMgram(IMgram mgram, byte sessionVer) throws EMgramFormatError
  {
    DataInputStream in = body(mgram);
    try
    {
      in.readByte();
      ConnectData data = ConnectData.unserialize(in, sessionVer);
      m_bcp = data.getBrokerConnectParms();
      return data;
    }
    catch (IOException e)
    {
      throw formatError(e);
    }
  }

  public BrokerConnectParms getBrokerConnectParms()
  {
    return m_bcp;
  }

  /** This handshake negotiates no cipher suite. */
  public IPluggableCipherSuite getClientSideCipherSuiteInfo()
  {
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // Encoding shared with the broker's side.

  public static byte getSubtype(IMgram mgram) throws EMgramFormatError
  {
    byte[] body = mgram.getRawBody();
    if (body == null || body.length == 0)
      throw new EMgramFormatError("empty CONNECT mgram");
    return body[0];
  }

  public static IMgram buildClientId(byte flags, String uid, String appid, byte[] proof) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(CLIENT_ID);
    out.writeByte(flags);
    out.writeUTF(uid);
    out.writeUTF(appid);
    out.writeShort(proof.length);
    out.write(proof);
    out.flush();
    return MgramCreator.buildConnectMgram(bytes.toByteArray(), 0);
  }

  /** SHA-256 over the nonce and the UTF-8 password (a null password counts as empty). */
  public static byte[] passwordProof(String password, byte[] nonce)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(nonce);
      md.update((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
      return md.digest();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new EAssertFailure(e);
    }
  }

  private static DataInputStream body(IMgram mgram) throws EMgramFormatError
  {
    byte[] body = mgram.getRawBody();
    if (body == null || body.length == 0)
      throw new EMgramFormatError("empty CONNECT mgram");
    return new DataInputStream(new ByteArrayInputStream(body));
  }

  private static byte[] readBytes(DataInputStream in) throws IOException
  {
    byte[] b = new byte[in.readUnsignedShort()];
    in.readFully(b);
    return b;
  }

  private static EMgramFormatError formatError(IOException e)
  {
    EMgramFormatError fe = new EMgramFormatError("CONNECT mgram: " + e);
    fe.initCause(e);
    return fe;
  }
}
