package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.msg.IMgram;

/**
 * Handles a CONNECTION_SYNC mgram (type 32) received on a connection.
 */
public interface IConnectionSyncHandler
{
  void handleConnectionSync(IMgram mgram) throws IOException;
}
