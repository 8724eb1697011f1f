package progress.message.msg;

import progress.message.zclient.ISubject;

/**
 * Access to a PTP flow control mgram (type 37): subtype 1 block, 2 resume begin, 3 resume answer, 4 resume complete.
 */
public interface IPTPFlowControlHandle
{
    public byte getSubType();
    public void setSubType(byte subType);
    public ISubject getFlowSubject();
    public String getRouting();
    public boolean isPubSub();
}
