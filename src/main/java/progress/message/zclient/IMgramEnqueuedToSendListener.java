package progress.message.zclient;

import progress.message.msg.IMgram;

/** Told when an mgram is put on the send queue. */
public interface IMgramEnqueuedToSendListener
{
    void enqueuedToSend(IMgram mgram);
}
