package progress.message.net.evs;

import static com.bradetec.blackbird.evs.nio.nwlink.http.SocketPair.readFully;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.http.SocketPair;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import progress.message.net.ProgressSocket;

/** ProgressEvsSocket / ProgressEvsServerSocket over "tcp" links on loopback. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ProgressEvsSocketTest
{
    private final ExecutorService m_executor = Executors.newCachedThreadPool();

    @AfterEach
    void stop()
    {
        m_executor.shutdownNow();
    }

    @ParameterizedTest(name = "blocking={0}")
    @ValueSource(booleans = { true, false })
    void carriesBytesBothWaysAndEndsTheStreamOnClose(boolean blocking) throws Exception
    {
        INetworkLinkConfig serverCfg = SocketPair.serverConfig("tcp", blocking, null);
        IEvsNetworkLink listening = EvsNetworkLinkFactory.create("tcp", 0, null, serverCfg);
        ProgressEvsServerSocket serverSocket = new ProgressEvsServerSocket(listening, serverCfg);
        Future<ProgressSocket> accepted = m_executor.submit(serverSocket::accept);

        INetworkLinkConfig clientCfg = SocketPair.clientConfig("tcp", listening.getPort(), blocking, null, null);
        ProgressEvsSocket client = new ProgressEvsSocket(EvsNetworkLinkFactory.create("tcp", 1, null, clientCfg), clientCfg);
        client.startProgressHandshake();
        ProgressSocket server = accepted.get(10, TimeUnit.SECONDS);
        server.startTransportHandshake();
        assertEquals(listening.getPort(), client.getPort());
        assertEquals("tcp://127.0.0.1:" + listening.getPort(), client.toString());

        // unbuffered streams, both ways
        client.getOutputStream().write(bytes("hello"));
        assertArrayEquals(bytes("hello"), readFully(server.getInputStream(), 5));
        server.getOutputStream().write(bytes("world"));
        server.getOutputStream().write('!');
        assertArrayEquals(bytes("world!"), readFully(client.getInputStream(), 6));

        // buffered streams: one large write from the client while the server reads
        OutputStream clientOut = client.getOutputStream(8192, 1024, 65536);
        InputStream serverIn = server.getInputStream(8192, 1024, 65536);
        byte[] large = new byte[3 * 1024 * 1024 + 17];
        new Random(1).nextBytes(large);
        Future<?> writing = m_executor.submit(() -> {
            clientOut.write(large);
            clientOut.flush();
            return null;
        });
        assertArrayEquals(large, readFully(serverIn, large.length));
        writing.get(10, TimeUnit.SECONDS);

        // many small writes from the server, single bytes among them, one flush
        OutputStream serverOut = server.getOutputStream(8192, 1024, 65536);
        byte[] sent = new byte[400000];
        new Random(2).nextBytes(sent);
        writing = m_executor.submit(() -> {
            for (int off = 0, i = 0; off < sent.length; i++)
            {
                int size = (i % 5 == 0) ? 1 : Math.min(sent.length - off, 2 + (i * 7) % 40);
                if (size == 1)
                    serverOut.write(sent[off]);
                else
                    serverOut.write(sent, off, size);
                off += size;
            }
            serverOut.flush();
            return null;
        });
        InputStream clientIn = client.getInputStream(4096, 4096, 4096);
        assertArrayEquals(sent, readFully(clientIn, sent.length));
        writing.get(10, TimeUnit.SECONDS);

        // closing the client ends the server's stream
        client.close();
        assertEquals(-1, serverIn.read());
        assertEquals(-1, serverIn.read(new byte[10]));
        server.close();
        serverSocket.close();
    }

    @Test
    void connectToAClosedPortFailsWithConnectException() throws Exception
    {
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        for (boolean blocking : new boolean[] { true, false })
        {
            INetworkLinkConfig cfg = SocketPair.clientConfig("tcp", port, blocking, null, null);
            ProgressEvsSocket client = new ProgressEvsSocket(EvsNetworkLinkFactory.create("tcp", 1, null, cfg), cfg);
            assertThrows(ConnectException.class, client::startProgressHandshake);
            client.close();
        }
    }

    private static byte[] bytes(String s)
    {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }
}
