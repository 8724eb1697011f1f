/*
 * Holds a request the server reads: its request line, the time it was parsed and the response it
 * will get. A response is created with the request, so getHTTPServerResponse has one from the
 * start; abortRequest can replace it. The connection thread reads the start line; a handler,
 * possibly on another thread, may wait in waitForReadReady and sets the response. m_response and
 * m_wokenUp are guarded by this object's monitor, as the synchronized methods share it across
 * threads.
 */
package com.bradetec.blackbird.http.impl.server;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.HTTPVersionUnsupportedException;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.impl.HTTPConnection;
import com.bradetec.blackbird.http.impl.HTTPMessage;
import com.bradetec.blackbird.http.server.IHTTPServerRequest;
import com.bradetec.blackbird.http.server.IHTTPServerResponse;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A request the HTTP server read. Its body is in the connection's input buffer before the
 * handler gets it, so reading the body does not wait on the network.
 */
final class HTTPServerRequest extends HTTPMessage implements IHTTPServerRequest
{
    private final HTTPServer.ServerConnection m_serverConnection;
    private String m_method;
    private URI m_uri;
    private long m_timeReceived;
    private IHTTPServerResponse m_response;
    private boolean m_wokenUp = false;

    HTTPServerRequest(HTTPServer.ServerConnection serverConnection, HTTPConnection connection)
    {
        // Mode 1: the server reads this message.
        super(connection, 1);
        m_serverConnection = serverConnection;
        // Created at once so the server can set a 411, 413 or 404 status on it before any handler
        // runs.
        m_response = new HTTPServerResponse(this, connection);
    }

    HTTPServer.ServerConnection getServerConnection()
    {
        return m_serverConnection;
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

    public synchronized IHTTPResponse getResponse()
    {
        return m_response;
    }

    public synchronized IHTTPServerResponse getHTTPServerResponse()
    {
        return m_response;
    }

    public IHTTPServerResponse buildNewResponse()
    {
        // Another response on the same connection; it is not stored here, and abortRequest is what
        // installs one.
        return new HTTPServerResponse(this, m_connection);
    }

    public void abortRequest(IHTTPServerResponse response)
    {
        synchronized (this)
        {
            // Swapped under the lock because getHTTPServerResponse is synchronized and is called
            // from the connection thread.
            m_response = response;
        }
        setHandled();
        // After setHandled, so the woken connection thread looks again at the pending responses
        // and finds this one handled.
        m_serverConnection.wakeup();
    }

    public synchronized void wakeupReadWait()
    {
        // The flag keeps a wakeup that comes before any wait; the next waitForReadReady then
        // returns at once.
        m_wokenUp = true;
        notifyAll();
    }

    /**
     * Returns once body bytes are buffered, the body is read, or wakeupReadWait was called.
     */
    public synchronized void waitForReadReady(EvsNetworkLinkResult result) throws InterruptedException
    {
        // Checked before each wait and again after each wake; it returns at once if the body is
        // read or bytes are buffered.
        while (!m_wokenUp && !isFinished() && m_connection.available() == 0)
        {
            wait();
        }
        // Reset so one wakeup releases one wait.
        m_wokenUp = false;
    }

    public long getTimeReceived()
    {
        return m_timeReceived;
    }

    protected void writeStartLine(EvsNetworkLinkResult link) throws EEvsIOException
    {
        throw new IllegalStateException("A server request is read, not written");
    }

    /**
     * Reads the request line, e.g. "POST /path HTTP/1.1"; empty lines in front of it are skipped.
     */
    protected boolean readStartLine(EvsNetworkLinkResult link) throws EEvsIOException
    {
        String line;
        do
        {
            line = readLine(link);
            if (line == null)
            {
                return false;
            }
        }
        while (line.length() == 0);

        // Trimmed and split on runs of spaces, so "GET  /a   HTTP/1.1" still gives three parts;
        // tabs are not separators.
        String[] parts = line.trim().split(" +");
        try
        {
            if (parts.length != 3)
            {
                // A wrong count, e.g. "GET /a" with two parts, is reported as a malformed line.
                throw new IllegalArgumentException(line);
            }
            // The version is checked before the URI, so an unsupported version is reported even
            // when the URI is also bad.
            setHTTPVersion(parts[2]);
            m_uri = new URI(parts[1]);
        }
        catch (IllegalArgumentException e)
        {
            throw new EEvsIOException("Malformed HTTP request line: " + line, e);
        }
        catch (URISyntaxException e)
        {
            throw new EEvsIOException("Malformed HTTP request line: " + line, e);
        }
        catch (HTTPVersionUnsupportedException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
        // Method and time are set only once the line parsed; the time is milliseconds since the
        // epoch, and 0 before any line was read.
        m_method = parts[0];
        m_timeReceived = System.currentTimeMillis();
        return true;
    }

    public String toString()
    {
        return m_method + " " + m_uri + "\n" + super.toString();
    }
}
