/*
 * Exercises the tcp link directly. The first test uses a non-blocking listening link and checks
 * what happens when accept, read or write cannot proceed: each one records in the shared result
 * the channel and the selection operation to wait for, and selecting on these clears the operation
 * once it is ready. The other two tests use blocking links with an EvsInputStream over the
 * accepted link and check the data a plain socket peer sent, and the end of stream after the peer
 * closes. Each test registers what it opens in m_toClose, and stop shuts the pool and closes them
 * after every test.
 */
package com.bradetec.blackbird.evs.nio.nwlink.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.http.SocketPair;
import com.bradetec.blackbird.evs.nio.nwlink.strm.EvsInputStream;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The TCP link's would-block and end-of-stream paths, which the streams and sockets decide on. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EvsTCPNetworkLinkTest
{
    /**
     * Runs the tasks that block: accepts, the peer's drain and stream reads.
     */
    private final ExecutorService m_executor = Executors.newCachedThreadPool();
    private final List<AutoCloseable> m_toClose = new ArrayList<AutoCloseable>();

    @AfterEach
    void stop() throws Exception
    {
        // shutdownNow interrupts tasks still running before the links and sockets they use are
        // closed.
        m_executor.shutdownNow();
        for (AutoCloseable c : m_toClose)
            c.close();
    }

    @Test
    void nonBlockingOperationsReturnTheChannelAndOperationToWaitFor() throws Exception
    {
        // The false here makes the listening link non-blocking, so accept returns at once.
        IEvsNetworkLink listening = EvsNetworkLinkFactory.create("tcp", 0, null, SocketPair.serverConfig("tcp", false, null));
        m_toClose.add(() -> listening.close(new SelectableNetworkLinkResult(), true));
        Selector selector = Selector.open();
        m_toClose.add(selector);
        SelectableNetworkLinkResult result = new SelectableNetworkLinkResult();

        // accept: nothing yet
        assertNull(listening.accept(result));
        // With no client pending, accept gives null and names the server channel and OP_ACCEPT as
        // what to wait on.
        assertSame(listening.getServerChannel(), result.channel);
        assertEquals(SelectionKey.OP_ACCEPT, result.blockingOps);
        Socket peer = new Socket("127.0.0.1", listening.getPort());
        m_toClose.add(peer);
        // With false, select waits until the recorded channel is ready for the recorded operation,
        // then clears blockingOps to 0 so accept can be retried.
        result.select(selector, false);
        assertEquals(0, result.blockingOps);
        IEvsNetworkLink link = listening.accept(result);
        assertNotNull(link);
        m_toClose.add(() -> link.close(new SelectableNetworkLinkResult(), true));
        // The accepted link takes the non-blocking mode of the listening link.
        assertFalse(link.isBlocking());

        // read: nothing yet; a poll leaves the operation set, data clears it
        ByteBuffer in = ByteBuffer.allocate(16);
        // An empty non-blocking read returns 0, not -1, and records OP_READ on the link's own
        // channel.
        assertEquals(0, link.read(in, result));
        assertSame(link.getChannel(), result.channel);
        assertEquals(SelectionKey.OP_READ, result.blockingOps);
        result.select(selector, true);
        assertEquals(SelectionKey.OP_READ, result.blockingOps);
        peer.getOutputStream().write(new byte[] { 1, 2, 3 });
        result.select(selector, false);
        assertEquals(0, result.blockingOps);
        assertEquals(3, link.read(in, result));

        // write: more than the socket buffers hold while the peer does not read
        ByteBuffer out = ByteBuffer.allocate(8 * 1024 * 1024);
        List<ByteBuffer> completed = new ArrayList<ByteBuffer>();
        // The completion callback adds the buffer to completed; it must not fire while bytes
        // remain.
        link.addWrite(out, completed::add);
        // write returns false while bytes are left over and records OP_WRITE.
        assertFalse(link.write(result));
        assertEquals(SelectionKey.OP_WRITE, result.blockingOps);
        assertTrue(completed.isEmpty());
        // The peer drains to end of stream, and the future's value is the number of bytes it read.
        Future<Long> draining = m_executor.submit(() -> peer.getInputStream().transferTo(OutputStream.nullOutputStream()));
        // Each pass waits until the channel is writable, then writes more, until write reports
        // everything sent.
        while (!link.write(result))
            result.select(selector, false);
        assertEquals(0, result.blockingOps);
        assertEquals(List.of(out), completed);
        assertFalse(out.hasRemaining());

        // the peer's stream ends with the link
        link.close(result, false);
        // Closing the link ends the peer's stream, so the drain returns; its count must equal the
        // full 8,388,608 bytes.
        assertEquals(out.capacity(), draining.get(10, TimeUnit.SECONDS));
    }

    @Test
    void bytesSentBeforeTheClosePrecedeTheEndOfStream() throws Exception
    {
        // The true here makes the listening link blocking, so accept waits for a peer.
        IEvsNetworkLink listening = EvsNetworkLinkFactory.create("tcp", 0, null, SocketPair.serverConfig("tcp", true, null));
        m_toClose.add(() -> listening.close(new SelectableNetworkLinkResult(), true));
        // The blocking accept runs on the pool while this thread connects the peer.
        Future<IEvsNetworkLink> accepted = m_executor.submit(() -> listening.accept(new SelectableNetworkLinkResult()));
        try (Socket peer = new Socket("127.0.0.1", listening.getPort()))
        {
            // The peer writes three bytes and closes before the stream is built, so both the data
            // and the end of stream are waiting before the first read.
            peer.getOutputStream().write(new byte[] { 5, 6, 7 });
        }
        InputStream in = new EvsInputStream(accepted.get(10, TimeUnit.SECONDS), 8192, 1024, 65536);
        byte[] b = new byte[100];
        // The first read returns the three bytes, though the buffer holds 100. Both read forms
        // then return -1, so end of stream is reported again on each later call.
        assertEquals(3, in.read(b));
        assertArrayEquals(new byte[] { 5, 6, 7 }, java.util.Arrays.copyOf(b, 3));
        assertEquals(-1, in.read(b));
        assertEquals(-1, in.read());
    }

    @Test
    void aBufferedReadReturnsTheBytesThatCameWhileThePeerWaitsForAReply() throws Exception
    {
        IEvsNetworkLink listening = EvsNetworkLinkFactory.create("tcp", 0, null, SocketPair.serverConfig("tcp", true, null));
        m_toClose.add(() -> listening.close(new SelectableNetworkLinkResult(), true));
        Future<IEvsNetworkLink> accepted = m_executor.submit(() -> listening.accept(new SelectableNetworkLinkResult()));
        // Here the peer stays connected, so no end of stream follows the three bytes.
        try (Socket peer = new Socket("127.0.0.1", listening.getPort()))
        {
            peer.getOutputStream().write(new byte[] { 5, 6, 7 });
            InputStream in = new EvsInputStream(accepted.get(10, TimeUnit.SECONDS), 8192, 1024, 65536);
            byte[] b = new byte[100];
            // The read runs on the pool with a 10-second limit. A read that waited to fill the
            // 100-byte buffer, or for end of stream, would time out, so it must return the three
            // bytes that are there.
            assertEquals(3, m_executor.submit(() -> in.read(b)).get(10, TimeUnit.SECONDS));
            assertArrayEquals(new byte[] { 5, 6, 7 }, java.util.Arrays.copyOf(b, 3));
        }
    }
}
