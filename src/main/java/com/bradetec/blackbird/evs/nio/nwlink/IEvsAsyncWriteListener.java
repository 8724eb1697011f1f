package com.bradetec.blackbird.evs.nio.nwlink;

import java.nio.ByteBuffer;

/**
 * Told when a buffer handed to IEvsNetworkLink.addWrite has been written out completely.
 */
public interface IEvsAsyncWriteListener
{
    /**
     * @param buffer the buffer that was passed to addWrite, now written out
     */
    void onAsyncWriteComplete(ByteBuffer buffer);
}
