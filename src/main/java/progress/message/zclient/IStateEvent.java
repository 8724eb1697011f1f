package progress.message.zclient;

/** A broker state event (STATE_EVENT mgram) and how it must be processed. */
public interface IStateEvent
{
    boolean canBeDelayed();

    boolean isAction();

    boolean mustBeBuffered();

    boolean usesClientRegistry();

    boolean usesSubscriptionTable();

    boolean utilizeActionProcessor();
}
