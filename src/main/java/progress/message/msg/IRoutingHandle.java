package progress.message.msg;

import java.util.Vector;

/**
 * The routing (remote node) of an mgram's payload.
 */
public interface IRoutingHandle
{
    public String getRouting();
    public void setRouting(String routing);
    public Vector getAllRouting();
    public String getAllRoutingString();
    public boolean isMultiHopRouting();
    public void removeNextRouting(String node);
    public void setGSAPublication(boolean gsa);
}
