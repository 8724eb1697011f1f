package progress.message.jclient;

/**
 * A connection to the broker: the JMS connection of this client.
 */
public interface Connection extends javax.jms.Connection
{
}
