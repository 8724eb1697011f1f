package com.bradetec.blackbird.http.server;

/**
 * Takes the requests an HTTP server received for the paths it was registered for.
 */
public interface IHTTPRequestHandler
{
    /**
     * Called once the request header is read. The response is sent once it is marked handled,
     * which may happen later and from another thread.
     * @return the handler that took the request
     */
    IHTTPRequestHandler handleRequest(IHTTPServerRequest request);

    /** @return true if the handler may be called from several threads at once */
    boolean isThreaded();
}
