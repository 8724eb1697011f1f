package com.bradetec.blackbird.http;

import java.nio.ByteBuffer;

/**
 * An HTTP request or response: headers, body and its state on the connection.
 */
public interface IHTTPMessage
{
    IHTTPConnection getHTTPConnection();

    /** sets a header, replacing any value; a null value removes it */
    void setHeader(String name, String value);

    /** adds a header value, combined with any value the header has */
    void addHeader(String name, String value);

    /** @return the header's value (name case ignored), or null */
    String getHeaderValue(String name);

    /** @return the header's value as int, or -1 if absent or not numeric */
    int getHeaderAsInt(String name);

    void setAttachment(Object attachment);

    Object getAttachment();

    void setBody(ByteBuffer body);

    void setBody(ByteBuffer[] body);

    void setHandled();

    boolean isHandled();

    /** @return true once the message has been written or fully read */
    boolean isFinished();

    /** @return the Content-Length, or -1 if unknown */
    int getContentLength();

    long getRemainingBody();

    short getHTTPMinorVersion();
}
