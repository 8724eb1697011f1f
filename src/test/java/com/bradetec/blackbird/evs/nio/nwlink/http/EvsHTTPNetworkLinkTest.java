package com.bradetec.blackbird.evs.nio.nwlink.http;

import static com.bradetec.blackbird.evs.nio.nwlink.http.SocketPair.readFully;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Job N2: a byte stream through the HTTP tunnel, between the sockets over the client link and
 * over a link accepted by the listening link.
 */
class EvsHTTPNetworkLinkTest
{
    private static byte[] random(int n)
    {
        byte[] b = new byte[n];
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
            assertEquals((byte) (i / 7), got[i], "byte " + i);
        }
    }

    @ParameterizedTest(name = "blocking={0}")
    @ValueSource(booleans = { true, false })
    @Timeout(60)
    void tunnelCarriesBytesBothWaysUntilClosed(boolean blocking) throws Exception
    {
        try (SocketPair pair = SocketPair.open(serverConfig(blocking, maxMessageSize(1000)),
                                               port -> clientConfig(port, blocking, maxMessageSize(1000))))
        {
            OutputStream clientOut = pair.client.getOutputStream();
            InputStream clientIn = pair.client.getInputStream();
            OutputStream serverOut = pair.server.getOutputStream();
            InputStream serverIn = pair.server.getInputStream();

            // larger than the maximum message size, then many small ones
            byte[] up = random(5000);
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
            byte[] large = random(1500);
            Future<Object> writes = pair.inBackground(() -> { serverOut.write(small); serverOut.write(large); return null; });
            InputStream clientIn = pair.client.getInputStream();
            assertArrayEquals(small, readFully(clientIn, small.length));
            assertArrayEquals(large, readFully(clientIn, large.length));
            writes.get(10, TimeUnit.SECONDS);
        }
    }
}
