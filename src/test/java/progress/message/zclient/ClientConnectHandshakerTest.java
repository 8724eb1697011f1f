package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.msg.v26.MgramCreator;
import progress.message.zclient.xonce.MgramTrace;

/**
 * The connect handshake mgrams the client sends and reads go out as bytes and are read back
 * through MgramFactory's converter and decoded to what was sent.
 */
@Timeout(10)
class ClientConnectHandshakerTest
{
  private static IMgram sendAndRead(IMgram m) throws Exception
  {
    IMgramConverter c = MgramFactory.getMgramConverter((byte)26);
    Hashtable props = new Hashtable();
    props.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
    c.initializeConverter(props);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    c.deliver(m, -1, bos, null);
    IMgram back = c.createMgram(new ByteArrayInputStream(bos.toByteArray()));
    assertEquals(1, back.getType());
    return back;
  }

  /** A SUCCESS mgram as the broker writes it: the subtype, then the ConnectData. */
  private static IMgram success(ConnectData data, byte sessionVer) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(ClientConnectHandshaker.SUCCESS);
    data.serialize(out, sessionVer);
    return sendAndRead(MgramCreator.buildConnectMgram(bytes.toByteArray(), 0));
  }

  @Test
  void clientHelloCarriesItsOptionsAndConnectParms() throws Exception
  {
    ClientConnectParms ccp = new ClientConnectParms(1000L, 60L, -1, -1);
    ccp.setResumeSocketId(77L);
    IMgram hello = sendAndRead(ClientConnectHandshaker.buildClientHello((byte)30, true, false, true, "prefs", ccp));

    assertEquals(ClientConnectHandshaker.CLIENT_HELLO, ClientConnectHandshaker.getSubtype(hello));
    assertEquals(30, hello.getRawBody()[1]);
    // The trace decoder of the first commit reads the options and the parms in the same layout.
    assertEquals(",lb=false,ft=true,resume=true,cparms=" + ccp, MgramTrace.getExtendedHelloOptions(hello));

    IMgram plain = sendAndRead(ClientConnectHandshaker.buildClientHello((byte)27));
    assertEquals(",lb=false,ft=false,resume=false,cparms=", MgramTrace.getExtendedHelloOptions(plain));
  }

  @Test
  void successCarriesContextSocketIdAndBrokerParmsBySessionVersion() throws Exception
  {
    ClientSecurityContext csc = new ClientSecurityContext(42L, "alice", "app",
      SessionConfig.getDirectedSubject("alice", "app", "c", "b", SessionConfig.REPLY_OP), false, false);
    ConnectData sent = new ConnectData(csc, 9L, new BrokerConnectParms(true, false, 4096L));
    ClientConnectHandshaker h = new ClientConnectHandshaker(null);

    IMgram success = success(sent, (byte)30);
    assertTrue(ClientConnectHandshaker.isConnectSuccessMgram(success));
    ConnectData got = h.decodeSuccessMgram(success, (byte)30);
    assertEquals(9L, got.getSocketId());
    assertEquals(42L, got.getSecurityContext().getClientId());
    assertEquals("alice", got.getSecurityContext().getUid());
    assertEquals("app", got.getSecurityContext().getAppid());
    assertArrayEquals(csc.getDirectedAddr(), got.getSecurityContext().getDirectedAddr());
    assertFalse(got.getSecurityContext().isSecurityEnabled());
    assertTrue(h.getBrokerConnectParms().getFaultTolerantBroker());
    assertEquals(4096L, h.getBrokerConnectParms().getBrokerTransactionBufferSize());

    // Below session version 27 the broker sends no connect parms.
    IMgram old = success(sent, (byte)26);
    assertNull(h.decodeSuccessMgram(old, (byte)26).getBrokerConnectParms());
    assertNull(h.getBrokerConnectParms());

    // A truncated body is a format error, not a stray IOException.
    byte[] body = success.getRawBody();
    byte[] cut = new byte[body.length - 3];
    System.arraycopy(body, 0, cut, 0, cut.length);
    IMgram truncated = sendAndRead(MgramCreator.buildConnectMgram(cut, 0));
    assertThrows(EMgramFormatError.class, () -> h.decodeSuccessMgram(truncated, (byte)30));
  }

  @Test
  void tunnelingChannelReplyCarriesTheContextInAMessage() throws Exception
  {
    // The broker's reply to a tunnelingChannel request (Connection:1881-1883): success flag, then
    // the channel's context, read by the client from the reply's zclient.Message.
    ClientSecurityContext csc = new ClientSecurityContext(5L, "bob", "$SESSION$1", "$ISYS.USERS.reply.bob.x.c.b", false, false);
    Message reply = new Message("reply");
    reply.writeBoolean(true);
    csc.serialize(reply);

    Message read = new Message(reply.getBody());
    assertTrue(read.readBoolean());
    ClientSecurityContext got = ClientSecurityContext.getClientSecurityContext(read, (short)-1);
    assertEquals(5L, got.getClientId());
    assertEquals("bob", got.getUid());
    assertEquals("$SESSION$1", got.getAppid());
    assertEquals("$ISYS.USERS.reply.bob.x.c.b", got.getDirectedAddrString());
  }
}
