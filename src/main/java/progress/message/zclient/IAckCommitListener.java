package progress.message.zclient;

/** Told when the user has acknowledged a received guaranteed message (Envelope.setUserAcked). */
public interface IAckCommitListener
{
    void ackCommitted(long trackingNum);
}
