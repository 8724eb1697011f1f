package com.bradetec.sdf;

/**
 * Exception thrown for unexpected diagnostics problems.
 */
public class DiagnosticsException extends RuntimeException
{
    /**
     * Constructs a new exception with the specified detail message. 
     * The cause is not initialized, and may subsequently be initialized by a call to Throwable.initCause(java.lang.Throwable).
     * @param msg The detail message. The detail message is saved for later retrieval by the getMessage() method.
     */
    public DiagnosticsException(String msg)
    {
        // This exception is unchecked, so callers need not declare or catch it.
        super(msg);        
    }
}
