package progress.message.jclient;

/**
 * One part of a multipart message: content bytes and their MIME content type. A part that holds
 * a whole JMS message is a MessagePart.
 */
public class Part
{
  private final byte[] m_content;
  private final String m_contentType;

  public Part(byte[] content, String contentType)
  {
    m_content = content;
    m_contentType = contentType;
  }

  public byte[] getContentBytes()
  {
    return m_content;
  }

  public String getContentType()
  {
    return m_contentType;
  }

  public boolean isMessagePart()
  {
    return false;
  }
}
