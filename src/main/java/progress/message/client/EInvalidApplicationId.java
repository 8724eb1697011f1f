package progress.message.client;

/**
 * Broker status 109: the application id is not valid.
 */
public class EInvalidApplicationId extends EGeneralException
{
    public EInvalidApplicationId()
    {
        super(109);
    }
}
