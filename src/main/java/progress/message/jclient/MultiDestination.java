package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A destination made of several destinations.
 */
public interface MultiDestination extends javax.jms.Destination
{
    /** True when dest is one of the destinations. */
    boolean contains(javax.jms.Destination dest) throws JMSException;
}
