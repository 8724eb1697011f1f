package progress.message.msg;

/**
 * State shared by one delivery of an mgram and its embedded mgrams (MgramCreator.deliver).
 */
public class MgramDeliveryContext
{
    /** Optional; applied to the mgram before anything else is written. */
    public IProtocolAdapter protocolAdapter;

    /** Set once an mgram with a wrong guaranteed format has been wrapped in this delivery. */
    public boolean guarFormatCorrected;
}
