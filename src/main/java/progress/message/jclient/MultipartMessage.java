package progress.message.jclient;

/**
 * A message whose body is a sequence of parts.
 */
public interface MultipartMessage extends javax.jms.Message
{
}
