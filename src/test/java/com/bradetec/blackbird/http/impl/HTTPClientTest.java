package com.bradetec.blackbird.http.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.http.SocketPair;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPRequest;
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
        List<Socket> accepted = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
             Selector selector = Selector.open())
        {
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
            http.setResponseTimeout(200);
            IHTTPRequest request = http.createRequest();
            request.setRequestURI(URI.create("/x"));
            http.addRequest(request);
            SelectableNetworkLinkResult result = new SelectableNetworkLinkResult();
            assertThrows(EEvsIOException.class, () -> {
                while (http.getResponse(result) == null)
                {
                    result.select(selector, false);
                }
            });
            http.close(result);
            silent.close();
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
}
