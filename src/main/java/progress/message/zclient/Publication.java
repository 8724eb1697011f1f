package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterruptedByFailover;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;

/**
 * A guaranteed publication waiting for the broker's ack (or nack) under its tracking number.
 * A request sent as a guaranteed publication is linked to it, so that a failed publication also
 * fails the request.
 */
public class Publication extends Job
{
    private final ISubject m_subject;
    private Envelope m_envelope = null;
    private Request m_request = null;

    /** resolver null: the connection resolves the job. */
    public Publication(Connection conn, ISubject subject, IJobResolver resolver)
    {
        super(resolver != null ? resolver : conn);
        m_subject = subject;
    }

    /** A publication that no resolver sends again (e.g. a ping). */
    public Publication(Connection conn, Object subject)
    {
        this(conn, subject instanceof ISubject ? (ISubject) subject : null, null);
    }

    public synchronized void setEnvelope(Envelope env)
    {
        m_envelope = env;
    }

    synchronized void setRequest(Request r)
    {
        m_request = r;
    }

    public void setStatus(int status, String errText)
    {
        super.setStatus(status, errText);
        Request r;
        Envelope env;
        synchronized (this) {
            r = m_request;
            env = m_envelope;
        }
        if (status == DONE || status == SENT || status == CREATED || status == HELD)
            return;
        // the ack refused the publication: the linked request fails as well
        if (r != null)
            r.setStatus(status, errText);
        // a publication nobody waits on reports its rejection to the envelope's tracker
        RejectionTracker rt = (env == null) ? null : env.getRejectionTracker();
        if (rt != null)
            rt.processRejection(buildException(status, m_subject, errText));
    }

    protected EGeneralException buildJobException(int status, String errText)
    {
        return buildException(status, m_subject, errText);
    }

    /**
     * The exception of an error status of a publication on subject.
     */
    public static EGeneralException buildException(int status, ISubject subject, Object errText)
    {
        String text = errText == null ? null : errText.toString();
        if (text == null && subject != null)
            text = subject.getSubjectString();
        switch (status) {
        case -3:
            return new EIntegrityCompromised();
        case -5:
            return new ENetworkFailure(status, text);
        case -20:
            return new EInterruptedByFailover();
        case -21:
            return new ENotConnected();
        default:
            return text == null ? new EGeneralException(status) : new EGeneralException(status, text);
        }
    }
}
