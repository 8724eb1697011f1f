package com.bradetec.blackbird.evs.nio.nwlink.util;

/**
 * Adapts a buffer size to the amount of data seen. It keeps a moving average of the data sizes
 * reported by updateDataSize (each new size weighs <tt>weight</tt>) and proposes
 * <tt>factor</tt> times that average, rounded to a multiple of <tt>granularity</tt> (at least one)
 * and kept within [minSize, maxSize]. The size is initSize until the first update.
 */
public class BufferSizeManager
{
    private final int m_granularity;
    private final float m_weight;
    private final int m_minSize;
    private final int m_maxSize;
    private final int m_factor;

    private float m_average;
    private int m_bufferSize;

    public BufferSizeManager(int granularity, float weight, int initSize, int minSize, int maxSize, int factor)
    {
        m_granularity = granularity;
        m_weight = weight;
        m_minSize = minSize;
        m_maxSize = maxSize;
        m_factor = factor;
        m_bufferSize = initSize;
        m_average = (float) initSize / factor;
    }

    public int getBufferSize()
    {
        return m_bufferSize;
    }

    /**
     * @param dataSize bytes seen in one transfer; negative values (end of stream) are ignored
     */
    public void updateDataSize(int dataSize)
    {
        if (dataSize < 0)
        {
            return;
        }
        m_average += m_weight * (dataSize - m_average);

        int size = Math.max(1, Math.round(m_average * m_factor / m_granularity)) * m_granularity;
        if (m_maxSize >= m_minSize && size > m_maxSize)
        {
            size = m_maxSize;
        }
        if (size < m_minSize)
        {
            size = m_minSize;
        }
        m_bufferSize = size;
    }
}
