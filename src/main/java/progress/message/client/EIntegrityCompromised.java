package progress.message.client;

/**
 * An mgram failed its integrity check.
 */
public class EIntegrityCompromised extends ESecurityGeneralException
{
    public EIntegrityCompromised()
    {
        super(null);
    }
}
