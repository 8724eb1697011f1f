package com.bradetec.blackbird.http.impl.server;

import com.bradetec.blackbird.evs.EEvsEOFException;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;
import com.bradetec.blackbird.http.impl.HTTPConnection;
import com.bradetec.blackbird.http.impl.HTTPMessage;
import com.bradetec.blackbird.http.server.IHTTPRequestHandler;
import com.bradetec.blackbird.http.server.IHTTPServer;
import com.bradetec.blackbird.http.server.IHTTPServerResponse;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * HTTP server on a listening "tcp" link of the given configuration (local address, port,
 * backlog). Each connection has a thread of its own that reads a request with its whole body,
 * hands it to the handler registered for its path, and writes the response once it is marked
 * handled, which may be later and from another thread. The next request on a connection is read
 * once the one before it is read to its end, without waiting for its response (pipelining); the
 * responses go out in request order.
 */
public class HTTPServer implements IHTTPServer
{
    /** input read ahead while a response is pending, to see the peer close */
    private static final int READ_AHEAD_LIMIT = 65536;

    /** longest wait before a connection thread looks whether it is closed */
    private static final long WAIT_MS = 1000;

    private final IEvsNetworkLink m_serverLink;
    private final int m_maxBodySize;
    private final Selector m_acceptSelector;
    private final Map m_handlers = Collections.synchronizedMap(new HashMap());
    private final Set m_connections = Collections.synchronizedSet(new HashSet());
    private volatile boolean m_open = true;

    /**
     * Listens at once; the port actually bound is that of getServerLink().
     * @param config non-blocking settings for the listening link and the accepted connections
     */
    public HTTPServer(INetworkLinkConfig config) throws EEvsIOException
    {
        m_maxBodySize = config.getHTTPMaxMessagetSize();
        m_serverLink = EvsNetworkLinkFactory.create("tcp", 0, null, config);
        try
        {
            m_acceptSelector = Selector.open();
        }
        catch (IOException e)
        {
            m_serverLink.close(null, true);
            throw new EEvsIOException("HTTP server selector open", e);
        }
    }

    /**
     * @return the listening link
     */
    public IEvsNetworkLink getServerLink()
    {
        return m_serverLink;
    }

    public void registerHandler(String rawPath, IHTTPRequestHandler handler)
    {
        m_handlers.put(rawPath, handler);
    }

