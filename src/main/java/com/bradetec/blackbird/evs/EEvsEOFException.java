package com.bradetec.blackbird.evs;

/**
 * The peer ended the stream while more data was expected.
 */
public class EEvsEOFException extends EEvsIOException
{
    public EEvsEOFException()
    {
        super();
    }

    public EEvsEOFException(String message)
    {
        super(message);
    }
}
