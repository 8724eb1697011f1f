package progress.message.jimpl.xmessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import progress.message.jclient.MessagePart;
import progress.message.jclient.Part;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Envelope;

/**
 * A multipart message (extended type "x-sonicmq-multipart") read from its envelope. The body
 * holds: int count, then per part: boolean isMessagePart, UTF content type, int length and that
 * many bytes. The bytes of a message part are a whole mgram as MgramCreator writes it; the JMS
 * message is made from it by jimpl.Message.createMessage, looked up by name because the JMS layer
 * is built after this one.
 */
public class MultipartMessage
{
  private final ArrayList m_parts = new ArrayList();

  public MultipartMessage(Envelope envelope) throws Exception
  {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(envelope.getMessage().getBody()));
    int count = in.readInt();
    for (int i = 0; i < count; i++)
    {
      boolean isMessage = in.readBoolean();
      String contentType = in.readUTF();
      byte[] content = new byte[in.readInt()];
      in.readFully(content);
      m_parts.add(isMessage ? new MessagePart(toMessage(content), content, contentType) : new Part(content, contentType));
    }
  }

  private static javax.jms.Message toMessage(byte[] mgramBytes) throws Exception
  {
    Envelope env = new Envelope(MgramFactory.getMgramFactory().createMgram(new ByteArrayInputStream(mgramBytes)),
                                false, null, null);
    return (javax.jms.Message)Class.forName("progress.message.jimpl.Message")
      .getMethod("createMessage", new Class[] { Envelope.class })
      .invoke(null, new Object[] { env });
  }

  public int getPartCount()
  {
    return m_parts.size();
  }

  public Part getPart(int index)
  {
    return (Part)m_parts.get(index);
  }
}
