package progress.message.zclient;

import java.util.Vector;

import progress.message.msg.IMgram;

/**
 * Flow control of the destinations the broker blocks (PTP_FLOW_CONTROL mgrams and nacks).
 */
public interface IPTPFlowControlHandler
{
    void handlePTPFlowControlMgram(IMgram m);

    /** Handles a nack; returns the nacked message, or null if none is pending under its tracking. */
    INackable handleNack(IMgram m);

    /** True when msg must not be sent now (its destination is blocked); it is then held or dropped. */
    boolean interceptBlocked(INackable msg);

    boolean hasBlocked();

    boolean isDestinationBlocked(String dest, ISubject subject, boolean pubSub);

    /** Moves expired held messages into v. */
    void removeExpired(IExpireCheck checker, Vector v);

    void dropBlocked();

    void releaseAll();

    String[] getBlockedDestinations();
}
