/*
 * Runs link traffic through a real HTTP proxy process that requires Basic credentials. startProxy
 * looks for the proxy program in two places and skips the whole class when neither is executable.
 * It then writes a temporary configuration for a free loopback port, starts the process and polls
 * that port until it accepts connections, and stopProxy ends the process and deletes the file.
 * clientConfig builds client settings that reach the server through this proxy with a given
 * password. One test sends bulk and small data both ways over each link type, and the other checks
 * that a wrong password makes a tcp link's handshake throw an IOException within ten seconds.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http.proxy;

import static com.bradetec.blackbird.evs.nio.nwlink.http.SocketPair.readFully;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.bradetec.blackbird.evs.nio.nwlink.http.SocketPair;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Hashtable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import progress.message.net.evs.ProgressEvsSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Links through an HTTP proxy (tinyproxy, asking for Basic credentials), started on a
 * free loopback port with a configuration of its own.
 */
class EvsHTTPProxyNetworkLinkTest
{
    /**
     * Stays null when the class is skipped before the process starts, which is why stopProxy
     * checks it.
     */
    private static Process s_proxy;
    private static Path s_proxyConfig;
    private static int s_proxyPort;

    @BeforeAll
    static void startProxy() throws Exception
    {
        File exe = new File("/usr/bin/tinyproxy");
        if (!exe.canExecute())
        {
            exe = new File("/usr/sbin/tinyproxy");
        }
        assumeTrue(exe.canExecute(), "tinyproxy is not installed");
        // The port comes from a socket bound to port 0 and closed at once; the number is then
        // written into the proxy's configuration.
        try (ServerSocket free = new ServerSocket(0))
        {
            s_proxyPort = free.getLocalPort();
        }
        s_proxyConfig = Files.createTempFile("tinyproxy", ".conf");
        // The proxy listens on and allows only loopback, requires Basic credentials for the user
        // the client settings name, and logs only critical messages.
        Files.write(s_proxyConfig, ("Port " + s_proxyPort + "\nListen 127.0.0.1\nTimeout 60\nMaxClients 20\n"
                                    + "Allow 127.0.0.1\nBasicAuth tunnel secret\nLogLevel Critical\n").getBytes(StandardCharsets.US_ASCII));
        // Output is merged and discarded, so the process never stalls on an unread pipe.
        s_proxy = new ProcessBuilder(exe.getPath(), "-d", "-c", s_proxyConfig.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Readiness means a plain connection to the port succeeds; probes repeat every 50 ms for
        // up to 10,000 ms and stop early with an error if the process has exited.
        long deadline = System.currentTimeMillis() + 10000;
        while (true)
        {
            try (Socket probe = new Socket("127.0.0.1", s_proxyPort))
            {
                return;
            }
            catch (IOException e)
            {
                if (!s_proxy.isAlive() || System.currentTimeMillis() > deadline)
                {
                    throw new IllegalStateException("tinyproxy did not start", e);
                }
                Thread.sleep(50);
            }
        }
    }

    @AfterAll
    static void stopProxy() throws Exception
    {
        if (s_proxy != null)
        {
            s_proxy.destroy();
            // destroy only asks the process to end, so the wait of up to 10 seconds lets it exit
            // before the configuration file is deleted.
            s_proxy.waitFor(10, TimeUnit.SECONDS);
        }
        if (s_proxyConfig != null)
        {
            Files.deleteIfExists(s_proxyConfig);
        }
    }

    /**
     * A client link through the proxy, with its user and password, as ProgressSocketFactory
     * builds it; with no HTTP retries, as a working path needs none.
     */
    private static INetworkLinkConfig clientConfig(String linkType, int port, String password)
    {
        Hashtable props = new Hashtable();
        props.put("HTTP_RETRY_ATTEMPTS", "0");
        // Host and port point at the proxy started above; the password is the argument, so "wrong"
        // gives credentials the proxy refuses.
        IHttpProxyConfig proxy = new IHttpProxyConfig()
        {
            public String getHost() { return "127.0.0.1"; }
            public int getPort() { return s_proxyPort; }
            public String getUserName() { return "tunnel"; }
            public String getUserPassword() { return password; }
            public String getProtocol() { return "http"; }
        };
        // The client link is built in non-blocking mode (false), unlike the server link.
        return SocketPair.clientConfig(linkType, port, false, props, proxy);
    }

    /**
     * An "http" link sends its tunnel requests to the proxy; a "tcp" link goes through a
     * CONNECT tunnel of the proxy. The server link has the default blocking I/O; both sides
     * write 256 KB at once, then many small writes, then the client closes.
     */
    @ParameterizedTest(name = "{0}")
    @ValueSource(strings = { "http", "tcp" })
    @Timeout(60)
    void bytesCrossTheProxy(String linkType) throws Exception
    {
        // The client settings are built only after the server link has bound its port, which the
        // factory passes in.
        try (SocketPair pair = SocketPair.open(SocketPair.serverConfig(linkType, true, null),
                                               port -> clientConfig(linkType, port, "secret")))
        {
            // Each direction carries 262,144 bytes (256 KB). The two patterns repeat every 251 and
            // 241 bytes, so they differ and a shifted or repeated chunk fails the comparison; for
            // example, byte 251 is 0 upstream and 10 downstream.
            byte[] up = new byte[262144];
            byte[] down = new byte[262144];
            for (int i = 0; i < up.length; i++)
            {
                up[i] = (byte) (i % 251);
                down[i] = (byte) (i % 241);
            }
            // All three background tasks start before the main thread reads, so neither large
            // write has to wait for the other side's reads.
            Future<Object> upWrites = pair.inBackground(() -> { pair.client.getOutputStream().write(up); return null; });
            // The server's write is not awaited directly; it is checked through the bytes the
            // client reads.
            pair.inBackground(() -> { pair.server.getOutputStream().write(down); return null; });
            Future<byte[]> downRead = pair.inBackground(() -> readFully(pair.client.getInputStream(), down.length));
            InputStream serverIn = pair.server.getInputStream();
            assertArrayEquals(up, readFully(serverIn, up.length));
            assertArrayEquals(down, downRead.get(30, TimeUnit.SECONDS));
            upWrites.get(10, TimeUnit.SECONDS);

            // Each of the 500 writes sends the low then the high byte of its index, so write 300
            // sends 44 and 1.
            Future<Object> small = pair.inBackground(() -> {
                for (int i = 0; i < 500; i++)
                {
                    pair.client.getOutputStream().write(new byte[] { (byte) i, (byte) (i >> 8) });
                }
                return null;
            });
            // The 1000 bytes are 500 two-byte writes, and each pair is checked in place, so order
            // across many small requests is kept.
            byte[] got = readFully(serverIn, 1000);
            for (int i = 0; i < 500; i++)
            {
                assertEquals((byte) i, got[2 * i], "write " + i);
                assertEquals((byte) (i >> 8), got[2 * i + 1], "write " + i);
            }
            small.get(10, TimeUnit.SECONDS);

            // Closing the client must reach the server side as end of stream, so the next read
            // returns -1.
            pair.client.close();
            assertEquals(-1, serverIn.read());
        }
    }

    /**
     * A tunnel the proxy refuses (a wrong password) ends the connect of a "tcp" link with an
     * exception, as it does for an "http" link.
     */
    @Test
    @Timeout(30)
    void refusedTunnelFailsTheConnect() throws Exception
    {
        // The listening link only supplies a port; the connection should never reach it, because
        // the proxy refuses the tunnel.
        INetworkLinkConfig serverConfig = SocketPair.serverConfig("tcp", false, null);
        IEvsNetworkLink listening = EvsNetworkLinkFactory.create("tcp", 0, null, serverConfig);
        try
        {
            INetworkLinkConfig config = clientConfig("tcp", listening.getPort(), "wrong");
            ProgressEvsSocket client = new ProgressEvsSocket(EvsNetworkLinkFactory.create("tcp", 1, null, config), config);
            // The handshake runs on a separate thread that is abandoned after 10 seconds, so a
            // handshake that hangs fails here rather than at the method's 30-second limit.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, client::startProgressHandshake));
        }
        finally
        {
            // The listening link is closed whether or not the assertion passed.
            listening.close(null, true);
        }
    }
}
