package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * A send refused by flow control, with its error id.
 */
public class EFlowControlException extends EGeneralException
{
    public EFlowControlException(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
