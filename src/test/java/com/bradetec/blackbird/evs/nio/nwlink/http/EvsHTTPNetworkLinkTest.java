/*
 * Tests the HTTP tunnel link end to end. SocketPair opens a listening server link and a client
 * link whose config is built from the server's port, and the tests run through the two resulting
 * sockets. They check that bytes pass both ways and that closing either end ends the other side's
 * stream. They also check that queued server writes all arrive, and that read requests are
 * pipelined only when the server allows it, which a plain TCP relay placed between client and
 * server records. Writes run through pair.inBackground while the test thread reads, and each
 * returned Future is awaited so that a writer's exception fails the test.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import static com.bradetec.blackbird.evs.nio.nwlink.http.SocketPair.readFully;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A byte stream through the HTTP tunnel, between the sockets over the client link and
 * over a link accepted by the listening link.
 */
class EvsHTTPNetworkLinkTest
{
    private static byte[] random(int n)
    {
        byte[] b = new byte[n];
        // Seeding with the length makes the data repeatable from run to run, while the 5000, 3000,
        // 1500 and 10 byte arrays still differ from each other.
        new Random(n).nextBytes(b);
        return b;
    }

    /** The HTTP request size setting, as EVSNetworkLinkConfig reads it. */
    private static Properties maxMessageSize(int size)
    {
        Properties p = new Properties();
        p.setProperty("HTTP_REQUEST_SIZE", String.valueOf(size));
        return p;
    }

    private static INetworkLinkConfig serverConfig(boolean blocking, Properties props)
    {
        return SocketPair.serverConfig("http", blocking, props);
    }

    private static INetworkLinkConfig clientConfig(int port, boolean blocking, Properties props)
    {
        return SocketPair.clientConfig("http", port, blocking, props, null);
    }

