package progress.message.zclient;

import progress.message.msg.IMgram;

/** Sends an mgram on its channel (ClientSender). */
public interface IDirectSender
{
    void send(IMgram mgram);
}
