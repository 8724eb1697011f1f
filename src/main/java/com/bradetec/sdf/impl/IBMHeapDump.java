package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * This class encapsulates using com.ibm.jvm.Dump of the IBM JVM
 * discover if dump is supported
 *    if true then call HeapDump
 * 
 */

public class IBMHeapDump implements IDiagnosticsConstants
{
    private static final String DUMP_CLASS_NAME = "com.ibm.jvm.Dump";

    private static boolean m_heapDumpSupported = true;

    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    private static Method HeapDump_METHOD;

    /**
     * The class is looked up by name, so this class loads on every JVM; where the IBM dump
     * facility is absent (as on HotSpot JVMs) m_heapDumpSupported is cleared.
     */
    static
    {
        try
        {
            Class dumpClass = Class.forName(DUMP_CLASS_NAME);
            HeapDump_METHOD = dumpClass.getMethod("HeapDump", EMPTY_CLASS_ARRAY);
        }
        catch( Throwable t )
        {
            m_heapDumpSupported = false;
        }
    }

    static String describe()
    {
        if( !m_heapDumpSupported )
        {
            return "Heap dump generation through " + DUMP_CLASS_NAME + " is not supported by this JVM";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("This IBM JVM Generates JVM heap dumps through ").append(DUMP_CLASS_NAME).append(NEWLINE);
        buffer.append("the dump file is written where the JVM's dump settings say (by default the working directory)");
        return buffer.toString();
    }

    /**
     * Only reports that the dump facility was found, not that a dump will succeed.
     */
    static boolean heapDumpSupported()
    {
        return m_heapDumpSupported;
    }

    static void dumpHeap(StringBuffer buffer)
    {
        if( !m_heapDumpSupported )
        {
            buffer.append(describe());
            return;
        }
        try
        {
            HeapDump_METHOD.invoke(null, EMPTY_OBJECT_ARRAY);
            buffer.append("Heap dump was requested from ").append(DUMP_CLASS_NAME).append(";");
            buffer.append(" the JVM reports the dump file name on its standard error");
        }
        catch( Throwable t )
        {
            if( t instanceof InvocationTargetException && t.getCause() != null )
            {
                t = t.getCause();
            }
            t.printStackTrace();
            buffer.append("jvm.heap failed to generate a heap dump for an IBM JVM: " + t.toString());
        }
    }
}
