/*
 * Carries a failover state together with its local and standby URL lists, each settable and
 * readable, plus a text summary.
 */
package progress.message.msg;

/**
 * Access to a failover status notification (type 21).
 */
public interface IFailoverStatusNotificationHandle
{
    public int getState();
    public void setState(int state);
    public String[] getLocalURLs();
    public void setLocalURLs(String[] urls);
    public String[] getStandbyURLs();
    public void setStandbyURLs(String[] urls);
    public String summaryString();
}
