package progress.message.util.capture;

import java.util.LinkedList;

/**
 * Keeps the last bytes that went through a stream, with notes on what they were (the mgrams that
 * ended at a position), for a dump after a failure.
 */
public class CaptureBuffer
{
    private final byte[] m_ring;
    private long m_total;                 // bytes captured since the start
    private final LinkedList m_notes = new LinkedList(); // Object[] { Long end, String text }

    public CaptureBuffer(int size)
    {
        m_ring = new byte[Math.max(size, 1)];
    }

    synchronized void capture(int b)
    {
        m_ring[(int) (m_total % m_ring.length)] = (byte) b;
        m_total++;
        dropOldNotes();
    }

    synchronized void capture(byte[] b, int off, int len)
    {
        if (len > m_ring.length) {
            m_total += len - m_ring.length;
            off += len - m_ring.length;
            len = m_ring.length;
        }
        for (int i = 0; i < len; i++)
            m_ring[(int) ((m_total + i) % m_ring.length)] = b[off + i];
        m_total += len;
        dropOldNotes();
    }

    /**
     * Notes what the bytes captured since the previous note were.
     */
    public synchronized void annotate(String text)
    {
        m_notes.addLast(new Object[] { Long.valueOf(m_total), text });
    }

    private void dropOldNotes()
    {
        long first = m_total - m_ring.length;
        while (!m_notes.isEmpty() && ((Long) ((Object[]) m_notes.getFirst())[0]).longValue() <= first)
            m_notes.removeFirst();
    }

    /**
     * Appends the captured bytes in hex, each run under the note that followed it.
     */
    public synchronized void dump(StringBuffer sb)
    {
        long pos = Math.max(0, m_total - m_ring.length);
        sb.append("Captured ").append(m_total - pos).append(" of ").append(m_total).append(" bytes\n");
        for (int n = 0; n < m_notes.size(); n++) {
            Object[] note = (Object[]) m_notes.get(n);
            long end = ((Long) note[0]).longValue();
            sb.append(note[1]).append('\n');
            appendHex(sb, pos, end);
            pos = end;
        }
        if (pos < m_total) {
            sb.append("(not annotated)\n");
            appendHex(sb, pos, m_total);
        }
    }

    private void appendHex(StringBuffer sb, long from, long to)
    {
        for (long p = from; p < to; p++) {
            int b = m_ring[(int) (p % m_ring.length)] & 0xFF;
            sb.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xF, 16));
            sb.append(((p - from) % 32 == 31 || p == to - 1) ? '\n' : ' ');
        }
    }
}
