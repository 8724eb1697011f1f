package progress.message.jclient;

/**
 * A part of a multipart message that holds a JMS message.
 */
public class MessagePart extends Part
{
  private final javax.jms.Message m_message;

  public MessagePart(javax.jms.Message message, byte[] content, String contentType)
  {
    super(content, contentType);
    m_message = message;
  }

  public javax.jms.Message getMessage()
  {
    return m_message;
  }

  public boolean isMessagePart()
  {
    return true;
  }
}
