package progress.message.jimpl;

import progress.message.zclient.Envelope;

/**
 * A message that a non-JMS client sent: its body is bytes that only the sender's format
 * explains; it shows as a plain message.
 */
public class NativeMessage extends Message
{
    public NativeMessage(Envelope envelope)
    {
        super(envelope);
        m_bodyReadOnly = true;
    }
}
