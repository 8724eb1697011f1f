package com.bradetec.blackbird.http.impl;

import java.util.StringTokenizer;

/**
 * One HTTP header: its name as given and its value.
 */
final class HTTPHeader
{
    private final String m_name;
    private String m_value;

    HTTPHeader(String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    String getHeaderName()
    {
        return m_name;
    }

    String getHeaderValue()
    {
        return m_value;
    }

    /** a continuation line of the value */
    void appendToHeaderValue(String s)
    {
        m_value = m_value + " " + s;
    }

    /** @return true if one of the comma separated tokens of the value is the token (case ignored) */
    boolean containsToken(String token)
    {
        StringTokenizer st = new StringTokenizer(m_value, ",");
        while (st.hasMoreTokens())
        {
            if (st.nextToken().trim().equalsIgnoreCase(token))
            {
                return true;
            }
        }
        return false;
    }

    /** @return a new header with this value and the other's value, comma separated */
    HTTPHeader addHeaderValue(HTTPHeader other)
    {
        return new HTTPHeader(m_name, m_value + ", " + other.getHeaderValue());
    }

    public String toString()
    {
        return m_name + ": " + m_value;
    }
}
