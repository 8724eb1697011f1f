package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;

/**
 * The side-specific part of MgramTrace: the client's helper is ClientMgramTraceHelper, the
 * broker's is loaded by name when SessionConfig.IN_BROKER is set.
 */
public interface IMgramTraceHelper
{
  String getSocketId(BaseConnection connection) throws Exception;

  String getApplicationId(BaseConnection connection, IMgram mgram) throws Exception;

  String getUserId(BaseConnection connection, IMgram mgram) throws Exception;

  String getUserFromClientId(long clientId) throws Exception;
}
