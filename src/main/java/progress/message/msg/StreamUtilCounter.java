package progress.message.msg;

/**
 * Counts the bytes of the mgram being read from a stream. The converter resets it before each
 * mgram (including each embedded one) and the payload adds what it read.
 */
public class StreamUtilCounter
{
    private final boolean m_enabled;
    private long m_count;

    public StreamUtilCounter(boolean enabled) {
        m_enabled = enabled;
    }

    public void resetCounter() {
        m_count = 0;
    }

    public void addCount(int n) {
        if (m_enabled)
            m_count += n;
    }
}
