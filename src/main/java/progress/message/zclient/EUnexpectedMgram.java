package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;

/**
 * An mgram of a type that the connection does not expect at this point. It carries the mgram.
 */
public class EUnexpectedMgram extends EGeneralException
{
    private final IMgram m_mgram;

    public EUnexpectedMgram(IMgram mgram)
    {
        super(0, mgram == null ? null : String.valueOf(mgram.getType()));
        m_mgram = mgram;
    }

    public IMgram getMgram()
    {
        return m_mgram;
    }
}
