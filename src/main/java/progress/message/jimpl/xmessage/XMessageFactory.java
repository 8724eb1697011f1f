/*
 * Creates XML and multipart messages, either empty for sending or around a received envelope; only
 * the multipart envelope constructor can throw checked exceptions, and those are turned into
 * JMSExceptions.
 */
package progress.message.jimpl.xmessage;

import javax.jms.JMSException;

import progress.message.jimpl.IXMessageFactory;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.zclient.Envelope;

/**
 * Makes XML and multipart messages; jimpl loads it by name.
 */
public class XMessageFactory implements IXMessageFactory
{
    public progress.message.jclient.XMLMessage createXMLMessage() throws JMSException
    {
        return new XMLMessage();
    }

    public progress.message.jclient.XMLMessage createXMLMessage(Envelope envelope) throws JMSException
    {
        return new XMLMessage(envelope);
    }

    public progress.message.jclient.MultipartMessage createMultipartMessage() throws JMSException
    {
        return new MultipartMessage();
    }

    public progress.message.jclient.MultipartMessage createMultipartMessage(Envelope envelope) throws JMSException
    {
        try {
            return new MultipartMessage(envelope);
        } catch (JMSException e) {
            throw e;
        } catch (Exception e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }
}
