package com.bradetec.blackbird.http.client;

import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.impl.HTTPClient;
import com.bradetec.blackbird.http.impl.HTTPCredentialsProvider;

import java.io.IOException;

/**
 * Makes HTTP clients and the credentials they present.
 */
public final class HTTPClientFactory
{
    private HTTPClientFactory()
    {
    }

    /**
     * @param config remote host and port, blocking mode, proxy, credentials and retries
     */
    public static IHTTPClient createHTTPClient(INetworkLinkConfig config) throws IOException
    {
        return new HTTPClient(config);
    }

    /**
     * @return credentials of no user: a server or proxy that asks for some gets none
     */
    public static IHTTPCredentialsProvider getDefaultCredentialsProvider()
    {
        return new HTTPCredentialsProvider(null, null);
    }

    public static IHTTPCredentialsProvider createCredentialsProvider(String user, String password)
    {
        return new HTTPCredentialsProvider(user, password);
    }
}
