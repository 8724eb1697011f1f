package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;

/**
 * A network link carries a byte stream, blocking or non-blocking. A non-blocking operation that
 * cannot complete says so in its return value and fills the EvsNetworkLinkResult with the channel
 * and operations to wait for; the caller waits (SelectableNetworkLinkResult.select) and calls
 * the operation again.
 */
public interface IEvsNetworkLink
{
    /**
     * Listening links only.
     * @return the next accepted link, or null if none is ready yet (non-blocking)
     */
    IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException;

    /**
     * @return true once the link is connected, false if the caller must wait and call again
     */
    boolean connect(EvsNetworkLinkResult result) throws EEvsIOException;

    INetworkLinkConfig getNetworkLinkConfig();

    boolean isBlocking();

    void setSOTimeout(int timeout) throws EEvsIOException;

    int getSOTimeout() throws EEvsIOException;

    /**
     * @return bytes read into dst, 0 if none are available yet (non-blocking), -1 at end of stream
     */
    int read(ByteBuffer dst, EvsNetworkLinkResult result) throws EEvsIOException;

    /**
     * Queues src for writing; write(...) writes it. The listener is told when src has been
     * written out completely.
     */
    void addWrite(ByteBuffer src, IEvsAsyncWriteListener listener) throws EEvsIOException;

    /**
     * Writes queued data.
     * @return true when every queued buffer has been written, false if the caller must wait and
     *         call again
     */
    boolean write(EvsNetworkLinkResult result) throws EEvsIOException;

    /**
     * @return true when closed, false if the caller must wait and call again
     */
    boolean close(EvsNetworkLinkResult result, boolean blocking) throws EEvsIOException;

    /** @return the peer's port, or the bound port of a listening link */
    int getPort();

    /** @return the peer's address, or the bound address of a listening link */
    InetAddress getInetAddress();

    SelectableChannel getChannel();

    SelectableChannel getServerChannel();

    /** @return bytes that writers should keep free in front of each written buffer */
    int getRequestedHeaderReserve();

    /** @return bytes that writers should keep free behind each written buffer */
    int getRequestedTrailerReserve();

    /** @return longest time in ms the link may stay idle, 0 for no limit */
    long getKeepAlive();
}
