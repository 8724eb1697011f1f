package com.bradetec.blackbird.evs;

/**
 * Failure of an EVS network link. The exception it wraps (often an IOException) is handed back
 * unchanged by getExtendedException, so callers can rethrow it as is.
 */
public class EEvsIOException extends Exception
{
    private final Exception m_extendedException;

    public EEvsIOException()
    {
        this(null, null);
    }

    public EEvsIOException(String message)
    {
        this(message, null);
    }

    public EEvsIOException(String message, Exception extendedException)
    {
        super(message, extendedException);
        m_extendedException = extendedException;
    }

    /**
     * @return the wrapped exception, or null
     */
    public Exception getExtendedException()
    {
        return m_extendedException;
    }
}
