package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Told of every ack or nack the broker sends for this connection's messages
 * (Connection.setAckListener).
 */
public interface AcknowledgementListener
{
    void ackReceived(IMgram ack);
}
