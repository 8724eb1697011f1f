package com.bradetec.blackbird.http.server;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A request received by an HTTP server.
 */
public interface IHTTPServerRequest extends IHTTPRequest
{
    /** @return the response the server sends for this request once it is handled */
    IHTTPServerResponse getHTTPServerResponse();

    /** @return a new response for this request, to replace the pending one */
    IHTTPServerResponse buildNewResponse();

    /** sends the given (handled) response in place of the pending one */
    void abortRequest(IHTTPServerResponse response);

    /** releases a thread waiting in waitForReadReady */
    void wakeupReadWait();

    /** reads body bytes into the buffer; false if it would block */
    boolean readBody(ByteBuffer buffer, EvsNetworkLinkResult result) throws EEvsIOException;

    /** waits until body bytes can be read, or wakeupReadWait is called */
    void waitForReadReady(EvsNetworkLinkResult result) throws InterruptedException, IOException;

    /** @return when the request was received (ms) */
    long getTimeReceived();
}
