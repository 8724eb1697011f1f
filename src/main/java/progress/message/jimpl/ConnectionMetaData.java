package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * What a connection tells of the JMS version and of this provider.
 */
public class ConnectionMetaData implements javax.jms.ConnectionMetaData
{
    static final String PROVIDER_NAME = "progress.message";
    static final int PROVIDER_MAJOR = 1;
    static final int PROVIDER_MINOR = 0;

    public String getJMSVersion() throws JMSException
    {
        return "1.1";
    }

    public int getJMSMajorVersion() throws JMSException
    {
        return 1;
    }

    public int getJMSMinorVersion() throws JMSException
    {
        return 1;
    }

    public String getJMSProviderName() throws JMSException
    {
        return PROVIDER_NAME;
    }

    public String getProviderVersion() throws JMSException
    {
        return PROVIDER_MAJOR + "." + PROVIDER_MINOR;
    }

    public int getProviderMajorVersion() throws JMSException
    {
        return PROVIDER_MAJOR;
    }

    public int getProviderMinorVersion() throws JMSException
    {
        return PROVIDER_MINOR;
    }

    /** The JMSX properties this client sets: the delivery count, and the group ones apps set. */
    public Enumeration getJMSXPropertyNames() throws JMSException
    {
        Vector v = new Vector();
        v.addElement("JMSXDeliveryCount");
        v.addElement("JMSXGroupID");
        v.addElement("JMSXGroupSeq");
        return v.elements();
    }
}
