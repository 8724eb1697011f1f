package com.bradetec.blackbird.http;

/**
 * An HTTP response.
 */
public interface IHTTPResponse extends IHTTPMessage
{
    short getStatusCode();

    /** @return the first digit of the status code, e.g. 2 for 200 */
    int getStatusCodeClass();

    void setStatusCode(short statusCode);

    String getReasonPhrase();

    void setReasonPhrase(String reasonPhrase);

    /** @return the request this response answers */
    IHTTPRequest getHTTPRequest();
}
