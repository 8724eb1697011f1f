package com.bradetec.sdf;

import java.io.IOException;

/**
 * Provides access to a trace file.
 */
public interface ITracer
{
    /**
     * Returns the name of the trace file.
     * @return name of trace file
     */
    String getFilePath();

    /**
     * Writes a trace line.
     * @param message message to write
     * @param includeTime true to prefix the line with the current time
     */
    void trace(String message, boolean includeTime)
        throws IOException;

    /**
     * Writes a trace line followed by the stack trace of the throwable.
     * @param message message to write
     * @param t throwable whose stack trace is written; may be null
     * @param includeTime true to prefix the line with the current time
     */
    void trace(String message, Throwable t, boolean includeTime)
        throws IOException;

    /**
     * Closes this trace file.
     */
    void close();
}
