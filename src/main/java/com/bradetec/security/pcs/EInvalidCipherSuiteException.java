package com.bradetec.security.pcs;

/**
 * Thrown when no usable cipher suite is known for message protection.
 */
public class EInvalidCipherSuiteException extends Exception
{
    public EInvalidCipherSuiteException(String msg)
    {
        super(msg);
    }
}
