package com.bradetec.sdf.impl;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.IDiagnosticsContext;

import java.util.HashMap;

/**
 * <P>This class is the Diagnostics Provider for JVM heap dumps.
 * It generates a heap dump through the HotSpot or IBM heap dump support,
 * whichever this JVM provides. The <code>describe</code> method explains
 * the supported heap dump mechanism, the <code>appendStateDump</code> method
 * generates the dump and reports the result in the given buffer, and the
 * <code>describeParameters</code> method provides the parameter descriptors
 * of the supported operations.</p>
 *
 */
public class JVMHeapDiagnostics extends AbstractDiagnosticsProvider
{
    private static final String SUPPORTED_LIST = "Heap dump generation requires: IBM JVM 1.4.2 (or higher) or HotSpot JVM 1.6 (or higher)";
    private static final String NOT_SUPPORTED_MESSAGE = "Heap dump generation is not supported by this JVM. ";
    
    private static String [] OPERATIONS;

    private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
    private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();

    private static HashMap PARAM_DESCRIPTOR = new HashMap();
    
    /**
     * OPERATIONS is built from PARAM_DESCRIPTOR, so both puts must run first. A new operation
     * needs an entry here. Both operations take no parameters.
     */
    static
    {
        PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
        
        OPERATIONS = AbstractDiagnosticsProvider.toOpnameArray(PARAM_DESCRIPTOR);
    }
    
    JVMHeapDiagnostics()
    {
        super("jvm.heap");
    }
    
    void setContext(IDiagnosticsContext ctx)
    {
        m_diagnosticsContext = ctx;
    }
    
    public String describe()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Generates diagnostics JVM heap dumps. ").append(SUPPORTED_LIST).append(NEWLINE);
        
        // HotSpot is checked first; IBM is used only when HotSpot support is absent.
        if( HotSpotHeapDump.heapDumpSupported() )
        {
            buffer.append(HotSpotHeapDump.describe());
        }
        else if( IBMHeapDump.heapDumpSupported() )
        {
            buffer.append(IBMHeapDump.describe());
        }
        else
        {
            buffer.append(NOT_SUPPORTED_MESSAGE);
        }
        
        return buffer.toString();
    }

    /**
     * operation and params are ignored, so every operation attempts a dump. The outcome is written
     * to buffer, not thrown.
     */
    public void appendStateDump( String operation, HashMap params, StringBuffer buffer )
    {
        if( HotSpotHeapDump.heapDumpSupported() )
        {
            HotSpotHeapDump.dumpHeap(buffer);
        }
        else if( IBMHeapDump.heapDumpSupported() )
        {
            IBMHeapDump.dumpHeap(buffer);
        }
        else
        {
                buffer.append(NOT_SUPPORTED_MESSAGE).append(SUPPORTED_LIST);
        }
    }
    
    /**
     * Returns null for an unknown opname.
     */
    public HashMap describeParameters(String opname)
    {
        return (HashMap)PARAM_DESCRIPTOR.get(opname);
    }


    /**
     * There are no trace levels to update.
     */
    public void updateTraceLevel( String operation, HashMap params, StringBuffer buffer )
    {
    }
    
    public String [] getOperations()
    {
        return OPERATIONS;
    }

}
