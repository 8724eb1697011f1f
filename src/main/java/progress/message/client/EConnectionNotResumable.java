package progress.message.client;

/**
 * The broker refused to resume the connection. A broker that has discarded the connection's
 * state gives the EBrokerStateDiscarded as the cause.
 */
public class EConnectionNotResumable extends EGeneralException
{
    public EConnectionNotResumable()
    {
        super(0);
    }

    public EConnectionNotResumable(String msg, EBrokerStateDiscarded cause)
    {
        super(0, msg);
        // A null cause is left unset, so that the caller may still give one with initCause.
        if (cause != null)
            initCause(cause);
    }
}
