package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

/**
 * A user name and password; without a user name there are no credentials to give.
 */
public final class HTTPCredentialsProvider implements IHTTPCredentialsProvider
{
    private final String m_userName;
    private final String m_password;

    public HTTPCredentialsProvider(String userName, String password)
    {
        m_userName = userName;
        m_password = password;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public String getPassword()
    {
        return m_password;
    }
}
