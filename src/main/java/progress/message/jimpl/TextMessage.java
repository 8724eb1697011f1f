package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A message whose body is a string, as zclient.Message.writeUTF writes it (MgramTrace reads it so).
 */
public class TextMessage extends Message implements javax.jms.TextMessage
{
    private String m_text = null;

    /** True while the text is still only in the envelope's body. */
    private boolean m_inEnvelope = false;

    public TextMessage()
    {
        super(Message.TEXT_MESSAGE_TYPE);
    }

    /** A text message of another body type (the XML message). */
    protected TextMessage(short bodyType)
    {
        super(bodyType);
    }

    public TextMessage(Envelope envelope)
    {
        super(envelope);
        m_inEnvelope = true;
        m_bodyReadOnly = true;
    }

    public void setText(String text) throws JMSException
    {
        if (m_bodyReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        m_text = text;
        m_inEnvelope = false;
    }

    public String getText() throws JMSException
    {
        if (m_inEnvelope) {
            m_text = decode(m_zenvelope.getMessage().getBody());
            m_inEnvelope = false;
        }
        return m_text;
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        m_text = null;
        m_inEnvelope = false;
    }

    public void marshal() throws JMSException
    {
        if (!m_inEnvelope)
            m_zenvelope.getMessage().setBody(encode(m_text));
    }

    /** The body: the text as zclient.Message.writeUTF writes it; no body for no text. */
    static byte[] encode(String text) throws JMSException
    {
        if (text == null)
            return new byte[0];
        progress.message.zclient.Message m = new progress.message.zclient.Message();
        try {
            m.writeUTF(text);
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
        return m.getBody();
    }

    static String decode(byte[] body) throws JMSException
    {
        if (body == null || body.length == 0)
            return null;
        try {
            return new progress.message.zclient.Message(body).readUTF();
        } catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public String toString()
    {
        try {
            return "TextMessage[" + getText() + "]";
        } catch (JMSException e) {
            return "TextMessage";
        }
    }
}
