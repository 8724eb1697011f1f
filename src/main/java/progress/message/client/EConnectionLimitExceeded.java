package progress.message.client;

/**
 * The broker refused the connection because a connection limit is reached.
 */
public class EConnectionLimitExceeded extends EGeneralException
{
    public EConnectionLimitExceeded(String msg)
    {
        super(0, msg);
    }
}
