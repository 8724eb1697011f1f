package progress.message.client;

/**
 * The credentials are in use by another connection.
 */
public class ECredentialInUse extends EGeneralException
{
    public ECredentialInUse(String msg)
    {
        super(0, msg);
    }
}
