package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;

/**
 * The broker answered with an error mgram (type -1). It carries the mgram, whose error handle
 * gives the error code and info.
 */
public class EClientErrorMgramReceived extends EGeneralException
{
    private final IMgram m_mgram;

    public EClientErrorMgramReceived(IMgram mgram)
    {
        super(0, mgram == null ? null : String.valueOf(mgram.getErrorHandle().getErrCode()));
        m_mgram = mgram;
    }

    public IMgram getMgram()
    {
        return m_mgram;
    }
}
