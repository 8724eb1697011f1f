package progress.message.zclient;

/** Told when the broker rejects a message that was sent without waiting. */
public interface IRejectionListener
{
    void onRejection(Envelope envelope, Exception reason);
}
