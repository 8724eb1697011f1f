package progress.message.zclient;

/** Makes the chain of handlers that a connection runs when its socket drops. */
public interface ISocketDropHandlerChainFactory
{
    SocketDropHandler create(Connection conn);
}
