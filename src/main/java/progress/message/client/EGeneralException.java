package progress.message.client;

import java.io.IOException;

/**
 * Base of the client's checked exceptions. It carries the error id that the broker status or the
 * failing operation gives; the JMS layer maps some ids to JMS error codes.
 */
public class EGeneralException extends IOException
{
    private final int m_errorId;

    public EGeneralException(int errorId)
    {
        super();
        m_errorId = errorId;
    }

    public EGeneralException(int errorId, String msg)
    {
        super(msg);
        m_errorId = errorId;
    }

    public int getErrorId()
    {
        return m_errorId;
    }
}
