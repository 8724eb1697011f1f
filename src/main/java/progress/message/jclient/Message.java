package progress.message.jclient;

/**
 * A message of this client: the JMS message, as the message classes of jimpl implement it.
 */
public interface Message extends javax.jms.Message
{
}
