/*
 * Reads and sets the fields of an XA transaction request: the operation, the transaction ID, reply
 * tracking, client ID and Xid. opStr and summaryString give text forms of the operation and of the
 * whole request.
 */
package progress.message.msg;

import progress.message.xa.XidImpl;

/**
 * Access to an extended (XA) transaction request (type 26).
 */
public interface IExtendedTXNRequestHandle
{
    public int getOp();
    public void setOp(int op);
    public String opStr();
    public void setXonce(boolean xonce);
    public void setChained(boolean chained);
    public void setTID(int tid);
    public int getTID();
    public void setReplyTracking(int replyTracking);
    public int getReplyTracking();
    public void setClientId(long clientId);
    public long getClientId();
    public void setXid(XidImpl xid);
    public XidImpl getXid();
    public String summaryString();
}
