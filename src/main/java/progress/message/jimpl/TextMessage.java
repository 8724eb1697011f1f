package progress.message.jimpl;

import java.nio.charset.StandardCharsets;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A message whose body is a string. Body: one byte (0 no text, 1 text) and the text in UTF-8.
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

    static byte[] encode(String text)
    {
        if (text == null)
            return new byte[] { 0 };
        byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[utf.length + 1];
        b[0] = 1;
        System.arraycopy(utf, 0, b, 1, utf.length);
        return b;
    }

    static String decode(byte[] body)
    {
        if (body == null || body.length == 0 || body[0] == 0)
            return null;
        return new String(body, 1, body.length - 1, StandardCharsets.UTF_8);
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
