package progress.message.jimpl;

import progress.message.zclient.Envelope;

/**
 * A JMS text message over the client's envelope: the body is the text as Message.writeUTF wrote
 * it. Only the envelope is here yet; the JMS message interface comes with the JMS layer (it then
 * extends jimpl.Message, which holds the envelope).
 */
public class TextMessage
{
  private final Envelope m_zenvelope;

  public TextMessage(Envelope envelope)
  {
    m_zenvelope = envelope;
  }

  public Envelope getEnvelope()
  {
    return m_zenvelope;
  }
}
