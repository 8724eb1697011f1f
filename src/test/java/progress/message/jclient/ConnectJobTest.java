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

/** M1: connect and close over tcp:// against the stand-in broker, with users set. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ConnectJobTest
{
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
            c.setClientID("m1-client");
            assertEquals("m1-client", c.getClientID());
            assertNotNull(c.getMetaData().getJMSVersion());
            assertNotNull(c.getExceptionListener());
            c.start();
            c.stop();
            c.start();
        } finally {
            c.close();
        }
    }

    @Test
    void wrongPasswordFailsAsSecurityException()
    {
        assertThrows(JMSSecurityException.class,
                     () -> new ConnectionFactory(url(), "alice", "wrong").createConnection().close());
    }

    @Test
    void noBrokerOnThePortFails() throws Exception
    {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        JMSException e = assertThrows(JMSException.class,
                     () -> new ConnectionFactory("tcp://127.0.0.1:" + port, "alice", "secret").createConnection().close());
        assertTrue(e.getLinkedException() instanceof ENetworkFailure, String.valueOf(e.getLinkedException()));
    }
}
