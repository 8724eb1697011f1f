package progress.message.client;

/**
 * The broker has discarded the state of the connection that the client tried to resume.
 */
public class EBrokerStateDiscarded extends EGeneralException
{
    public EBrokerStateDiscarded()
    {
        super(0);
    }

    public EBrokerStateDiscarded(String msg)
    {
        super(0, msg);
    }
}
