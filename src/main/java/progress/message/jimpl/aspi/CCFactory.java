package progress.message.jimpl.aspi;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

import progress.message.jimpl.Connection;
import progress.message.jimpl.DurableSubscriber;
import progress.message.jimpl.ICCFactory;
import progress.message.jimpl.IConnectionConsumer;
import progress.message.jimpl.Message;
import progress.message.jimpl.MessageConsumer;
import progress.message.jimpl.Session;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * Makes connection consumers (jimpl.Connection loads it by name). A connection consumer reads
 * its destination through a consumer of its own session and hands each message to a server
 * session of the application's pool: it loads the message into the server session's session
 * (Session.loadMsgFromCC) and starts the server session, whose thread runs the session and so
 * delivers the message to the session's message listener.
 */
public class CCFactory implements ICCFactory
{
    public javax.jms.ConnectionConsumer createConnectionConsumer(Connection connection,
                                                                 javax.jms.Destination destination,
                                                                 String messageSelector,
                                                                 ServerSessionPool sessionPool,
                                                                 int maxMessages) throws JMSException
    {
        CC cc = new CC(connection, sessionPool);
        try {
            cc.setConsumer(cc.m_session.createConsumer(destination, messageSelector, cc));
        } catch (JMSException e) {
            cc.close();
            throw e;
        }
        return cc;
    }

    public javax.jms.ConnectionConsumer createDurableConnectionConsumer(Connection connection,
                                                                        javax.jms.Topic topic,
                                                                        String subscriptionName,
                                                                        String messageSelector,
                                                                        ServerSessionPool sessionPool,
                                                                        int maxMessages) throws JMSException
    {
        CC cc = new CC(connection, sessionPool);
        try {
            cc.setConsumer(new DurableSubscriber(connection, cc.m_session, subscriptionName, topic,
                                                 messageSelector, cc));
        } catch (JMSException e) {
            cc.close();
            throw e;
        }
        return cc;
    }

    /**
     * A connection consumer. It hands out one message per server session start.
     */
    static final class CC implements IConnectionConsumer, IMessageHandler
    {
        final Session m_session;
        final ServerSessionPool m_pool;
        MessageConsumer m_consumer;
        private volatile boolean m_closed = false;

        CC(Connection connection, ServerSessionPool pool) throws JMSException
        {
            m_pool = pool;
            m_session = (Session) connection.createSession(false, javax.jms.Session.CLIENT_ACKNOWLEDGE);
        }

        /**
         * The consumer, once its constructor returned: messages may come before (a durable
         * subscription's kept ones), and each server session run needs it.
         */
        synchronized void setConsumer(MessageConsumer consumer)
        {
            m_consumer = consumer;
            notifyAll();
        }

        private synchronized MessageConsumer consumer() throws InterruptedException
        {
            while (m_consumer == null && !m_closed)
                wait();
            return m_consumer;
        }

        public ServerSessionPool getServerSessionPool() throws JMSException
        {
            return m_pool;
        }

        public void handleMessage(progress.message.zclient.Session session, Envelope env)
        {
            try {
                dispatch(env);
            } finally {
                env.handlerDone(true, true);
            }
        }

        /** Loads the message into a server session and starts it. */
        private void dispatch(Envelope env)
        {
            try {
                MessageConsumer consumer = consumer();
                if (m_closed)
                    return;
                Message msg = Message.createMessage(env);
                msg.setPropertiesReadOnly(true);
                msg.setBodyReadOnly(true);
                ServerSession ss = m_pool.getServerSession();
                Session s = (Session) ss.getSession();
                msg.setConnectionConsumer(this, s, consumer);
                s.loadMsgFromCC(msg);
                ss.start();
            } catch (JMSException e) {
                reportFailure(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void reportFailure(JMSException e)
        {
            try {
                javax.jms.ExceptionListener l = m_session.getJconnection().getExceptionListener();
                if (l != null)
                    l.onException(e);
            } catch (JMSException closed) {
                // the connection is closed: nobody to tell
            }
        }

        /**
         * A server session recovered or rolled the message back: it goes to a server session
         * again, from a thread of its own (the caller is a server session's thread).
         */
        public void redeliver(final Envelope envelope)
        {
            Thread t = new Thread("JMS Connection Consumer Redelivery") {
                public void run()
                {
                    dispatch(envelope);
                }
            };
            t.setDaemon(true);
            t.start();
        }

        public void close() throws JMSException
        {
            if (m_closed)
                return;
            m_closed = true;
            synchronized (this) {
                notifyAll();
            }
            try {
                if (m_consumer != null)
                    m_consumer.close();
            } finally {
                m_session.close();
            }
        }
    }
}
