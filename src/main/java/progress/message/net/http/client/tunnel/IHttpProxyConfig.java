package progress.message.net.http.client.tunnel;

/**
 * The HTTP proxy a client reaches its broker through.
 */
public interface IHttpProxyConfig
{
    String getHost();

    int getPort();

    String getUserName();

    String getUserPassword();

    /** @return the protocol spoken to the proxy, e.g. "http" */
    String getProtocol();
}
