/*
 * Reads and sets a transaction request: its subtype, transaction ID, reply tracking and client ID,
 * plus the no-duplicate fields, which are the transaction ID string, lifespan, channel state and
 * channel ID.
 */
package progress.message.msg;

/**
 * Access to a transaction request (type 8): subtype (MgramConstants.TX_REQUEST_*) and its fields.
 */
public interface ITXNRequestHandle
{
    /**
     * Holds the request's subtype, one of the MgramConstants.TX_REQUEST_* values, not the mgram
     * type.
     */
    public short getType();
    public void setType(short type);
    public String opStr();
    public void setXonce(boolean xonce);
    public void setChained(boolean chained);
    public void setTID(int tid);
    public int getTID();
    public void setReplyTracking(int replyTracking);
    public int getReplyTracking();
    public void setClientId(long clientId);
    public void setTransactionId(String transactionId);
    public void setLifespan(long lifespan);
    public void setChannelState(int channelState);
    public void setChannelID(String channelID);
    public String summaryString();
}
