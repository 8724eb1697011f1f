package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The send queue's flow control: past its limit the queue admits only priorities above every
 * user priority that has bytes queued, until it has drained by the hysteresis.
 */
class PrioQueueLimiterTest
{
    @Test
    void quenchesAboveQueuedPrioritiesAndLiftsAfterDraining()
    {
        final List floors = new ArrayList();
        PrioQueueLimiter l = new PrioQueueLimiter(new IQuencher() {
            public void setMinEnqueuePriority(int minPriority)
            {
                floors.add(Integer.valueOf(minPriority));
            }
        }, 1000, 600);

        l.add(600, 4);
        l.add(300, 2);
        assertEquals(0, floors.size());
        l.add(200, 11); // system traffic counts, but does not raise the floor above 10
        assertEquals(List.of(Integer.valueOf(5)), floors);
        assertEquals(4, l.getMaxNonEmptyPriorityBelow(10));
        assertEquals(300, l.getBytesBelow(4));

        l.add(-600, 4); // 500 left: still above 1000 - 600
        assertEquals(1, floors.size());
        l.add(-200, 11); // 300 left
        assertEquals(List.of(Integer.valueOf(5), Integer.valueOf(0)), floors);
    }
}
