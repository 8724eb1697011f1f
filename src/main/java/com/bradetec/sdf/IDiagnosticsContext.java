package com.bradetec.sdf;

import java.io.IOException;

/**
 * Used by IDiagnosticsProvider's to obtain Tracer and Dump file objects.
 */
public interface IDiagnosticsContext 
{
    /**
     * Returns the Tracer for this IDiagnosticsContext.
     * @return a Tracer object
     */
    ITracer getTracer() 
        throws IOException;
    
    /**
     * Returns the Tracer for this IDiagnosticsContext for the given subsystem name.
     * @param subsystemName name that can be used to identify the subsystem that this Tracer is used for
     * @return a Tracer object
     */
    ITracer getTracer(String subsystemName)
        throws IOException;

    /**
     * Returns the Tracer for this IDiagnosticsContext with the given maximum file size.
     * @param maxFileSize maximum file size
     * @return a Tracer object
     */
    ITracer getTracer(long maxFileSize)
        throws IOException;

    /**
     * Returns the Tracer for this IDiagnosticsContext for the given subsystem name and maximum file size.
     * @param subsystemName name that can be used to identify the subsystem that this Tracer is used for
     * @param maxFileSize maximum file size
     * @return a Tracer object
     */
    ITracer getTracer(String subsystemName, long maxFileSize)
        throws IOException;

    /**
     * Returns a IStateWriter which provides access to a dump file for this IDiagnosticsContext.
     * @return an IStateWriter object
     */
    IStateWriter getStateWriter() 
        throws IOException;
    
    /**
     * Returns a IStateWriter which provides access to the named dump file for this IDiagnosticsContext.
     * @param fileName name of the dump file
     * @return an IStateWriter object
     */
    IStateWriter getStateWriter(String fileName) 
        throws IOException;
    
    /**
     * Creates an IDiagnosticsHistoryTracker for constraining an association of
     * elements in the state.
     * @param constraintName name of this set of arguments
     * @param initialInstance names for values in each position of this instance of history
     * @return the history tracker
     */
    IDiagnosticsHistoryTracker createHistoryTrackerObject(java.lang.String constraintName,
        java.lang.Object[] initialInstance);

}
