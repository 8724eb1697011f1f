package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A text message whose text is an XML document.
 */
public interface XMLMessage extends javax.jms.TextMessage
{
    /** Sets the text from the document. */
    void setDocument(org.w3c.dom.Document document) throws JMSException;
}
