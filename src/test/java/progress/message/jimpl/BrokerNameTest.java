/*
 * Tests how BrokerName splits a broker URL into protocol, host and port, with defaults for
 * left-out parts, and how the host, port and protocol constructor builds a URL back.
 */
package progress.message.jimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.jms.JMSException;

import org.junit.jupiter.api.Test;

class BrokerNameTest
{
    /**
     * The URL is the assertion message, so a failure names the form that broke.
     */
    private static void check(String url, String protocol, String host, int port) throws JMSException
    {
        BrokerName b = new BrokerName(url);
        assertEquals(protocol, b.getBrokerProtocol(), url);
        assertEquals(host, b.getBrokerHostName(), url);
        assertEquals(port, b.getBrokerPort(), url);
    }

    @Test
    void urlFormsGiveProtocolHostAndPort() throws JMSException
    {
        check("tcp://broker1:2600", "tcp", "broker1", 2600);
        // With no protocol the default is tcp, and with no port 2506; a null URL also gets host
        // localhost.
        check("broker1", "tcp", "broker1", 2506);
        check("broker1:3000", "tcp", "broker1", 3000);
        check("http://web:8080", "http", "web", 8080);
        // http and https without a port both get 80, and the protocol is lowercased.
        check("http://web", "http", "web", 80);
        check("HTTPS://web", "https", "web", 80);
        // Only the protocol before the dot is kept, and a comma with what follows leaves the port
        // as written before it.
        check("ssl.iaik://secure:2507", "ssl", "secure", 2507);
        check("tcp://broker1:2600,8192", "tcp", "broker1", 2600);
        check(null, "tcp", "localhost", 2506);
    }

    @Test
    void badPortIsAJMSException()
    {
        assertThrows(JMSException.class, () -> new BrokerName("tcp://h:port"));
    }

    @Test
    void hostPortProtocolFormRebuildsTheURL()
    {
        assertEquals("tcp://h:2600", new BrokerName("h", 2600, "TCP").getBrokerURL());
        // Port 0 comes back as 80 for http; the protocol TCP is lowercased.
        assertEquals("http://h:80", new BrokerName("h", 0, "http").getBrokerURL());
    }
}
