package progress.message.zclient;

import java.util.Hashtable;

/**
 * The JMS header fields and properties that travel with a message, apart from its body
 * (progress.message.msg.v26.SidebandData).
 */
public interface ISidebandData
{
    public short getBodyType();
    public void setBodyType(short bodyType);

    public String getType();
    public void setType(String type);

    public void setMessageID(long brokerID, long connectionAndLocalID, String provider);
    public long getBrokerID();
    public long getConnectionAndLocalID();

    public long getTimestamp();
    public void setTimestamp(long timestamp);

    public String getCorrelationID();
    public void setCorrelationID(String correlationID);

    public String getReplyTo();
    public void setReplyTo(String replyTo);

    public Hashtable getProperties();
    public Object getProperty(String name);
    public void setProperties(Hashtable properties);

    /** The encoded form; its first four bytes hold its length. */
    public byte[] getNewByteArray();

    /** The length of the encoded form. */
    public int getSerializedLength();
}
