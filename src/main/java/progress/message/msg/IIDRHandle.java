/*
 * Builds an in-doubt resolution mgram from a subtype byte, three flags and six lists grouped by
 * PTP and pub/sub. Through this interface only the subtype and the summary can be read back.
 */
package progress.message.msg;

import java.util.List;

/**
 * Access to an in-doubt resolution mgram (type 23).
 */
public interface IIDRHandle
{
    public byte getSubType();
    public void setSubType(byte subType);
    public void setMore(boolean more);
    public void setSenderHasDoubt(boolean doubt);
    public void setResponseRequired(boolean required);
    public void setDNRPTP(List l);
    public void setDNRPubSub(List l);
    public void setUGAPTP(List l);
    public void setUGAPubSub(List l);
    public void setPREP(List l);
    public void setPREQ(List l);
    public String summaryString();
}
