package com.bradetec.blackbird.http;

import java.net.URI;

/**
 * An HTTP request; its method is POST unless set otherwise.
 */
public interface IHTTPRequest extends IHTTPMessage
{
    void setMethod(String method);

    String getMethod();

    void setRequestURI(URI uri);

    URI getRequestURI();

    /** @return the response to this request */
    IHTTPResponse getResponse();
}
