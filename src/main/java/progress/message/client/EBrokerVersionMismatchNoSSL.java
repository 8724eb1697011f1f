package progress.message.client;

/**
 * The broker's session version is not one that the JMS client supports. The message ends with
 * the broker's and the client's version.
 */
public class EBrokerVersionMismatchNoSSL extends EGeneralException
{
    public EBrokerVersionMismatchNoSSL(String msg, int brokerVersion, int clientVersion)
    {
        super(0, msg + " (" + brokerVersion + "/" + clientVersion + ")");
    }
}
