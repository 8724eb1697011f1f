package progress.message.client;

/**
 * Thrown for a required parameter that is null; the message names it.
 */
public class EParameterIsNull extends EGeneralException
{
    public EParameterIsNull(String msg)
    {
        super(0, msg);
    }
}
