/*
 * A text message carrying an XML document: setDocument writes a DOM document into the message text
 * through a default JAXP transformer, and the envelope constructor wraps a received message.
 */
package progress.message.jimpl.xmessage;

import java.io.StringWriter;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import progress.message.client.prAccessor;
import progress.message.jimpl.Message;
import progress.message.jimpl.TextMessage;
import progress.message.zclient.Envelope;

/**
 * A text message whose text is an XML document (body type XML_MESSAGE_TYPE).
 */
public class XMLMessage extends TextMessage implements progress.message.jclient.XMLMessage
{
    public XMLMessage()
    {
        super(Message.XML_MESSAGE_TYPE);
    }

    public XMLMessage(Envelope envelope)
    {
        super(envelope);
    }

    /** Sets the text to the document written out as XML. */
    public void setDocument(org.w3c.dom.Document document) throws JMSException
    {
        // A null document clears the text and never reaches the transformer.
        if (document == null) {
            setText(null);
            return;
        }
        try {
            StringWriter w = new StringWriter();
            // newTransformer with no stylesheet is the identity transform, so the whole DOM tree
            // is written out as given into the string.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(w));
            setText(w.toString());
        } catch (javax.xml.transform.TransformerException e) {
            // A transform failure surfaces as a MessageFormatException with the cause linked, and
            // the text keeps its old value, since setText is only reached on success.
            MessageFormatException mfe = new MessageFormatException(prAccessor.getString("XML_DOCUMENT_INVALID"));
            mfe.setLinkedException(e);
            throw mfe;
        }
    }
}
