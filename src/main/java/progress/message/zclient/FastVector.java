package progress.message.zclient;

/**
 * A growable array whose count and elements callers read directly (m_count, m_data).
 */
public class FastVector
{
    public Object[] m_data;
    public int m_count = 0;

    public FastVector()
    {
        this(16);
    }

    public FastVector(int capacity)
    {
        m_data = new Object[Math.max(capacity, 1)];
    }

    public void addElement(Object o)
    {
        if (m_count == m_data.length) {
            Object[] d = new Object[m_data.length * 2];
            System.arraycopy(m_data, 0, d, 0, m_count);
            m_data = d;
        }
        m_data[m_count++] = o;
    }
}
