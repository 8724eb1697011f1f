package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * A request waiting for its reply: a reply envelope (routed back by its tracking number, see
 * DirectedMsgHandler) or a reply mgram (e.g. the TXN reply). The request is also told when its
 * mgram is queued for sending (status SENT).
 */
public class Request extends Job implements IMgramEnqueuedToSendListener
{
    private final Envelope m_request;
    private IMgram m_requestMgram = null;
    private Envelope m_reply = null;
    private IMgram m_replyMgram = null;
    private boolean m_pendingResponse = false;
    private boolean m_xonce = false;

    public Request(Envelope request, IJobResolver resolver)
    {
        super(resolver);
        m_request = request;
    }

    public Envelope getRequest()
    {
        return m_request;
    }

    public synchronized IMgram getRequestMgram()
    {
        return m_requestMgram;
    }

    public synchronized void setRequestMgram(IMgram m)
    {
        m_requestMgram = m;
    }

    public void enqueuedToSend(IMgram mgram)
    {
        if (isRunning())
            setStatus(SENT);
    }

    /** The reply completes the request. */
    synchronized void setReply(Envelope reply)
    {
        m_reply = reply;
        setStatus(DONE);
    }

    public synchronized Envelope getReply()
    {
        return m_reply;
    }

    /** The reply mgram completes the request. */
    public synchronized void setReplyMgram(IMgram reply)
    {
        m_replyMgram = reply;
        setStatus(DONE);
    }

    public synchronized IMgram getReplyMgram()
    {
        return m_replyMgram;
    }

    /** True while the broker has a response pending (the request is then not sent again). */
    public synchronized boolean getPendingResponse()
    {
        return m_pendingResponse;
    }

    public synchronized void setPendingResponse(boolean pending)
    {
        m_pendingResponse = pending;
    }

    public synchronized boolean getXonce()
    {
        return m_xonce;
    }

    public synchronized void setXonce(boolean xonce)
    {
        m_xonce = xonce;
    }

    /** Links the guaranteed publication that carries the request; its failure fails the request. */
    public void setGuarPub(Publication pub)
    {
        pub.setRequest(this);
    }
}
