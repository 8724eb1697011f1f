package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.IHTTPClient;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * HTTP client on one connection to the configured remote host (or, with a proxy on, to the
 * proxy, with absolute request targets). Requests go out in the order they were added, up to
 * MAX_PIPELINE_LENGTH of them unanswered on the connection at once (one through a proxy until
 * it has said it keeps the connection, as one may drop the requests behind the first); their
 * responses are taken in that order, each once the one before has been handed out and read to
 * its end. A connection that fails or a response that does not come in time makes the client
 * send the unanswered requests again on a new connection, up to the configured retry attempts. A
 * server or proxy asking for Basic credentials gets them once from the configured provider.
 */
public final class HTTPClient implements IHTTPClient
{
    /** requests a client keeps unanswered on its connection at most */
    private static final int MAX_PIPELINE_LENGTH = 4;

    private final INetworkLinkConfig m_config;
    private final HTTPConnection m_connection;

    /** requests not answered yet, oldest first; the first MAX_PIPELINE_LENGTH go on the wire */
    private final LinkedList m_requests = new LinkedList();
    private final Map m_standardHeaders = new LinkedHashMap();

    /** the response to the oldest request, while its header is read or after it was handed out */
    private HTTPResponse m_response = null;
    private boolean m_responseReturned = false;

    /** the connection has carried a response */
    private boolean m_connectionUsed = false;

    private int m_responseTimeout = 0;
    /** the oldest request, and when it went out (or its connect began, or the one before it was answered) */
    private HTTPRequest m_sending = null;
    private long m_sentAt = 0;
    private int m_retries = 0;
    private boolean m_failed = false;
    private boolean m_closed = false;

    private String m_authorization = null;
    private String m_proxyAuthorization = null;

    public HTTPClient(INetworkLinkConfig config)
    {
        m_config = config;
        m_connection = new HTTPConnection(config);
    }

    public void addStandardHeader(String name, String value)
    {
        m_standardHeaders.put(name, value);
    }

    public void setResponseTimeout(int timeout)
    {
        m_responseTimeout = timeout;
    }

    public boolean getPipelineEnabled()
    {
        return true;
    }

    public int getMaxPipelineLength()
    {
        return MAX_PIPELINE_LENGTH;
    }

    public IHTTPConnection getHTTPConnection()
    {
        return m_connection;
    }

    public IHTTPRequest createRequest()
    {
        return new HTTPRequest(this, m_connection);
    }

    public void addRequest(IHTTPRequest request)
    {
        m_requests.add(request);
    }

    public IHTTPResponse getResponse(EvsNetworkLinkResult result) throws EEvsIOException
    {
        while (true)
        {
            checkUsable();
            try
            {
                if (m_responseReturned && hasBody(m_response) && !m_response.isFinished())
                {
                    // its body is not read to the end yet: the caller asks for it again
                    return m_response;
                }
                if (!dropReturnedResponse(result))
                {
                    return null;
                }
                if (m_requests.isEmpty())
                {
                    return null;
                }
                HTTPRequest request = (HTTPRequest) m_requests.getFirst();
                // a later request that cannot be written yet does not hold up this response
                if (!sendNext(result) && !request.isFinished())
                {
                    return waiting(result);
                }
                if (m_response == null)
                {
                    m_response = new HTTPResponse(m_connection, request);
                }
                if (!m_response.readMessageHeader(result))
                {
                    return waiting(result);
                }
                if (authenticate(request))
                {
                    continue;
                }
                if (m_response.getStatusCode() == 200)
                {
                    m_retries = 0;
                }
                request.setResponse(m_response);
                m_responseReturned = true;
                m_connectionUsed = true;
                return m_response;
            }
            catch (EEvsIOException e)
            {
                if (!retry())
                {
                    throw e;
                }
            }
        }
    }

    public boolean readResponseBody(ByteBuffer buffer, EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (!hasBody(returnedResponse()))
        {
            return true;
        }
        return m_response.readBody(buffer, result);
    }

    public boolean skipResponseBody(EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (!hasBody(returnedResponse()))
        {
            return true;
        }
        return m_response.skipBody(result);
    }

