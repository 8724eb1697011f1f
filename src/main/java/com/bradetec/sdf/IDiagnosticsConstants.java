package com.bradetec.sdf;

/**
 * Constants shared by the diagnostics framework.
 */
public interface IDiagnosticsConstants
{
    /**
     * Line end used in status text, trace and state files. It ends with '\n', which the manager
     * checks before it terminates a provider's output.
     */
    String NEWLINE = System.getProperty("line.separator");
}
