package progress.message.zclient;

import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;

/**
 * An output queue that a PTP flow control handler works on: the queue of mgrams to send, its
 * size limiter and the guaranteed messages waiting for their ack.
 */
public interface IFlowControllableOutputQueue
{
    String getFlowControlName();

    PriorityQueue getOutputQueue();

    PrioQueueLimiter getOutputQueueLimiter();

    IndexedList getQueueMsgPendingQueue();
}
