package progress.message.zclient.xonce;

/**
 * Tells whether a connection is recovering after a socket drop. While it is, sends are held back.
 * ConnectionInfo implements it.
 */
public interface IRecoveryMutex
{
  boolean isRecovering();

  void setRecovering(boolean recovering);
}
