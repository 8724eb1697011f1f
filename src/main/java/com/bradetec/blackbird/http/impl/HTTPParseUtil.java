package com.bradetec.blackbird.http.impl;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Byte constants of the HTTP wire format and header parsing helpers.
 */
public final class HTTPParseUtil
{
    /** room for a chunk size of any int in hex plus its CRLF */
    public static final int MAX_HTTP_CHUNK_HEADER_SIZE = 10;

    public static final byte[] CRLF_BYTES = getAsciiBytes("\r\n");

    /** the last (empty) chunk and the end of an empty trailer */
    public static final byte[] LAST_CHUNK_HEADER_BYTES = getAsciiBytes("0\r\n\r\n");

    /** the digit a chunk size is padded with */
    public static final byte[] HEX_0 = getAsciiBytes("0");

    private HTTPParseUtil()
    {
    }

    public static byte[] getAsciiBytes(String s)
    {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Splits a header value of the form "k=v, k2=v2" into its parameters. Keys and values are
     * trimmed; an item without '=' gets the empty value.
     * @param headerValue the header value, or null (no parameters)
     */
    public static Properties parseHeaderParams(String headerValue)
    {
        Properties params = new Properties();
        if (headerValue == null)
        {
            return params;
        }
        StringTokenizer st = new StringTokenizer(headerValue, ",");
        while (st.hasMoreTokens())
        {
            String item = st.nextToken();
            int eq = item.indexOf('=');
            if (eq < 0)
            {
                if (item.trim().length() > 0)
                {
                    params.setProperty(item.trim(), "");
                }
            }
            else
            {
                params.setProperty(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
            }
        }
        return params;
    }
}
