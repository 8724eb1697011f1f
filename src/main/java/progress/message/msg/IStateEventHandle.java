package progress.message.msg;

import progress.message.zclient.IStateEvent;

/**
 * Access to a state event mgram (type 24).
 */
public interface IStateEventHandle
{
    public IStateEvent getStateEvent();
}
