package progress.message.jclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import standin.broker.StandinBroker;

/**
 * The stand-in broker a job test runs against (on a free loopback port, started when first asked
 * for) and the connections the test opens to it. Registered with @RegisterExtension, it closes
 * the connections after each test, then the broker.
 */
final class Standin implements AfterEachCallback
{
    private StandinBroker m_broker;
    private final List<javax.jms.Connection> m_connections = new ArrayList<>();

    /** The broker; the first call starts it with port=0 and these settings. */
    StandinBroker broker(String... settings) throws IOException
    {
        if (m_broker == null) {
            String[] args = new String[settings.length + 1];
            args[0] = "port=0";
            System.arraycopy(settings, 0, args, 1, settings.length);
            m_broker = StandinBroker.start(args);
        }
        return m_broker;
    }

    String url() throws IOException
    {
        return "tcp://127.0.0.1:" + broker().getPort();
    }

    ConnectionFactory factory() throws Exception
    {
        return new ConnectionFactory(url(), null, null);
    }

    /** c, closed after the test. */
    <C extends javax.jms.Connection> C closeAfter(C c)
    {
        m_connections.add(c);
        return c;
    }

    /** c, started, and closed after the test. */
    <C extends javax.jms.Connection> C started(C c) throws JMSException
    {
        closeAfter(c).start();
        return c;
    }

    /** A started connection of the factory(). */
    javax.jms.Connection connect() throws Exception
    {
        return started(factory().createConnection());
    }

    /** What a fresh connection finds waiting on the queue. */
    List<String> leftOn(String queue) throws Exception
    {
        Session s = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer r = s.createConsumer(s.createQueue(queue));
        List<String> left = new ArrayList<>();
        for (Message m; (m = r.receive(700)) != null; )
            left.add(text(m));
        return left;
    }

    /** A text message's text, marked when it came redelivered; null for none. */
    static String text(Message m) throws JMSException
    {
        return m == null ? null : ((TextMessage) m).getText() + (m.getJMSRedelivered() ? " (redelivered)" : "");
    }

    public void afterEach(ExtensionContext context) throws Exception
    {
        try {
            for (javax.jms.Connection c : m_connections)
                c.close();
        } finally {
            if (m_broker != null)
                m_broker.close();
        }
    }
}
