package progress.message.jclient;

/**
 * A session of a connection: the JMS session of this client.
 */
public interface Session extends javax.jms.Session
{
}
