package progress.message.zclient;

/**
 * Bits of the debug flags (DebugObject.checkDebugFlags) with a meaning of their own.
 */
public final class DebugMasks
{
    /** Keep the history of the mgrams sent and received (capture streams). */
    public static final int DIAG_MSG_HIST = 0x100000;

    private DebugMasks()
    {
    }
}
