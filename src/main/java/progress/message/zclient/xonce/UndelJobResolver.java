package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.Connection;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.Job;

/**
 * Resolves the job of an undeliverable-message operation (Session, operation 27) that was pending
 * when the connection was lost: the guaranteed operation mgram is sent again, so that the broker's
 * ack can still complete the job.
 */
public class UndelJobResolver implements IJobResolver
{
  private final IMgram m_mgram;
  private final Connection m_connection;

  public UndelJobResolver(IMgram undelMgram, Connection connection)
  {
    m_mgram = undelMgram;
    m_connection = connection;
  }

  public void resolveJob(Job job)
  {
    if (m_mgram.isSecure())
    {
      m_mgram.setMgramSecure(m_connection.getClientSender().getMessageProtection());
      m_mgram.sync();
    }
    m_connection.send(m_mgram);
  }
}
