package progress.message.jimpl;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * Makes connection consumers (jimpl.aspi.CCFactory, loaded by name by Connection).
 */
public interface ICCFactory
{
    ConnectionConsumer createConnectionConsumer(Connection connection, javax.jms.Destination destination,
                                                String messageSelector, ServerSessionPool sessionPool,
                                                int maxMessages) throws JMSException;

    ConnectionConsumer createDurableConnectionConsumer(Connection connection, javax.jms.Topic topic,
                                                       String subscriptionName, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages)
        throws JMSException;
}
