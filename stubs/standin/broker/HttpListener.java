// STAND-IN for the real broker, which can't be had: see StandinBroker.
package standin.broker;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;

import progress.message.net.ProgressSocket;
import progress.message.net.evs.EVSNetworkLinkConfig;
import progress.message.net.evs.ProgressEvsServerSocket;

/**
 * The stand-in broker's HTTP port: a listening EVS "http" link (the server end of the HTTP tunnel
 * that ProgressSocketFactory opens for http:// URLs) under a ProgressEvsServerSocket. Each accepted
 * link, once its transport handshake is done, is served by a ClientLink like a TCP client.
 */
final class HttpListener
{
    private final StandinBroker m_broker;
    private final IEvsNetworkLink m_link;
    private final ProgressEvsServerSocket m_server;
    private final Thread m_acceptThread;
    private volatile boolean m_closed = false;

    HttpListener(StandinBroker broker, int port) throws IOException
    {
        m_broker = broker;
        EVSNetworkLinkConfig cfg = new EVSNetworkLinkConfig("http", InetAddress.getLoopbackAddress(), port, 50,
                                                            new Properties());
        try {
            m_link = EvsNetworkLinkFactory.create("http", 0, null, cfg);
        } catch (EEvsIOException e) {
            if (e.getExtendedException() instanceof IOException)
                throw (IOException) e.getExtendedException();
            throw new IOException("stand-in broker: no HTTP listener on port " + port + ": " + e.getMessage(), e);
        }
        m_server = new ProgressEvsServerSocket(m_link, cfg);
        m_acceptThread = new Thread("standin-http-accept-" + getPort()) {
            public void run() { acceptLoop(); }
        };
        m_acceptThread.start();
    }

    int getPort()
    {
        return m_link.getPort();
    }

    void close()
    {
        if (m_closed)
            return;
        m_closed = true;
        try {
            m_server.close();
        } catch (IOException e) {
            // closing anyway
        }
        try {
            m_acceptThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop()
    {
        while (!m_closed) {
            final ProgressSocket s;
            try {
                s = m_server.accept();
            } catch (IOException e) {
                if (!m_closed)
                    System.err.println("stand-in broker: HTTP accept failed: " + e);
                return;
            }
            Thread t = new Thread("standin-http-connect") {
                public void run() {
                    try {
                        s.startTransportHandshake();
                    } catch (IOException e) {
                        if (StandinBroker.DEBUG)
                            e.printStackTrace();
                        try {
                            s.close();
                        } catch (IOException e2) {
                            // gone anyway
                        }
                        return;
                    }
                    m_broker.linkAccepted(new ClientLink(m_broker, s));
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }
}