    /** 100 writes of 7 bytes each */
    private static void writeSmall(OutputStream out) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            // Every byte of write i is i, so the 700 bytes read back follow a known pattern, and a
            // lost, repeated or reordered chunk breaks it.
            byte[] b = new byte[7];
            Arrays.fill(b, (byte) i);
            out.write(b);
        }
    }

    private static void assertSmall(InputStream in) throws Exception
    {
        byte[] got = readFully(in, 700);
        for (int i = 0; i < 700; i++)
        {
            // Byte position i must hold i / 7; for example positions 14 to 20 came from the third
            // write and hold 2.
            assertEquals((byte) (i / 7), got[i], "byte " + i);
        }
    }

    @ParameterizedTest(name = "blocking={0}")
    @ValueSource(booleans = { true, false })
    @Timeout(60)
    void tunnelCarriesBytesBothWaysUntilClosed(boolean blocking) throws Exception
    {
        // Both ends use a 1000 byte request size, so the 5000 and 3000 byte payloads below must
        // cross the tunnel in several pieces.
        try (SocketPair pair = SocketPair.open(serverConfig(blocking, maxMessageSize(1000)),
                                               port -> clientConfig(port, blocking, maxMessageSize(1000))))
        {
            OutputStream clientOut = pair.client.getOutputStream();
            InputStream clientIn = pair.client.getInputStream();
            OutputStream serverOut = pair.server.getOutputStream();
            InputStream serverIn = pair.server.getInputStream();

            // larger than the maximum message size, then many small ones
            byte[] up = random(5000);
            // The writer runs in the background so that a write which waits for the other end to
            // drain cannot stall the reads on this thread; the small writes follow the large one
            // on the same stream, so their order is checked too.
            Future<Object> writes = pair.inBackground(() -> { clientOut.write(up); writeSmall(clientOut); return null; });
            assertArrayEquals(up, readFully(serverIn, up.length));
            assertSmall(serverIn);
            writes.get(10, TimeUnit.SECONDS);

            byte[] down = random(3000);
            writes = pair.inBackground(() -> { serverOut.write(down); writeSmall(serverOut); return null; });
            assertArrayEquals(down, readFully(clientIn, down.length));
            assertSmall(clientIn);
            writes.get(10, TimeUnit.SECONDS);

            pair.client.close();
            // After the client closes, the server's next read must report end of stream with -1,
            // and not block or return data.
            assertEquals(-1, serverIn.read());
        }
    }

    @ParameterizedTest(name = "blocking={0}")
    @ValueSource(booleans = { true, false })
    @Timeout(30)
    void serverCloseEndsClientStream(boolean blocking) throws Exception
    {
        try (SocketPair pair = SocketPair.open(serverConfig(blocking, null), port -> clientConfig(port, blocking, null)))
        {
            InputStream clientIn = pair.client.getInputStream();
            // The read runs in the background because it blocks until the server either sends data
            // or closes.
            Future<Object> read = pair.inBackground(() -> {
                try
                {
                    return clientIn.read();
                }
                catch (IOException e)
                {
                    return e;
                }
            });
            // the client's read request waits at the server
            Thread.sleep(200);
            pair.server.close();
            Object got = read.get(10, TimeUnit.SECONDS);
            // The closed server may show up at the client as either an IOException or end of
            // stream, so both count as a pass.
            assertTrue(got instanceof IOException || Integer.valueOf(-1).equals(got), "read gave " + got);
        }
    }

    /**
     * Two writes queued before the client's read request comes go out in one response
     * (EvsHTTPServerNetworkLink's coalescing of queued data).
     */
    @Test
    @Timeout(30)
    void queuedServerWritesAllArrive() throws Exception
    {
        try (SocketPair pair = SocketPair.open(serverConfig(false, maxMessageSize(4000)),
                                               port -> clientConfig(port, false, maxMessageSize(4000))))
        {
            OutputStream serverOut;
            // The property is set only around the one getOutputStream call and is cleared in
            // finally, so other tests never see it.
            System.setProperty("USE_SIMPLE_OUTPUT_BUFFER", "true");
            try
            {
                // the simple buffer hands its pending bytes and a large write to the link together
                serverOut = pair.server.getOutputStream(1024, 1024, 1024);
            }
            finally
            {
                System.clearProperty("USE_SIMPLE_OUTPUT_BUFFER");
            }
            byte[] small = random(10);
            // The large write is bigger than the 1024 byte buffer sizes passed above, so the small
            // write's pending bytes and the large write reach the link together.
            byte[] large = random(1500);
            Future<Object> writes = pair.inBackground(() -> { serverOut.write(small); serverOut.write(large); return null; });
            InputStream clientIn = pair.client.getInputStream();
            assertArrayEquals(small, readFully(clientIn, small.length));
            assertArrayEquals(large, readFully(clientIn, large.length));
            writes.get(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Read requests are pipelined when the server allows it: the client sends two before the
     * first is answered, and the server's pipeline test passes; the server's
     * ENABLE_HTTP_PIPELINING=false keeps them at one.
     */
    @ParameterizedTest(name = "server pipelining={0}")
    @ValueSource(booleans = { true, false })
    @Timeout(30)
    void readsArePipelinedWhenTheServerAllowsIt(boolean pipelining) throws Exception
    {
        Properties serverProps = new Properties();
        serverProps.put("ENABLE_HTTP_PIPELINING", Boolean.valueOf(pipelining));
        AtomicInteger readsBeforeAnswer = new AtomicInteger();
        StringBuffer answers = new StringBuffer();
        // The client is pointed at the relay's port and not the server's, so every byte of the
        // tunnel passes through the relay's counting callbacks; closing the relay at the end of
        // the try stops its accept thread.
        try (ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             SocketPair pair = SocketPair.open(serverConfig(false, serverProps), port -> {
                 relay(relay, port, readsBeforeAnswer, answers);
                 return clientConfig(relay.getLocalPort(), false, null);
             }))
        {
            // the server holds the read requests until it has data, and answers the second test
            // request once the first answer is acknowledged
            long deadline = System.currentTimeMillis() + 5000;
            // The deadline is shared by both rounds; once it passes, the writer stops waiting, and
            // the count assertions below then show how many reads actually arrived.
            for (int i = 0; i < 2; i++)
            {
                // A copy of i is needed because the lambda can capture only an effectively final
                // variable.
                int b = i;
                Future<Object> write = pair.inBackground(() -> {
                    // The server's byte is held back until the relay has seen the expected number
                    // of read requests before any answer: 2 when pipelining, else 1.
                    while (readsBeforeAnswer.get() < (pipelining ? 2 : 1) && System.currentTimeMillis() < deadline)
                    {
                        Thread.sleep(10);
                    }
                    pair.server.getOutputStream().write(b);
                    return null;
                });
                assertEquals(b, pair.client.getInputStream().read());
                write.get(10, TimeUnit.SECONDS);
            }
            // Because readsBeforeAnswer keeps a maximum, a third early read request would fail
            // this check just like a missing second one.
            assertEquals(pipelining ? 2 : 1, readsBeforeAnswer.get());
            // Only a server with pipelining enabled is expected to answer the pipeline test with
            // that header.
            assertEquals(pipelining, answers.indexOf("PipelineTest: true") >= 0);
        }
    }

    /**
     * Relays the connections accepted to the port; notes the most read requests a connection
     * carried before its first answer, and the text of the answers.
     */
    private static void relay(ServerSocket relay, int port, AtomicInteger readsBeforeAnswer, StringBuffer answers)
    {
        Thread acceptor = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket client = relay.accept();
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
                    // Requests and answered belong to this one connection, so each connection's
                    // count of reads before its first answer starts from zero.
                    StringBuffer requests = new StringBuffer();
                    AtomicBoolean answered = new AtomicBoolean();
                    copy(client, server, text -> {
                        requests.append(text);
                        if (!answered.get())
                        {
                            // The whole request text seen so far is split, so a marker spread over
                            // two chunks is still found. The -1 limit keeps trailing empty pieces,
                            // so the pieces less one equal the number of markers; for example,
                            // text ending in a second marker splits into 3 pieces and counts 2.
                            int reads = requests.toString().split("POST /tunnel/read ", -1).length - 1;
                            readsBeforeAnswer.accumulateAndGet(reads, Math::max);
                        }
                    });
                    // The first byte from the server marks the connection as answered, so read
                    // requests sent after it no longer count.
                    copy(server, client, text -> {
                        answered.set(true);
                        answers.append(text);
                    });
                }
            }
            catch (IOException e)
            {
                // the relay is closed
            }
        });
        // Daemon threads cannot keep the test JVM alive if a socket is never closed.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Copies from one socket to the other, showing each piece to seen first, until either closes. */
    private static void copy(Socket from, Socket to, Consumer<String> seen)
    {
        Thread copier = new Thread(() -> {
            byte[] b = new byte[8192];
            // Both sockets are closed together when either direction ends, which also ends the
            // copier running the other way.
            try (Socket in = from; Socket out = to)
            {
                for (int n; (n = in.getInputStream().read(b)) > 0;)
                {
                    // The callback sees each piece before it is forwarded, so the counts are
                    // updated before the far end can act on the bytes; ISO_8859_1 turns each byte
                    // into exactly one char, so no bytes are lost in the text.
                    seen.accept(new String(b, 0, n, StandardCharsets.ISO_8859_1));
                    out.getOutputStream().write(b, 0, n);
                }
            }
            catch (IOException e)
            {
                // either end closed
            }
        });
        copier.setDaemon(true);
        copier.start();
    }
}
