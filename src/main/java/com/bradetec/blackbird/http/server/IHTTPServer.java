package com.bradetec.blackbird.http.server;

import com.bradetec.blackbird.evs.EEvsIOException;

/**
 * An HTTP server that hands requests to handlers by request path.
 */
public interface IHTTPServer
{
    void registerHandler(String rawPath, IHTTPRequestHandler handler) throws EEvsIOException;

    void start() throws EEvsIOException;

    void close();
}
