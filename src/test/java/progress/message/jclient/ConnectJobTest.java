package progress.message.jclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import progress.message.client.ENetworkFailure;

/** Connect and close over tcp:// against the stand-in broker, with users set. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ConnectJobTest
{
    /**
     * Registered as a JUnit extension; url() and the late-starting broker thread both get their
     * brokers from it.
     */
    @RegisterExtension
    final Standin m_standin = new Standin();

    private String url() throws Exception
    {
        return "tcp://127.0.0.1:" + m_standin.broker("users=alice:secret").getPort();
    }

    @Test
    void connectStartStopClose() throws Exception
    {
        javax.jms.Connection c = new ConnectionFactory(url(), "alice", "secret").createConnection();
        try {
            c.setExceptionListener(e -> { });
            c.setClientID("connect-client");
            assertEquals("connect-client", c.getClientID());
            assertNotNull(c.getMetaData().getJMSVersion());
            assertNotNull(c.getExceptionListener());
            // Start, stop and start again checks that a stopped connection can be restarted before
            // close.
            c.start();
            c.stop();
            c.start();
        } finally {
            // Closing in finally releases the connection even when an assertion above fails.
            c.close();
        }
    }

    @Test
    void wrongPasswordFailsAsSecurityException() throws Exception
    {
        JMSSecurityException e = assertThrows(JMSSecurityException.class,
                     () -> new ConnectionFactory(url(), "alice", "wrong").createConnection().close());
        assertEquals("-25", e.getErrorCode()); // the connect failure code of a refused login
        assertNotNull(e.getMessage());
        ConnectionFactory ft = new ConnectionFactory(url(), "alice", "wrong");
        ft.setFaultTolerant(Boolean.TRUE); // a refusal is not tried again until the initial connect timeout
        // Timing the call checks that a refused login ends the attempt at once even with fault
        // tolerance on; a retrying connect would exceed the 10 s bound.
        long start = System.currentTimeMillis();
        assertThrows(JMSSecurityException.class, () -> ft.createConnection().close());
        assertTrue(System.currentTimeMillis() - start < 10000, "a refused login was tried again");
    }

    @Test
    void nullDefaultUserIsNoUser() throws Exception
    {
        ConnectionFactory f = new ConnectionFactory(url(), "alice", "secret");
        f.setDefaultUser(null);
        // "" is not among the broker's users: refused as a login, not failed in the handshake
        assertEquals("-25", assertThrows(JMSSecurityException.class, () -> f.createConnection().close()).getErrorCode());
    }

    @Test
    void noBrokerOnThePortFails() throws Exception
    {
        // The port has nothing bound to it, so the connect finds no broker there.
        int port = freePort();
        JMSException e = assertThrows(JMSException.class,
                     () -> new ConnectionFactory("tcp://127.0.0.1:" + port, "alice", "secret").createConnection().close());
        // The linked exception's text is passed as the assertion message, so a failure shows what
        // was linked instead.
        assertTrue(e.getLinkedException() instanceof ENetworkFailure, String.valueOf(e.getLinkedException()));
    }

    @Test
    void faultTolerantConnectWaitsForTheBrokerWithinTheInitialConnectTimeout() throws Exception
    {
        int port = freePort();
        ConnectionFactory f = new ConnectionFactory("tcp://127.0.0.1:" + port, "alice", "secret");
        f.setFaultTolerant(Boolean.TRUE);
        f.setInitialConnectTimeout(Integer.valueOf(15));
        // A background thread starts a broker on the same port after 1500 ms, well inside the 15 s
        // initial connect timeout, so createConnection has to keep trying until that broker
        // appears.
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(1500);
                m_standin.broker("users=alice:secret", "port=" + port);
            } catch (Exception e) {
                // A checked exception cannot leave the Runnable, so it is wrapped.
                throw new RuntimeException(e);
            }
        });
        later.start();
        try {
            m_standin.closeAfter(f.createConnection());
        } finally {
            // Joining waits for the broker thread to finish before the test ends.
            later.join();
        }
    }

    @Test
    void faultTolerantConnectFailsOnceTheInitialConnectTimeoutHasPassed() throws Exception
    {
        ConnectionFactory f = new ConnectionFactory("tcp://127.0.0.1:" + freePort(), "alice", "secret");
        f.setFaultTolerant(Boolean.TRUE);
        // The timeout is counted in seconds: a value of 2 is checked below as at least 2000 ms
        // before the failure.
        f.setInitialConnectTimeout(Integer.valueOf(2));
        long start = System.currentTimeMillis();
        JMSException e = assertThrows(JMSException.class, () -> f.createConnection().close());
        assertTrue(System.currentTimeMillis() - start >= 2000, "gave up before the initial connect timeout");
        assertTrue(e.getLinkedException() instanceof ENetworkFailure, String.valueOf(e.getLinkedException()));
    }

    private static int freePort() throws Exception
    {
        // Binding port 0 lets the system pick an unused port; the socket closes at the end of the
        // try block, leaving that port unbound.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