    public boolean writeRequests(EvsNetworkLinkResult result) throws EEvsIOException
    {
        while (true)
        {
            checkUsable();
            try
            {
                return dropReturnedResponse(result) && sendNext(result);
            }
            catch (EEvsIOException e)
            {
                if (!retry())
                {
                    throw e;
                }
            }
        }
    }

    public boolean resetRequestQueue(boolean resend)
    {
        if (m_closed || m_failed)
        {
            return false;
        }
        if (++m_retries > m_config.getHTTPRetryAttempts())
        {
            m_failed = true;
            return false;
        }
        dropConnection();
        return true;
    }

    public int getRequestedHttpDataReserve()
    {
        // headers are written from a buffer of their own, never in front of the body
        return 0;
    }

    public boolean close(EvsNetworkLinkResult result) throws EEvsIOException
    {
        m_closed = true;
        m_connection.close(result);
        return true;
    }

    /**
     * @return the request target: host:port for CONNECT, the absolute URI through a proxy that
     * is not tunnelled, else the path
     */
    String getRequestTarget(HTTPRequest request)
    {
        URI uri = request.getRequestURI();
        if ("CONNECT".equalsIgnoreCase(request.getMethod()))
        {
            return uri.getHost() + ":" + uri.getPort();
        }
        String path = (uri.getRawPath() == null || uri.getRawPath().length() == 0) ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null)
        {
            path = path + "?" + uri.getRawQuery();
        }
        if (viaProxy())
        {
            return "http://" + m_config.getRemoteInterfaceAddress() + ":" + m_config.getRemotePort() + path;
        }
        return path;
    }

    /**
     * The oldest request is not answered yet: fails it once it has waited the response timeout
     * since it went out, else tells the caller how long it may wait.
     * @return null
     */
    private IHTTPResponse waiting(EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (m_responseTimeout > 0)
        {
            long left = m_sentAt + m_responseTimeout - System.currentTimeMillis();
            if (left <= 0)
            {
                throw new EEvsIOException(prAccessor.getString("HTTP response timeout"));
            }
            result.maxMsBeforeRetry = left;
        }
        return null;
    }

    /**
     * After a failure: a connection that has carried a response before may just have been
     * closed by the peer meanwhile, so the requests go again on a new one once without counting
     * as a retry.
     * @return false when the retries are used up
     */
    private boolean retry()
    {
        if (m_connectionUsed && !m_responseReturned && !m_closed)
        {
            dropConnection();
            return true;
        }
        return resetRequestQueue(false);
    }

    /** @return true if the requests go to an HTTP proxy that forwards them */
    private boolean viaProxy()
    {
        return m_config.getHTTPProxyEnabled() && !m_config.getHTTPProxyTunnel();
    }

    private void checkUsable() throws EEvsIOException
    {
        if (m_closed)
        {
            throw new EEvsIOException(prAccessor.getString("HTTP client closed"));
        }
        if (m_failed)
        {
            throw new EEvsIOException(prAccessor.getString("HTTP request retries exhausted"));
        }
    }

    private HTTPResponse returnedResponse()
    {
        if (m_response == null || !m_responseReturned)
        {
            throw new IllegalStateException(prAccessor.getString("No HTTP response to read"));
        }
        return m_response;
    }

    /**
     * The response handed out last is done with: what is left of its body is read and dropped,
     * and its request leaves the queue.
     * @return false if that would block
     */
    private boolean dropReturnedResponse(EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (!m_responseReturned)
        {
            return true;
        }
        if (hasBody(m_response) && !m_response.isFinished() && !m_response.skipBody(result))
        {
            return false;
        }
        // a proxy that does not say it keeps the connection may close it after any response
        boolean close = m_response.hasCloseHeader()
            || (viaProxy() && !m_response.getHeaderToken("Connection", "keep-alive")
                && !m_response.getHeaderToken("Proxy-Connection", "keep-alive"));
        m_requests.removeFirst();
        m_response = null;
        m_responseReturned = false;
        // the caller took it without asking for the request again: an answer that counts (a 204 too)
        m_retries = 0;
        if (close)
        {
            // the requests sent behind it go again on the next connection
            dropConnection();
        }
        return true;
    }

    /**
     * Connects if needed and writes, in order, the first MAX_PIPELINE_LENGTH requests that are
     * not written yet.
     * @return false if that would block
     */
    private boolean sendNext(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // through a proxy, a connection that carried a response was kept because it said so
        int pipelineLength = (viaProxy() && !m_connectionUsed) ? 1 : MAX_PIPELINE_LENGTH;
        for (int i = 0; i < m_requests.size() && i < pipelineLength; i++)
        {
            HTTPRequest request = (HTTPRequest) m_requests.get(i);
            if (i == 0 && m_sending != request)
            {
                // the response timeout counts from the first attempt to send (or connect), or
                // from the answer to the request before, which the server sends first
                m_sending = request;
                m_sentAt = System.currentTimeMillis();
            }
            if (request.isFinished())
            {
                continue;
            }
            if (!m_connection.connect(result))
            {
                return false;
            }
            if (!request.isTransportStarted())
            {
                prepare(request);
            }
            if (!request.finish(result))
            {
                return false;
            }
            if (i == 0)
            {
                m_sentAt = System.currentTimeMillis();
            }
            // the connection is handed over as a tunnel after a CONNECT, so its response must
            // not be read past its end
            m_connection.setExactReads("CONNECT".equalsIgnoreCase(request.getMethod()));
        }
        return true;
    }

    private void prepare(HTTPRequest request)
    {
        for (Iterator it = m_standardHeaders.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            if (request.getHeaderValue((String) e.getKey()) == null)
            {
                request.setHeader((String) e.getKey(), (String) e.getValue());
            }
        }
        if (request.getHeaderValue("Host") == null)
        {
            URI uri = request.getRequestURI();
            request.setHeader("Host", (uri.getHost() != null) ? uri.getHost() + ":" + uri.getPort()
                                      : m_config.getRemoteInterfaceAddress() + ":" + m_config.getRemotePort());
        }
        if (m_authorization != null)
        {
            request.setHeader("Authorization", m_authorization);
        }
        if (m_proxyAuthorization != null)
        {
            request.setHeader("Proxy-Authorization", m_proxyAuthorization);
        }
    }

    /**
     * A 401 or 407 asking for Basic credentials, to a request that carried none, makes the
     * request go again with the configured user and password.
     * @return true if the request is sent again
     */
    private boolean authenticate(HTTPRequest request)
    {
        short code = m_response.getStatusCode();
        if (code != 401 && code != 407)
        {
            return false;
        }
        boolean proxy = (code == 407);
        if (request.getHeaderValue(proxy ? "Proxy-Authorization" : "Authorization") != null)
        {
            return false;
        }
        IHTTPCredentialsProvider credentials = (proxy && m_config.getHTTPProxyEnabled())
            ? m_config.getHTTPProxyCredentialsProvider() : m_config.getHTTPCredentialsProvider();
        String challenge = m_response.getHeaderValue(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
        if (credentials == null || credentials.getUserName() == null || challenge == null
            || !challenge.trim().regionMatches(true, 0, "Basic", 0, 5))
        {
            return false;
        }
        String password = (credentials.getPassword() == null) ? "" : credentials.getPassword();
        String value = "Basic " + Base64.getEncoder().encodeToString(
            (credentials.getUserName() + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
        if (proxy)
        {
            m_proxyAuthorization = value;
        }
        else
        {
            m_authorization = value;
        }
        dropConnection();
        return true;
    }

    /**
     * Closes the connection and rewinds the unanswered requests, so they go again on the next
     * connection.
     */
    private void dropConnection()
    {
        try
        {
            m_connection.close(null);
        }
        catch (EEvsIOException e)
        {
            // the connection is given up either way
        }
        m_response = null;
        m_responseReturned = false;
        m_connectionUsed = false;
        m_sending = null;
        for (Iterator it = m_requests.iterator(); it.hasNext();)
        {
            ((HTTPRequest) it.next()).reset();
        }
    }

    /**
     * No body follows interim answers, 204, 304, or a 2xx to CONNECT (the tunnel starts).
     */
    private static boolean hasBody(HTTPResponse response)
    {
        int code = response.getStatusCode();
        if (code / 100 == 1 || code == 204 || code == 304)
        {
            return false;
        }
        return !(code / 100 == 2 && "CONNECT".equalsIgnoreCase(response.getHTTPRequest().getMethod()));
    }
}
