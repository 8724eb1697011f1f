package progress.message.client;

/**
 * The broker and the client speak protocol versions that do not match. The message ends with the
 * broker's and the client's version.
 */
public class EBrokerVersionMismatch extends EGeneralException
{
    public EBrokerVersionMismatch(String msg, int brokerVersion, int clientVersion)
    {
        super(0, msg + " (" + brokerVersion + "/" + clientVersion + ")");
    }
}
