package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.evs.nio.nwlink.DelegatingNetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import progress.message.net.ProgressSocket;
import progress.message.net.evs.ProgressEvsServerSocket;
import progress.message.net.evs.EVSNetworkLinkConfig;
import progress.message.net.evs.ProgressEvsSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * A server socket over a listening link, and a client socket connected to it through the link
 * factory, as the program joins them; the link settings (EVSNetworkLinkConfig) as the program
 * builds them, for the tests of the links.
 */
public final class SocketPair implements AutoCloseable
{
    public final ProgressEvsServerSocket serverSocket;
    public final ProgressEvsSocket client;
    public final ProgressSocket server;
    private final ExecutorService m_pool;

    private SocketPair(ProgressEvsServerSocket serverSocket, ProgressEvsSocket client, ProgressSocket server, ExecutorService pool)
    {
        this.serverSocket = serverSocket;
        this.client = client;
        this.server = server;
        m_pool = pool;
    }

    /**
     * A listening link's settings as the stand-in broker builds them (loopback, a free port), in
     * the blocking mode given; props as EVSNetworkLinkConfig reads them, or null.
     */
    public static INetworkLinkConfig serverConfig(String linkType, boolean blocking, Properties props)
    {
        return blocking(new EVSNetworkLinkConfig(linkType, InetAddress.getLoopbackAddress(), 0, 50,
                                                 props == null ? new Properties() : props), blocking);
    }

    /** A client link's settings to 127.0.0.1:port as ProgressSocketFactory builds them, in the blocking mode given. */
    public static INetworkLinkConfig clientConfig(String linkType, int port, boolean blocking, Hashtable props,
                                                  IHttpProxyConfig proxy)
    {
        return blocking(new EVSNetworkLinkConfig(linkType, "127.0.0.1", port, props == null ? new Hashtable() : props,
                                                 proxy), blocking);
    }

    /** The settings in the other blocking mode than the one the program's settings give, where asked. */
    public static INetworkLinkConfig blocking(INetworkLinkConfig config, boolean blocking)
    {
        if (config.getBlockingIO() == blocking)
        {
            return config;
        }
        return new DelegatingNetworkLinkConfig(config)
        {
            public boolean getBlockingIO()
            {
                return blocking;
            }
        };
    }

    /**
     * Listens on a link of the server configuration's type, then connects a client link with the
     * settings clientConfig gives for the port bound.
     */
    public static SocketPair open(INetworkLinkConfig serverConfig, IntFunction<INetworkLinkConfig> clientConfig) throws Exception
    {
        IEvsNetworkLink listening = EvsNetworkLinkFactory.create(serverConfig.getLinkType(), 0, null, serverConfig);
        ProgressEvsServerSocket serverSocket = new ProgressEvsServerSocket(listening, serverConfig);
        ExecutorService pool = Executors.newCachedThreadPool();
        Future<ProgressSocket> accepted = pool.submit(serverSocket::accept);
        INetworkLinkConfig cc = clientConfig.apply(listening.getPort());
        ProgressEvsSocket client = new ProgressEvsSocket(EvsNetworkLinkFactory.create(cc.getLinkType(), 1, null, cc), cc);
        client.startTransportHandshake();
        return new SocketPair(serverSocket, client, accepted.get(10, TimeUnit.SECONDS), pool);
    }

    public <T> Future<T> inBackground(Callable<T> task)
    {
        return m_pool.submit(task);
    }

    public static byte[] readFully(InputStream in, int n) throws IOException
    {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n)
        {
            int nRead = in.read(b, off, n - off);
            if (nRead < 0)
            {
                throw new EOFException("got " + off + " of " + n + " bytes");
            }
            off += nRead;
        }
        return b;
    }

    public void close()
    {
        try { client.close(); } catch (IOException e) { }
        try { server.close(); } catch (IOException e) { }
        try { serverSocket.close(); } catch (IOException e) { }
        m_pool.shutdownNow();
    }
}
