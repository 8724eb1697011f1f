package progress.message.msg;

/**
 * Rewrites an mgram for a peer of another protocol level before it is delivered
 * (MgramDeliveryContext.protocolAdapter). When makeProtocolCorrections returns true the
 * corrected mgrams are delivered in place of the original.
 */
public interface IProtocolAdapter
{
    public boolean makeProtocolCorrections(IMgram m, MgramDeliveryContext context);

    public boolean hasCorrected();

    public IMgram getNextCorrected();
}
