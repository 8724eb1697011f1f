/*
 * Checks the HTTP client's retry rules against plain loopback server sockets, driving the
 * non-blocking client with a selector loop. getResponse returns null until a reply is ready, and
 * select waits on what the result recorded. In the first test the server accepts but never
 * replies, so each 200 ms response timeout leads to a new connection, and the test counts one
 * connection plus one per configured retry. In the second, even-numbered connections are closed at
 * once and odd ones get a 204, so every request needs one retry. Sending twice as many requests as
 * there are retries relies on each success giving the retries back.
 */
package com.bradetec.blackbird.http.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.http.SocketPair;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPClient;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class HTTPClientTest
{
    /**
     * A server that takes requests and never answers: the request goes again on a new
     * connection after each response timeout, as many times as the retries allow, then fails.
     */
    @Test
    @Timeout(20)
    void unansweredRequestIsRetriedThenFails() throws Exception
    {
        // Both threads use the list, the acceptor adding and the test thread reading, so every
        // access locks on it.
        List<Socket> accepted = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
             Selector selector = Selector.open())
        {
            // Accepted sockets stay open, so the client sees neither a reply nor a close; the loop
            // ends when closing the server socket makes accept throw.
            Thread acceptor = new Thread(() -> {
                try
                {
                    while (true)
                    {
                        Socket s = silent.accept();
                        synchronized (accepted)
                        {
                            accepted.add(s);
                        }
                    }
                }
                catch (Exception e)
                {
                    // closed
                }
            });
            acceptor.start();
            INetworkLinkConfig config = SocketPair.clientConfig("http", silent.getLocalPort(), false, null, null);
            IHTTPClient http = HTTPClientFactory.createHTTPClient(config);
            // A 200 ms timeout keeps every attempt short enough for the whole retry chain to fit
            // the 20-second limit.
            http.setResponseTimeout(200);
            IHTTPRequest request = http.createRequest();
            request.setRequestURI(URI.create("/x"));
            http.addRequest(request);
            SelectableNetworkLinkResult result = new SelectableNetworkLinkResult();
            // The loop ends only when getResponse throws, once the retries are used up.
            assertThrows(EEvsIOException.class, () -> {
                while (http.getResponse(result) == null)
                {
                    result.select(selector, false);
                }
            });
            http.close(result);
            silent.close();
            // Joining after the close means the count below includes every connection the acceptor
            // took.
            acceptor.join(5000);
            synchronized (accepted)
            {
                // the first attempt and one per retry
                assertEquals(1 + config.getHTTPRetryAttempts(), accepted.size());
                for (Socket s : accepted)
                {
                    s.close();
                }
            }
        }
    }

    /**
     * A server that drops every other new connection at once and answers 204 on the others: each
     * failure is retried, and the 204 taken in between gives the client its retries back.
     */
    @Test
    @Timeout(20)
    void answeredRequestsGiveTheRetriesBack() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
             Selector selector = Selector.open())
        {
            Thread acceptor = new Thread(() -> {
                try
                {
                    // i counts connections: 0 is closed unanswered, 1 answered, 2 closed, and so
                    // on, so each request's first attempt fails and its retry succeeds.
                    for (int i = 0; true; i++)
                    {
                        try (Socket s = server.accept())
                        {
                            if (i % 2 == 0)
                            {
                                continue;
                            }
                            java.io.InputStream in = s.getInputStream();
                            // Reads the request until four line-end bytes in a row, the blank line
                            // after the headers, so "\r\n\r\n" takes ends from 1 to 4; any other
                            // byte resets the count to 0, and end of stream sets it to 4 at once.
                            for (int ends = 0; ends < 4;)
                            {
                                int b = in.read();
                                ends = (b == '\r' || b == '\n') ? ends + 1 : (b < 0) ? 4 : 0;
                            }
                            // The reply asks for the connection to close, and try-with-resources
                            // closes the socket, so the next request opens a new connection, which
                            // falls on an even number and is dropped.
                            s.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n"
                                .getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                        }
                    }
                }
                catch (Exception e)
                {
                    // closed
                }
            });
            acceptor.start();
            INetworkLinkConfig config = SocketPair.clientConfig("http", server.getLocalPort(), false, null, null);
            IHTTPClient http = HTTPClientFactory.createHTTPClient(config);
            SelectableNetworkLinkResult result = new SelectableNetworkLinkResult();
            // Each request uses one retry, so if used retries were never given back, the client
            // would run out after as many requests as the retry count.
            for (int n = 0; n < 2 * config.getHTTPRetryAttempts(); n++)
            {
                IHTTPRequest request = http.createRequest();
                request.setRequestURI(URI.create("/x"));
                http.addRequest(request);
                IHTTPResponse response;
                while ((response = http.getResponse(result)) == null)
                {
                    result.select(selector, false);
                }
                assertEquals(204, response.getStatusCode());
            }
            http.close(result);
            server.close();
            acceptor.join(5000);
        }
    }
}
