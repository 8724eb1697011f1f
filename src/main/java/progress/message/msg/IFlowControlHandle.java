package progress.message.msg;

/**
 * Access to a flow control mgram (type 6).
 */
public interface IFlowControlHandle
{
    public int getMinPriority();
}
