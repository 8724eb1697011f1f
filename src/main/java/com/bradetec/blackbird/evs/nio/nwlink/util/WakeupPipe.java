package com.bradetec.blackbird.evs.nio.nwlink.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;

/**
 * A pipe whose readable end wakes a selector: wakeup() makes getWakeupChannel() readable until
 * clearWakeup() drains it. Both ends are non-blocking, so neither call ever waits.
 */
public class WakeupPipe
{
    private final Pipe m_pipe;
    private final ByteBuffer m_wakeupByte = ByteBuffer.allocate(1);
    private final ByteBuffer m_drain = ByteBuffer.allocate(64);

    public WakeupPipe() throws IOException
    {
        m_pipe = Pipe.open();
        m_pipe.source().configureBlocking(false);
        m_pipe.sink().configureBlocking(false);
    }

    public void wakeup()
    {
        try
        {
            synchronized (m_wakeupByte)
            {
                m_wakeupByte.clear();
                // a full pipe is readable already
                m_pipe.sink().write(m_wakeupByte);
            }
        }
        catch (IOException e)
        {
            // closed: nothing left to wake
        }
    }

    public void clearWakeup()
    {
        try
        {
            synchronized (m_drain)
            {
                do
                {
                    m_drain.clear();
                }
                while (m_pipe.source().read(m_drain) > 0);
            }
        }
        catch (IOException e)
        {
            // closed: nothing left to clear
        }
    }

    public void close() throws IOException
    {
        try
        {
            m_pipe.sink().close();
        }
        finally
        {
            m_pipe.source().close();
        }
    }

    public SelectableChannel getWakeupChannel()
    {
        return m_pipe.source();
    }

    public String toString()
    {
        return "WakeupPipe@" + Integer.toHexString(hashCode());
    }
}
