package progress.message.zclient;

/** A sent message that the broker may refuse (nack) and that flow control may hold. */
public interface INackable
{
    long getGuarenteedTrackingNum();

    /** Bytes the message counts in the output queue limiter. */
    int getLimiterSize();

    byte getPriority();

    String getRouting();

    ISubject getSubject();

    boolean isDiscardable();

    boolean isPubSub();
}
