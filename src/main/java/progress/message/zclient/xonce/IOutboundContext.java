package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.IFlowControllableOutputQueue;

/**
 * The sending side of a client connection, as the PTP flow control handler and the session
 * configuration see it. ConnectionInfo implements it.
 */
public interface IOutboundContext
{
  String getUid();

  String getAppid();

  /** The object the flow control handler synchronizes on while it moves queued messages. */
  Object getSyncObj();

  byte getPeerSessionVer();

  IFlowControllableOutputQueue getFlowControllableOutputQueue();

  /** Sends the mgram ahead of the output queue, bypassing flow control. */
  void sendThrough(IMgram mgram);

  void notifyPTPResumed(String dest);

  void notifyPTPFlowControlRelease();
}
