package progress.message.msg;

/**
 * Access to a queue block/resume mgram (types 18, 19).
 */
public interface IQueueFlowControlHandle
{
    public String getFlowDestination();
}
