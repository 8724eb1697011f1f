package progress.message.zclient.xonce;

import progress.message.client.EGeneralException;

/**
 * Resolves, at the application level, the work left in doubt by a connection failure. It reports
 * the end of the resolution to its completion listener. jimpl.Connection implements it.
 */
public interface IDoubtResolver
{
  void setCompletionListener(IDoubtResolverCompletionListener listener);

  void initiateResolution() throws EGeneralException;

  void onDisconnectDuringResolution();
}
