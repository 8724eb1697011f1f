package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.Connection;

/**
 * The client's IMgramTraceHelper, loaded by name from MgramTrace. On the client every mgram of a
 * connection belongs to that connection's user and application, so the answers come from the
 * connection. A client id is a hash of user and host (SessionConfig.stringToClientId) that the
 * client cannot map back to a user, so it is shown as a number.
 */
public class ClientMgramTraceHelper implements IMgramTraceHelper
{
  public ClientMgramTraceHelper()
  {
  }

  public String getSocketId(BaseConnection connection)
  {
    if (!(connection instanceof Connection))
      return "???";
    return Long.toString(((Connection)connection).getSocketId());
  }

  public String getApplicationId(BaseConnection connection, IMgram mgram)
  {
    if (!(connection instanceof Connection))
      return "???";
    return ((Connection)connection).getApplicationId();
  }

  public String getUserId(BaseConnection connection, IMgram mgram)
  {
    if (!(connection instanceof Connection))
      return "???";
    return ((Connection)connection).getEffectiveUid();
  }

  public String getUserFromClientId(long clientId)
  {
    return "0x" + Long.toHexString(clientId);
  }
}
