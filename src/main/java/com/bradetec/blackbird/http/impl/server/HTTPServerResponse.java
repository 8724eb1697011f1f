package com.bradetec.blackbird.http.impl.server;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.impl.HTTPConnection;
import com.bradetec.blackbird.http.impl.HTTPResponse;
import com.bradetec.blackbird.http.server.IHTTPServerResponse;

/**
 * The response the HTTP server writes for a request once it is marked handled (200 OK unless
 * set otherwise).
 */
final class HTTPServerResponse extends HTTPResponse implements IHTTPServerResponse
{
    HTTPServerResponse(HTTPServerRequest request, HTTPConnection connection)
    {
        super(connection, request, 0);
        setStatusCode((short) 200);
        setReasonPhrase("OK");
    }

    /**
     * Marks the response ready; the server connection then writes it.
     */
    public void setHandled()
    {
        synchronized (this)
        {
            super.setHandled();
        }
        ((HTTPServerRequest) getHTTPRequest()).getServerConnection().wakeup();
    }

    public synchronized boolean isHandled()
    {
        return super.isHandled();
    }

    protected void writeStartLine(EvsNetworkLinkResult link) throws EEvsIOException
    {
        writeLine("HTTP/1.1 " + getStatusCode() + " " + getReasonPhrase(), link);
    }

    protected boolean readStartLine(EvsNetworkLinkResult link) throws EEvsIOException
    {
        throw new IllegalStateException("A server response is written, not read");
    }
}
