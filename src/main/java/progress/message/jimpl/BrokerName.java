/*
 * Splits a broker URL into protocol, host and port with plain string cuts. Any part that is absent
 * falls back to tcp, localhost or the protocol's default port. The class can rebuild a canonical
 * URL from the three parts, and a second constructor takes them directly.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.client.prAccessor;

/**
 * A broker address: protocol, host and port, parsed from a URL
 * "[protocol://]host[:port][,bufferSize]" (protocol tcp when none is given; "ssl.iaik" is ssl;
 * port 80 for http and https, else 2506, when none is given).
 */
public class BrokerName
{
    static final int DEFAULT_PORT = 2506;
    static final int DEFAULT_HTTP_PORT = 80;

    private String m_protocol = "tcp";
    private String m_host = "localhost";
    private int m_port;

    /**
     * @throws JMSException the port is not a number
     */
    public BrokerName(String url) throws JMSException
    {
        String rest = (url == null) ? "" : url.trim();
        // The scheme is cut off before the slash search below, because "://" itself contains a
        // slash.
        int sep = rest.indexOf("://");
        if (sep >= 0) {
            m_protocol = rest.substring(0, sep).toLowerCase();
            if (m_protocol.equals("ssl.iaik"))
                m_protocol = "ssl";
            rest = rest.substring(sep + 3);
        }
        int comma = rest.indexOf(',');
        if (comma > 0)
            rest = rest.substring(0, comma);
        int slash = rest.indexOf('/');
        if (slash >= 0)
            rest = rest.substring(0, slash);
        // The default is set only once the protocol is known, and before a port written in the URL
        // can replace it.
        m_port = defaultPort(m_protocol);
        int colon = rest.lastIndexOf(':');
        if (colon >= 0) {
            String port = rest.substring(colon + 1);
            rest = rest.substring(0, colon);
            try {
                m_port = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                // A colon with no digits after it, as in "myhost:", also ends here, because an
                // empty string does not parse.
                JMSException je = new JMSException(prAccessor.getString("INVALID_BROKER_URL") + url);
                je.setLinkedException(e);
                throw je;
            }
        }
        if (rest.length() > 0)
            m_host = rest;
    }

    public BrokerName(String host, int port, String protocol)
    {
        if (host != null && host.length() > 0)
            m_host = host;
        if (protocol != null && protocol.length() > 0)
            m_protocol = protocol.toLowerCase();
        // A port of zero or less picks the default port for the protocol, for example 80 for
        // "http".
        m_port = port > 0 ? port : defaultPort(m_protocol);
    }

    private static int defaultPort(String protocol)
    {
        return (protocol.equals("http") || protocol.equals("https")) ? DEFAULT_HTTP_PORT : DEFAULT_PORT;
    }

    public String getBrokerHostName()
    {
        return m_host;
    }

    public int getBrokerPort()
    {
        return m_port;
    }

    public String getBrokerProtocol()
    {
        return m_protocol;
    }

    /** "protocol://host:port". */
    public String getBrokerURL()
    {
        return m_protocol + "://" + m_host + ":" + m_port;
    }

    public String toString()
    {
        return getBrokerURL();
    }
}
