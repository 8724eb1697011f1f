/*
 * Each Job test sets a status directly and checks how join or joinMillis ends. A Request is tied
 * to the Publication that carries it through setGuarPub, so a status set on the publication
 * decides the request's outcome. RejectionTracker passes a rejection to its handler as the
 * handler's second argument.
 */
package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ETimeout;

/**
 * How a caller waiting on a job (a publication's ack, a request's reply) ends: SENT keeps it
 * waiting, 0 completes it, an error status is thrown as its exception, and a failed
 * publication fails the request it carries.
 */
class JobTest
{
    @Test
    void waiterEndsOnStatus() throws Exception
    {
        final Publication p = new Publication(null, null, null);
        p.setStatus(Job.SENT);
        // While the status is SENT, a 20 ms wait must end with ETimeout, because nothing else
        // releases it.
        assertThrows(ETimeout.class, () -> p.joinMillis(20));
        // Status 0 is set on another thread, so join has to wake up when the status changes rather
        // than find it already set.
        new Thread(() -> p.setStatus(0)).start();
        assertTimeoutJoin(p);
        assertTrue(!p.isRunning());

        Publication dropped = new Publication(null, new Subject("t"), null);
        dropped.setStatus(-5);
        // The test expects -5 here as ENetworkFailure, with the status kept as the error id.
        ENetworkFailure e = assertThrows(ENetworkFailure.class, () -> dropped.join());
        assertEquals(-5, e.getErrorId());

        Publication refused = new Publication(null, null, null);
        refused.setStatus(-23);
        // The test expects -23 here as EGeneralException, again carrying the status as its error
        // id.
        assertEquals(-23, assertThrows(EGeneralException.class, () -> refused.join()).getErrorId());
    }

    @Test
    void failedPublicationFailsItsRequest()
    {
        Request r = new Request(null, null);
        Publication p = new Publication(null, null, null);
        r.setGuarPub(p);
        // enqueuedToSend moves the request to SENT, so it waits like a sent publication.
        r.enqueuedToSend(null);
        assertEquals(Job.SENT, r.getStatus());
        p.setStatus(-18);
        // Failing the carried publication with -18 must end the request's 1000 ms wait with that
        // code and leave it without a reply.
        assertEquals(-18, assertThrows(EGeneralException.class, () -> r.joinMillis(1000)).getErrorId());
        assertNull(r.getReply());
    }

    @Test
    void rejectionIsReportedOnceUnlessCancelled()
    {
        // A one-element array lets the lambda record the exception it receives.
        final Object[] seen = new Object[1];
        RejectionTracker t = new RejectionTracker((env, ex) -> seen[0] = ex, null);
        Exception ex = new Exception("x");
        t.processRejection(ex);
        // This second rejection must not replace the first one in seen.
        t.processRejection(new Exception("y"));
        assertSame(ex, seen[0]);
        // cancel returns false once a rejection has been reported.
        assertEquals(false, t.cancel());

        seen[0] = null;
        RejectionTracker c = new RejectionTracker((env, e2) -> seen[0] = e2, null);
        // cancel returns true before any rejection, and any later rejection reaches no handler.
        assertTrue(c.cancel());
        c.processRejection(ex);
        assertNull(seen[0]);
    }

    /**
     * The join runs under a 5 second preemptive timeout, so a waiter that never wakes fails the
     * test instead of hanging it.
     */
    private static void assertTimeoutJoin(Job j)
    {
        org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(Duration.ofSeconds(5), () -> j.join());
    }
}
