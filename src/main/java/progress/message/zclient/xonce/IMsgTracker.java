package progress.message.zclient.xonce;

/**
 * Tracks a received guaranteed message until its ack is confirmed (IInboundContext.rcvdGuarMsg).
 */
public interface IMsgTracker
{
}
