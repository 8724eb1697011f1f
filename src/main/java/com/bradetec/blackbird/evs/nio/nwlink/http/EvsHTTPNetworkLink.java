package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPMessage;

import java.net.URI;
import java.nio.channels.SelectableChannel;
import java.util.Properties;

import progress.message.resources.prMessageFormat;

/**
 * Base of the HTTP tunnel links: the request paths both ends use, the protocol constants, the
 * debug switches and helpers, and the factory method for the client (active) and the listening
 * (passive) link.
 */
public abstract class EvsHTTPNetworkLink implements IEvsNetworkLink
{
    public static final boolean DEBUG_NEW_HTTP = false;
    public static final boolean DEBUG_UNEXPECTED = false;
    public static final boolean DEBUG_PERFORMANCE = false;
    public static final boolean DEBUG_LIFECYCLE = false;

    /** read requests a client keeps outstanding when both ends can pipeline */
    protected static final int HTTP_MAX_HTTP_READ_REQUESTS = 2;

    /** bytes a client asks writers to keep free in front of a body buffer; 0 asks for none */
    protected static final int HTTP_HEADER_RESERVE = 512;

    /** ms the server waits for a client's acknowledgements when it tests pipelining */
    protected static final long HTTP_PIPELINE_DETECT_TIMEOUT = 5000;

    protected static final URI CONNECT_PATH = URI.create("/tunnel/connect");
    protected static final URI CLOSE_PATH = URI.create("/tunnel/close");
    protected static final URI WRITE_DATA_PATH = URI.create("/tunnel/write");
    protected static final URI GET_DATA_PATH = URI.create("/tunnel/read");
    protected static final URI KEEP_ALIVE_PATH = URI.create("/tunnel/ping");

    EvsHTTPNetworkLink()
    {
    }

    /**
     * Makes an HTTP tunnel link.
     * @param mode 1 for a client link to the configured remote address, 0 for a link that
     * listens at the configured local address and accepts tunnels
     */
    public static IEvsNetworkLink create(int mode, SelectableChannel channel, INetworkLinkConfig config)
    throws EEvsIOException
    {
        if (mode == 1)
        {
            return new EvsHTTPClientNetworkLink(mode, channel, config);
        }
        return new EvsHTTPServerNetworkLink(mode, channel, config);
    }

    protected void debug(String s)
    {
        debug(s, null);
    }

    protected void debug(String s, Throwable t)
    {
        System.out.println(this + ": " + s);
        if (t != null)
        {
            t.printStackTrace(System.out);
        }
    }

    protected static String debugHTTPMsg(IHTTPMessage msg)
    {
        return (msg == null) ? "null" : msg.toString();
    }

    /**
     * @return the parameter's int value, or dflt if it is absent
     * @throws EEvsIOException if the value is not a number and malformedIsError is set
     */
    protected static int getIntConnectionHeaderProperty(String name, Properties params, int dflt, boolean malformedIsError)
    throws EEvsIOException
    {
        String value = (params == null) ? null : params.getProperty(name);
        if (value == null)
        {
            return dflt;
        }
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            if (!malformedIsError)
            {
                return dflt;
            }
            throw new EEvsIOException(prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"),
                                                             new Object[] { name, value }), e);
        }
    }

    /**
     * @return the parameter's boolean value, or dflt if it is absent
     * @throws EEvsIOException if the value is neither true nor false and malformedIsError is set
     */
    protected static boolean getBooleanConnectionHeaderProperty(String name, Properties params, boolean dflt, boolean malformedIsError)
    throws EEvsIOException
    {
        String value = (params == null) ? null : params.getProperty(name);
        if (value == null)
        {
            return dflt;
        }
        if (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false"))
        {
            return Boolean.valueOf(value.trim()).booleanValue();
        }
        if (!malformedIsError)
        {
            return dflt;
        }
        throw new EEvsIOException(prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"),
                                                         new Object[] { name, value }));
    }
}
