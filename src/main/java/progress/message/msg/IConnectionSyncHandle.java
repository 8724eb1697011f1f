package progress.message.msg;

import progress.message.util.AutoVec;

/**
 * Access to a connection sync mgram (type 32).
 */
public interface IConnectionSyncHandle
{
    public void setConnectionSyncData(AutoVec connectionSyncList);
    public AutoVec getConnectionSyncData();
    public String summaryString();
}
