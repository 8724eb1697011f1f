/*
 * Holds a request the client writes: its method, its URI and the response paired with it by
 * setResponse. It is built in write mode, so it writes a start line from the method, the target
 * the client derives for it and the message's HTTP version, and reading a start line is refused.
 */
package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;

import java.net.URI;

/**
 * A request an HTTP client writes; POST unless set otherwise.
 */
public class HTTPRequest extends HTTPMessage implements IHTTPRequest
{
    private final HTTPClient m_client;
    private String m_method = "POST";
    private URI m_uri;
    private HTTPResponse m_response;

    /**
     * Mode 0 marks a message that is written, as HTTPResponse's constructor comment states;
     * readStartLine below fits that by throwing.
     */
    HTTPRequest(HTTPClient client, HTTPConnection connection)
    {
        super(connection, 0);
        m_client = client;
    }

    public void setMethod(String method)
    {
        m_method = method;
    }

    public String getMethod()
    {
        return m_method;
    }

    public void setRequestURI(URI uri)
    {
        m_uri = uri;
    }

    public URI getRequestURI()
    {
        return m_uri;
    }

    public IHTTPResponse getResponse()
    {
        return m_response;
    }

    /**
     * Set by package code; until then getResponse returns null.
     */
    void setResponse(HTTPResponse response)
    {
        m_response = response;
    }

    protected void writeStartLine(EvsNetworkLinkResult link) throws EEvsIOException
    {
        // The target comes from the client for this request, not from m_uri directly; e.g. a
        // client target "/x" gives "POST /x HTTP/1.1".
        writeLine(m_method + " " + m_client.getRequestTarget(this) + " " + getHTTPVersion(), link);
    }

    protected boolean readStartLine(EvsNetworkLinkResult link) throws EEvsIOException
    {
        throw new IllegalStateException(prAccessor.getString("A client request is written, not read"));
    }

    public String toString()
    {
        return m_method + " " + m_uri + "\n" + super.toString();
    }
}
