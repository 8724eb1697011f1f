/*
 * Holds an object body as serialized bytes. A received message keeps its bytes in the envelope
 * until the first getObject, and marshal writes bytes only when the body was set locally; a null
 * object and an empty body stand for each other.
 */
package progress.message.jimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A message whose body is a serializable object, kept in its serialized form: setObject
 * serializes it at once and each getObject returns a new copy. An empty body is no object.
 */
public class ObjectMessage extends Message implements javax.jms.ObjectMessage
{
    private byte[] m_serialized = null;
    /**
     * True while the body is still only in the envelope; cleared by getObject, setObject and
     * clearBody.
     */
    private boolean m_inEnvelope = false;

    public ObjectMessage()
    {
        super(Message.OBJECT_MESSAGE_TYPE);
    }

    public ObjectMessage(Envelope envelope)
    {
        super(envelope);
        m_inEnvelope = true;
        m_bodyReadOnly = true;
    }

    public void setObject(Serializable object) throws JMSException
    {
        if (m_bodyReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        // After a local set, getObject must not reload the old envelope body.
        m_inEnvelope = false;
        if (object == null) {
            m_serialized = null;
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            oos.close();
            m_serialized = bos.toByteArray();
        } catch (IOException e) {
            MessageFormatException mfe = new MessageFormatException(prAccessor.getString("MSG_OBJECT_NOT_SERIALIZABLE"));
            mfe.setLinkedException(e);
            throw mfe;
        }
    }

    public Serializable getObject() throws JMSException
    {
        if (m_inEnvelope) {
            byte[] b = m_zenvelope.getMessage().getBody();
            // An empty body reads as no object, the form marshal writes for null.
            m_serialized = b.length == 0 ? null : b;
            m_inEnvelope = false;
        }
        if (m_serialized == null)
            return null;
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(m_serialized));
            // Deserializes anew on each call, so every caller gets a distinct copy.
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            MessageFormatException mfe = new MessageFormatException(prAccessor.getString("MSG_OBJECT_NOT_DESERIALIZABLE"));
            mfe.setLinkedException(e);
            throw mfe;
        }
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        m_serialized = null;
        m_inEnvelope = false;
    }

    public void marshal() throws JMSException
    {
        // An unread received body is left as is; null is written as an empty array.
        if (!m_inEnvelope)
            m_zenvelope.getMessage().setBody(m_serialized == null ? new byte[0] : m_serialized.clone());
    }
}
