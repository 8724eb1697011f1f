package progress.message.client;

/**
 * Thrown for a user id that is not valid.
 */
public class EInvalidUserId extends EGeneralException
{
    public EInvalidUserId()
    {
        super(0);
    }
}
