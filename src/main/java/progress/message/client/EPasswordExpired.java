package progress.message.client;

/**
 * The password of the user has expired.
 */
public class EPasswordExpired extends EGeneralException
{
    public EPasswordExpired(String msg)
    {
        super(0, msg);
    }
}
