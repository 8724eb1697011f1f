package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.Job;
import progress.message.zclient.SessionConfig;

/**
 * Resolves the job of an AAF publish (Session.publishInternal) that was pending when the
 * connection was lost: the publish is sent again, protected with the current sender's message
 * protection, so that the broker's ack can still complete the job.
 */
public class AAFJobResolver implements IJobResolver
{
  private final Envelope m_envelope;
  private final Connection m_connection;

  public AAFJobResolver(Envelope envelope, Connection connection)
  {
    m_envelope = envelope;
    m_connection = connection;
  }

  public void resolveJob(Job job)
  {
    try
    {
      m_envelope.syncAll(m_connection, m_connection.getClientSender().getMessageProtection());
      m_connection.send(m_envelope.getMgram());
    }
    catch (IOException e)
    {
      SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
    }
  }
}
