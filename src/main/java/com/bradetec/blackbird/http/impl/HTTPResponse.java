/*
 * Holds a response's status line (HTTP version, status code, reason phrase) and the request it
 * answers. The client form is built in read mode 1 and fills these fields from the status line it
 * reads, refusing to write one. The protected constructor lets a subclass pass another mode, such
 * as 0 for a response that is written. Status code and reason stay at their defaults (0 and null)
 * until set or read.
 */
package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.HTTPVersionUnsupportedException;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;

import progress.message.resources.prMessageFormat;

/**
 * A response an HTTP client reads; the server's response (HTTPServerResponse) is written.
 */
public class HTTPResponse extends HTTPMessage implements IHTTPResponse
{
    private final IHTTPRequest m_request;
    private short m_statusCode;
    private String m_reasonPhrase;

    HTTPResponse(HTTPConnection connection, HTTPRequest request)
    {
        // Mode 1: a client reads the response to its request.
        this(connection, request, 1);
    }

    /** mode as HTTPMessage's: 0 for a response that is written. */
    protected HTTPResponse(HTTPConnection connection, IHTTPRequest request, int mode)
    {
        super(connection, mode);
        m_request = request;
    }

    public short getStatusCode()
    {
        return m_statusCode;
    }

    public int getStatusCodeClass()
    {
        // Integer division gives the class: 404 gives 4, 200 gives 2; any code under 100,
        // including the default 0, gives 0.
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

    protected void writeStartLine(EvsNetworkLinkResult link) throws EEvsIOException
    {
        throw new IllegalStateException(prAccessor.getString("A client response is read, not written"));
    }

    /**
     * Reads the status line, e.g. "HTTP/1.1 200 OK"; empty lines in front of it are skipped.
     */
    protected boolean readStartLine(EvsNetworkLinkResult link) throws EEvsIOException
    {
        String line;
        do
        {
            line = readLine(link);
            // A missing line ends the attempt with false and leaves every field unset.
            if (line == null)
            {
                return false;
            }
        }
        while (line.length() == 0);

        // The second space is searched only after the first; "HTTP/1.1 200 OK" gives sp1 8 and sp2
        // 12, so code "200" and reason "OK", while "HTTP/1.1 204" has no sp2, so the code runs to
        // the end.
        int sp1 = line.indexOf(' ');
        int sp2 = (sp1 < 0) ? -1 : line.indexOf(' ', sp1 + 1);
        try
        {
            if (sp1 < 0)
            {
                // Thrown so the same catch turns a line without any space into the malformed-line
                // error.
                throw new IllegalArgumentException(line);
            }
            setHTTPVersion(line.substring(0, sp1));
            m_statusCode = Short.parseShort(line.substring(sp1 + 1, (sp2 < 0) ? line.length() : sp2));
        }
        catch (IllegalArgumentException e)
        {
            // A non-numeric code, or one beyond a short such as "99999", throws
            // NumberFormatException, an IllegalArgumentException, and lands here too.
            throw new EEvsIOException(prMessageFormat.format(prAccessor.getString("Malformed HTTP status line: {0}"),
                                                             new Object[] { line }), e);
        }
        catch (HTTPVersionUnsupportedException e)
        {
            // An unsupported version keeps its own message.
            throw new EEvsIOException(e.getMessage(), e);
        }
        // The reason is everything after the second space, inner spaces kept, e.g. "Not Found"; it
        // is "" without a reason.
        m_reasonPhrase = (sp2 < 0) ? "" : line.substring(sp2 + 1);
        return true;
    }

    public String toString()
    {
        return getHTTPVersion() + " " + m_statusCode + " " + m_reasonPhrase + "\n" + super.toString();
    }
}
