package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.jclient.MultipartMessage;
import progress.message.jclient.XMLMessage;
import progress.message.zclient.Envelope;

/**
 * Makes the XML and multipart messages (jimpl.xmessage.XMessageFactory, loaded by name).
 */
public interface IXMessageFactory
{
    XMLMessage createXMLMessage() throws JMSException;

    MultipartMessage createMultipartMessage() throws JMSException;

    /** The XML message an envelope holds; a jimpl.Message. */
    XMLMessage createXMLMessage(Envelope envelope) throws JMSException;

    /** The multipart message an envelope holds; a jimpl.Message. */
    MultipartMessage createMultipartMessage(Envelope envelope) throws JMSException;
}
