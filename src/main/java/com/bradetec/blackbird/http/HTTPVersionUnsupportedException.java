package com.bradetec.blackbird.http;

/**
 * An HTTP message carries a protocol version other than 1.x.
 */
public class HTTPVersionUnsupportedException extends Exception
{
    public HTTPVersionUnsupportedException(String message)
    {
        super(message);
    }
}