    public void start()
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                acceptConnections();
            }
        }, "HTTP server " + m_serverLink);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops listening and closes every connection; responses still pending are not sent.
     */
    public void close()
    {
        m_open = false;
        m_acceptSelector.wakeup();
        try
        {
            m_serverLink.close(null, true);
        }
        catch (EEvsIOException e)
        {
            // not listening any more either way
        }
        Object[] connections = m_connections.toArray();
        for (int i = 0; i < connections.length; i++)
        {
            ((ServerConnection) connections[i]).close();
        }
    }

    private void acceptConnections()
    {
        SelectableNetworkLinkResult result = new SelectableNetworkLinkResult();
        try
        {
            while (m_open)
            {
                result.blockingOps = 0;
                IEvsNetworkLink link = m_serverLink.accept(result);
                if (link == null)
                {
                    result.maxMsBeforeRetry = 0;
                    result.select(m_acceptSelector, false);
                    continue;
                }
                ServerConnection connection;
                try
                {
                    connection = new ServerConnection(link);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    try
                    {
                        link.close(null, true);
                    }
                    catch (EEvsIOException e2)
                    {
                        // closed either way
                    }
                    continue;
                }
                m_connections.add(connection);
                Thread thread = new Thread(connection, "HTTP server connection " + link);
                thread.setDaemon(true);
                thread.start();
            }
        }
        catch (Exception e)
        {
            if (m_open)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            try
            {
                m_acceptSelector.close();
            }
            catch (IOException e)
            {
                // nothing waits on it any more
            }
        }
    }

    /**
     * One accepted connection and its thread.
     */
    final class ServerConnection implements Runnable
    {
        private final IEvsNetworkLink m_link;
        private final HTTPConnection m_connection;
        private final Selector m_selector;
        private final EvsNetworkLinkResult m_result = new EvsNetworkLinkResult();
        private volatile boolean m_connectionOpen = true;

        /** requests handed to their handlers whose responses are not written yet, oldest first */
        private final LinkedList m_pending = new LinkedList();
        /** the request whose header is being read */
        private HTTPServerRequest m_reading = null;
        /** the request whose response closes the connection; no request is read after it */
        private HTTPServerRequest m_last = null;

        ServerConnection(IEvsNetworkLink link) throws IOException
        {
            m_link = link;
            m_connection = new HTTPConnection(link);
            m_selector = Selector.open();
        }

        /** makes the connection thread look again at the pending responses */
        void wakeup()
        {
            m_selector.wakeup();
        }

        void close()
        {
            m_connectionOpen = false;
            m_selector.wakeup();
        }

        public void run()
        {
            try
            {
                while (m_connectionOpen && m_open && serve())
                {
                }
            }
            catch (EEvsEOFException e)
            {
                // the peer closed the connection
            }
            catch (EEvsIOException e)
            {
                // broken or malformed: the connection is dropped
            }
            catch (IOException e)
            {
                // broken: the connection is dropped
            }
            finally
            {
                m_connections.remove(this);
                try
                {
                    m_connection.close(null);
                }
                catch (EEvsIOException e)
                {
                    // closed either way
                }
                try
                {
                    m_selector.close();
                }
                catch (IOException e)
                {
                    // nothing waits on it any more
                }
            }
        }

        /**
         * Writes the responses that are ready, in request order, and reads the next request once
         * the one before it is read to its end; waits when neither can go on.
         * @return false when the connection is to be closed
         */
        private boolean serve() throws EEvsIOException, IOException
        {
            while (!m_pending.isEmpty())
            {
                HTTPServerRequest request = (HTTPServerRequest) m_pending.getFirst();
                IHTTPServerResponse response = request.getHTTPServerResponse();
                if (!response.isHandled())
                {
                    break;
                }
                // what the handler left of the body is dropped
                while (hasReadableBody(request) && !request.finish(result()))
                {
                    await(0);
                }
                HTTPMessage message = (HTTPMessage) response;
                if (request == m_last)
                {
                    message.setHeader("Connection", "close");
                }
                while (!message.finish(result()))
                {
                    if (!m_connectionOpen || !m_open)
                    {
                        return false;
                    }
                    await(0);
                }
                m_pending.removeFirst();
                if (request == m_last)
                {
                    return false;
                }
            }
            if (m_last == null && (m_pending.isEmpty() || ((HTTPServerRequest) m_pending.getLast()).isFinished()))
            {
                if (readRequest())
                {
                    return true;
                }
            }
            else if (m_connection.readAhead(READ_AHEAD_LIMIT, result()) == -1)
            {
                return false;
            }
            await(m_pending.isEmpty() ? 0 : WAIT_MS);
            return true;
        }

        /**
         * Reads the next request with its whole body and hands it to its handler.
         * @return false if its header is not complete yet
         */
        private boolean readRequest() throws EEvsIOException, IOException
        {
            if (m_reading == null)
            {
                m_reading = new HTTPServerRequest(this, m_connection);
            }
            HTTPServerRequest request = m_reading;
            if (!request.readMessageHeader(result()))
            {
                return false;
            }
            m_reading = null;
            m_pending.add(request);
            if (request.hasCloseHeader())
            {
                m_last = request;
            }
            int length = request.getContentLength();
            if (!hasReadableBody(request))
            {
                // no body without a length, and none larger than a tunnel message may be
                IHTTPServerResponse response = request.getHTTPServerResponse();
                response.setStatusCode((short) ((length < 0) ? 411 : 413));
                response.setReasonPhrase((length < 0) ? "Length Required" : "Request Entity Too Large");
                response.setHandled();
                m_last = request;
            }
            else
            {
                while (!m_connection.fill(length, result()))
                {
                    await(0);
                }
                dispatch(request);
            }
            return true;
        }

        private boolean hasReadableBody(HTTPServerRequest request)
        {
            int length = request.getContentLength();
            return length >= 0 && length <= m_maxBodySize;
        }

        private void dispatch(HTTPServerRequest request)
        {
            IHTTPRequestHandler handler = (IHTTPRequestHandler) m_handlers.get(request.getRequestURI().getRawPath());
            IHTTPServerResponse response = request.getHTTPServerResponse();
            if (handler == null)
            {
                response.setStatusCode((short) 404);
                response.setReasonPhrase("Not Found");
                response.setHandled();
                return;
            }
            try
            {
                if (handler.isThreaded())
                {
                    handler.handleRequest(request);
                }
                else
                {
                    synchronized (handler)
                    {
                        handler.handleRequest(request);
                    }
                }
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                if (!response.isHandled())
                {
                    response.setStatusCode((short) 500);
                    response.setReasonPhrase("Internal Server Error");
                    response.setHandled();
                }
            }
        }

        private EvsNetworkLinkResult result()
        {
            m_result.blockingOps = 0;
            return m_result;
        }

        /**
         * Waits until the link can do what the last operation waited for, the connection is
         * woken up, or ms have passed (0: no limit).
         */
        private void await(long ms) throws IOException
        {
            int ops = m_result.blockingOps & (SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            SelectableChannel channel = m_link.getChannel();
            SelectionKey key = channel.keyFor(m_selector);
            if (key == null)
            {
                channel.register(m_selector, ops);
            }
            else
            {
                key.interestOps(ops);
            }
            m_selector.select((ms == 0 && ops == 0) ? WAIT_MS : ms);
            m_selector.selectedKeys().clear();
        }
    }
}
