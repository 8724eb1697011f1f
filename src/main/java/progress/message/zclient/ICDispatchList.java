package progress.message.zclient;

/**
 * The order in which the sender visits the channels that have mgrams to send.
 */
public interface ICDispatchList
{
    /** Adds a channel that has mgrams to send; true if it was not listed yet. */
    boolean addDispatchable(IDispatchable d);

    /** First channel of a send cycle, or null. */
    IDispatchable startDispatch();

    /**
     * The channel after id in this cycle, or null when the cycle is over. reenqueue tells that id
     * still has mgrams and must be visited again.
     */
    IDispatchable getNextDispatchable(IDispatchable id, boolean reenqueue);

    void remove(IDispatchable d);

    void removeAll();

    int getSize();
}
