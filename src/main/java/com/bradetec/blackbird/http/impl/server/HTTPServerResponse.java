package com.bradetec.blackbird.http.impl.server;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.impl.HTTPConnection;
import com.bradetec.blackbird.http.impl.HTTPMessage;
import com.bradetec.blackbird.http.server.IHTTPServerResponse;

/**
 * The response the HTTP server writes for a request once it is marked handled (200 OK unless
 * set otherwise).
 */
final class HTTPServerResponse extends HTTPMessage implements IHTTPServerResponse
{
    private final HTTPServerRequest m_request;
    private short m_statusCode = 200;
    private String m_reasonPhrase = "OK";

    HTTPServerResponse(HTTPServerRequest request, HTTPConnection connection)
    {
        super(connection, 0);
        m_request = request;
    }

    public short getStatusCode()
    {
        return m_statusCode;
    }

    public int getStatusCodeClass()
    {
        return m_statusCode / 100;
    }

    public void setStatusCode(short statusCode)
    {
        m_statusCode = statusCode;
    }

    public String getReasonPhrase()
    {
        return m_reasonPhrase;
    }

    public void setReasonPhrase(String reasonPhrase)
    {
        m_reasonPhrase = reasonPhrase;
    }

    public IHTTPRequest getHTTPRequest()
    {
        return m_request;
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
        m_request.getServerConnection().wakeup();
    }

    public synchronized boolean isHandled()
    {
        return super.isHandled();
    }

    protected void writeStartLine(EvsNetworkLinkResult link) throws EEvsIOException
    {
        writeLine("HTTP/1.1 " + m_statusCode + " " + m_reasonPhrase, link);
    }

    protected boolean readStartLine(EvsNetworkLinkResult link) throws EEvsIOException
    {
        throw new IllegalStateException("A server response is written, not read");
    }

    public String toString()
    {
        return "HTTP/1.1 " + m_statusCode + " " + m_reasonPhrase + "\n" + super.toString();
    }
}
