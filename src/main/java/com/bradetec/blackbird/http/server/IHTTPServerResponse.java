package com.bradetec.blackbird.http.server;

import com.bradetec.blackbird.http.IHTTPResponse;

import java.nio.ByteBuffer;

/**
 * The response an HTTP server sends for a request.
 */
public interface IHTTPServerResponse extends IHTTPResponse
{
    /** @return copies of the body buffers, positioned where the body starts */
    ByteBuffer[] getResetBodyCopy();
}
