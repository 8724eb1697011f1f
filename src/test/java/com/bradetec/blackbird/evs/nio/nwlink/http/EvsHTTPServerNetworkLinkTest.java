/*
 * Drives a listening HTTP tunnel link with a plain HTTP client, one request at a time, to check
 * how the server side treats repeated and out-of-turn sequence numbers. The test opens the tunnel
 * with a connect request and copies the connection id from the reply into every later request. It
 * takes the server-side socket from an accept that runs on a pool thread. Each write or read
 * request goes through send, which sets the sequence and acknowledgement headers and returns the
 * reply, and body drains a reply's data; one result object is shared by every client call.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import static com.bradetec.blackbird.evs.nio.nwlink.http.SocketPair.readFully;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import progress.message.net.ProgressSocket;
import progress.message.net.evs.ProgressEvsServerSocket;

/**
 * The tunnel server's answers to requests out of sequence, spoken to it request by request.
 */
class EvsHTTPServerNetworkLinkTest
{
    /**
     * send and body use each response at once, with no selector loop, which relies on the client
     * settings asking for blocking I/O.
     */
    private final EvsNetworkLinkResult m_result = new EvsNetworkLinkResult();

    /**
     * Returns the reply already marked handled, so callers only read its status, headers and body;
     * a null body sends a request with no body, as the read requests do.
     */
    private IHTTPResponse send(IHTTPClient http, URI path, int seqNo, int ackSeqNo, String body) throws Exception
    {
        IHTTPRequest request = http.createRequest();
        request.setRequestURI(path);
        request.setHeader("SequenceNumber", "" + seqNo);
        request.setHeader("SonicAckSeqNo", "" + ackSeqNo);
        if (body != null)
        {
            // ASCII gives one byte per character, so "abc" is a three-byte body.
            request.setBody(ByteBuffer.wrap(body.getBytes(StandardCharsets.US_ASCII)));
        }
        http.addRequest(request);
        IHTTPResponse response = http.getResponse(m_result);
        response.setHandled();
        return response;
    }

    /**
     * Collects the body in a 100-byte buffer, which covers the four-byte replies used here; the
     * text is the bytes from 0 up to the buffer's position, so "data" ends at position 4.
     */
    private String body(IHTTPClient http, IHTTPResponse response) throws Exception
    {
        ByteBuffer buffer = ByteBuffer.allocate(100);
        // One read may deliver only part of the body, so reads repeat until the response reports
        // it is finished.
        while (!response.isFinished())
        {
            http.readResponseBody(buffer, m_result);
        }
        return new String(buffer.array(), 0, buffer.position(), StandardCharsets.US_ASCII);
    }

    @Test
    @Timeout(30)
    void duplicateAndOutOfSequenceRequests() throws Exception
    {
        // Port 0 lets the link bind a free loopback port, which getPort reports for the client
        // settings.
        INetworkLinkConfig serverConfig = SocketPair.serverConfig("http", true, null);
        IEvsNetworkLink listening = EvsNetworkLinkFactory.create("http", 0, null, serverConfig);
        ProgressEvsServerSocket serverSocket = new ProgressEvsServerSocket(listening, serverConfig);
        ExecutorService pool = Executors.newCachedThreadPool();
        INetworkLinkConfig clientConfig = SocketPair.clientConfig("http", listening.getPort(), true, null, null);
        IHTTPClient http = HTTPClientFactory.createHTTPClient(clientConfig);
        try
        {
            // The accept runs on a pool thread because it completes only after the connect
            // request, which this thread sends next.
            Future<ProgressSocket> accepted = pool.submit(serverSocket::accept);
            IHTTPRequest connect = http.createRequest();
            connect.setRequestURI(EvsHTTPNetworkLink.CONNECT_PATH);
            connect.setHeader("SonicTunnelingProtocol", "1");
            http.addRequest(connect);
            IHTTPResponse connected = http.getResponse(m_result);
            assertEquals(200, connected.getStatusCode());
            connected.setHandled();
            // The connection id from the connect reply goes on every later request, so each one is
            // matched to this tunnel.
            http.addStandardHeader("ConnectionId", connected.getHeaderValue("ConnectionId"));
            ProgressSocket server = accepted.get(10, TimeUnit.SECONDS);

            // client to server: a write again is dropped, one ahead of its turn is refused
            InputStream serverIn = server.getInputStream();
            // Exactly six bytes are awaited: "abc" and "def" from the two in-turn writes; if the
            // repeated "xyz" or the refused "zzz" reached the socket, the text read would differ.
            Future<byte[]> read = pool.submit(() -> readFully(serverIn, 6));
            URI write = EvsHTTPNetworkLink.WRITE_DATA_PATH;
            IHTTPResponse response = send(http, write, 0, 0, "abc");
            assertEquals(200, response.getStatusCode());
            assertEquals(0, response.getHeaderAsInt("SequenceNumber"));
            // The same sequence number 0 a second time still gets 200 and 0, yet its body is not
            // passed on.
            response = send(http, write, 0, 0, "xyz");
            assertEquals(200, response.getStatusCode());
            assertEquals(0, response.getHeaderAsInt("SequenceNumber"));
            // Sequence 5 when 1 is due gets 400, and the reply's sequence header names 1, the
            // number the server expects next.
            response = send(http, write, 5, 0, "zzz");
            assertEquals(400, response.getStatusCode());
            assertEquals(1, response.getHeaderAsInt("SequenceNumber"));
            assertEquals(200, send(http, write, 1, 0, "def").getStatusCode());
            assertEquals("abcdef", new String(read.get(10, TimeUnit.SECONDS), StandardCharsets.US_ASCII));

            // server to client: a read request again gets the same data again, until acknowledged
            OutputStream serverOut = server.getOutputStream();
            // The server's write runs on a pool thread because it finishes only once the client
            // acknowledges the data, at the end of the test.
            Future<Object> written = pool.submit(() -> { serverOut.write("data".getBytes(StandardCharsets.US_ASCII)); return null; });
            URI get = EvsHTTPNetworkLink.GET_DATA_PATH;
            // A read request with sequence 1 gets the data under sequence 2.
            response = send(http, get, 1, 0, null);
            assertEquals(200, response.getStatusCode());
            assertEquals(2, response.getHeaderAsInt("SequenceNumber"));
            assertEquals("data", body(http, response));
            // Until sequence 2 is acknowledged, asking again with sequence 1 returns the same data
            // under the same number.
            response = send(http, get, 1, 0, null);
            assertEquals(2, response.getHeaderAsInt("SequenceNumber"));
            assertEquals("data", body(http, response));
            // Sequence 3 skips 2, so it is refused.
            assertEquals(400, send(http, get, 3, 0, null).getStatusCode());
            // the next read request acknowledges the data, which completes the write
            IHTTPRequest ack = http.createRequest();
            ack.setRequestURI(get);
            ack.setHeader("SequenceNumber", "2");
            ack.setHeader("SonicAckSeqNo", "2");
            http.addRequest(ack);
            // Only sends the acknowledging request; no reply is read, and the test just waits for
            // the server's write to finish.
            http.writeRequests(m_result);
            written.get(10, TimeUnit.SECONDS);
        }
        finally
        {
            // The client closes first, then the listening socket, and shutdownNow interrupts any
            // pool task still blocked in a read, write or accept.
            http.close(m_result);
            serverSocket.close();
            pool.shutdownNow();
        }
    }
}
