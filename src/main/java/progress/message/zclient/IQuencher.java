package progress.message.zclient;

/** Takes the lowest priority that may be enqueued now. */
public interface IQuencher
{
    void setMinEnqueuePriority(int minPriority);
}
