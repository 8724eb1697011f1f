package progress.message.client;

/**
 * The broker refused a session because the session limit is reached.
 */
public class ESessionLimitExceeded extends EGeneralException
{
    public ESessionLimitExceeded(String msg)
    {
        super(0, msg);
    }
}
