package com.bradetec.blackbird.http.client;

/**
 * Supplies the credentials an HTTP client presents to a server or proxy.
 */
public interface IHTTPCredentialsProvider
{
}
