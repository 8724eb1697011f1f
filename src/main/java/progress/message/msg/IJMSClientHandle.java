package progress.message.msg;

import progress.message.zclient.Connection;
import progress.message.zclient.RejectionTracker;

/**
 * State that the JMS client keeps on an mgram while it is sent.
 */
public interface IJMSClientHandle
{
    public Connection getConnection();
    public void setConnection(Connection zConnection);
    public RejectionTracker getRejectionTracker();
    public void setRejectionTracker(RejectionTracker v);
    public boolean isJMSAsynchronous();
    public void setJMSAsynchronous(boolean isAsynch);
    public boolean isPerMsgEncrypted();
    public void setPerMsgEncrypted(boolean isPerMsgEncrypted);
}
