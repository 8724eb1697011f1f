package progress.message.client;

/**
 * Thrown when an mgram fails its checksum.
 */
public class EChecksumValidationFailed extends EGeneralException
{
    public EChecksumValidationFailed(String msg)
    {
        super(0, msg);
    }
}
