package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import progress.message.net.ProgressSocket;
import progress.message.net.evs.ProgressEvsServerSocket;
import progress.message.net.evs.ProgressEvsSocket;

/**
 * A server socket over a listening link, and a client socket connected to it through the link
 * factory, as the program joins them.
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
     * Listens on a link of the server configuration's type, then connects a client link of the
     * client configuration's type to the port bound.
     */
    public static SocketPair open(TestLinkConfig serverConfig, TestLinkConfig clientConfig) throws Exception
    {
        IEvsNetworkLink listening = EvsNetworkLinkFactory.create(serverConfig.linkType, 0, null, serverConfig);
        ProgressEvsServerSocket serverSocket = new ProgressEvsServerSocket(listening, serverConfig);
        ExecutorService pool = Executors.newCachedThreadPool();
        Future<ProgressSocket> accepted = pool.submit(serverSocket::accept);
        clientConfig.remotePort = listening.getPort();
        ProgressEvsSocket client = new ProgressEvsSocket(EvsNetworkLinkFactory.create(clientConfig.linkType, 1, null, clientConfig), clientConfig);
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
