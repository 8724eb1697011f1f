package com.bradetec.blackbird.http.client;

/**
 * Supplies the credentials an HTTP client presents to a server or proxy that asks for them.
 */
public interface IHTTPCredentialsProvider
{
    /** @return the user name, or null: no credentials */
    String getUserName();

    String getPassword();
}
