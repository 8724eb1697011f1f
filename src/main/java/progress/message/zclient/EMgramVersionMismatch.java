package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * An mgram of a protocol version that this client cannot read. It carries that version.
 */
public class EMgramVersionMismatch extends EGeneralException
{
    private final int m_version;

    public EMgramVersionMismatch(int version)
    {
        super(0, String.valueOf(version));
        m_version = version;
    }

    public int getVersion()
    {
        return m_version;
    }
}
