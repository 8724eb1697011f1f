package progress.message.jimpl.xmessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;

import progress.message.jclient.MessagePart;
import progress.message.jclient.Part;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.msg.MgramFactory;
import progress.message.msg.v26.MgramCreator;
import progress.message.zclient.Envelope;
import progress.message.zclient.Subject;

/**
 * A multipart message (the multipart extended type that MessageProducer sets). The body
 * holds: int count, then per part: boolean isMessagePart, UTF content type, int length and that
 * many bytes. The bytes of a message part are a whole mgram as MgramCreator writes it.
 */
public class MultipartMessage extends Message implements progress.message.jclient.MultipartMessage
{
  private final ArrayList m_parts = new ArrayList();

  /** An empty multipart message. */
  public MultipartMessage()
  {
    super(Message.BASE_MESSAGE_TYPE);
  }

  /** The multipart message that a received envelope holds. */
  public MultipartMessage(Envelope envelope) throws Exception
  {
    super(envelope);
    byte[] body = envelope.getMessage().getBody();
    if (body == null)
      return;
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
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
    return Message.createMessage(new Envelope(
      MgramFactory.getMgramFactory().createMgram(new ByteArrayInputStream(mgramBytes)), false, null, null));
  }

  /** Adds a part; parts are sent in the order they were added. */
  public void addPart(Part part) throws JMSException
  {
    if (m_bodyReadOnly)
      throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
    m_parts.add(part);
  }

  /** A part holding a message of this client: its mgram as it would be sent. */
  public MessagePart createMessagePart(javax.jms.Message message, String contentType) throws JMSException
  {
    Message m = (Message)message;
    m.marshal();
    Envelope e = m.getEnvelope();
    if (e.getMessage().getSubject() == null)
      e.getMessage().setSubject(new Subject(""));
    e.syncEnvelopeData();
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new MgramCreator().deliver(e.getMgram(), out);
      return new MessagePart(message, out.toByteArray(), contentType);
    }
    catch (IOException x)
    {
      throw JMSExceptionUtil.createJMSException(x);
    }
  }

  /** The parts are the body: they go with it. */
  public void clearBody() throws JMSException
  {
    super.clearBody();
    m_parts.clear();
  }

  public int getPartCount()
  {
    return m_parts.size();
  }

  public Part getPart(int index)
  {
    return (Part)m_parts.get(index);
  }

  /** Writes the parts into the envelope's body. */
  public void marshal() throws JMSException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(m_parts.size());
      for (int i = 0; i < m_parts.size(); i++)
      {
        Part part = (Part)m_parts.get(i);
        out.writeBoolean(part.isMessagePart());
        out.writeUTF(part.getContentType() == null ? "" : part.getContentType());
        out.writeInt(part.getContentBytes().length);
        out.write(part.getContentBytes());
      }
      out.flush();
      getEnvelope().getMessage().setBody(bytes.toByteArray());
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }
}
