package progress.message.zclient.xonce;

/**
 * Told when an IDoubtResolver has finished; status 0 means resolved.
 */
public interface IDoubtResolverCompletionListener
{
  void completed(IDoubtResolver resolver, int status);
}
