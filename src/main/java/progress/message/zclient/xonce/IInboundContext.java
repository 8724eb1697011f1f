package progress.message.zclient.xonce;

/**
 * The receiving side of a client connection (guaranteed message tracking and acks).
 * ConnectionInfo implements it.
 */
public interface IInboundContext
{
}
