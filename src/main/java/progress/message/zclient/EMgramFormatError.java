package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * An mgram read from the stream is not well formed.
 */
public class EMgramFormatError extends EGeneralException
{
    public EMgramFormatError(String msg)
    {
        super(0, msg);
    }
}
