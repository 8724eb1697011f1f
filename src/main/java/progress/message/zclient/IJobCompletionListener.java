package progress.message.zclient;

/** Told when a job completes (Job.setJobCompletionListener). */
public interface IJobCompletionListener
{
    void onJobComplete(Job job);
}
