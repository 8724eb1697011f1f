package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.msg.IMgram;

/**
 * Handles an IDR mgram (type 23, in-doubt resolution) received on a connection.
 */
public interface IIDRTransport
{
  void handleIDR(IMgram mgram) throws IOException;
}
