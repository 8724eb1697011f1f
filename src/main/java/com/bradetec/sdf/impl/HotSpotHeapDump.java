/*
 * Produces a binary heap dump through the HotSpot diagnostic MXBean, reaching each management
 * class and method by reflection so this class still loads where they are absent. The static
 * initializer resolves the classes and methods once and clears the supported flag if either step
 * fails. Callers check heapDumpSupported before dumpHeap, which builds a file name, dumps through
 * doDumpHeap and reports success or failure as text in the caller's buffer.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;

import java.lang.reflect.Method;

/*
 * This class encapsulates using com.sun.management.HotSpotDiagnosticMXBean
 * discover if dump is supported
 *    if true then call dumpHeap
 * 
 */

public class HotSpotHeapDump implements IDiagnosticsConstants
{
    
    private static final String HOTSPOT_BEAN_NAME =
           "com.sun.management:type=HotSpotDiagnostic";
    
    /**
     * Starts true and is cleared only by a failing step of the static initializer.
     */
    private static boolean m_heapDumpSupported = true;

    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    
    private static Class HotSpotDiagnosticMXBean_CLASS;
    private static Class ManagementFactory_CLASS;
    

    private static Class MBeanServer_CLASS;
    private static Class MBeanServerConnection_CLASS;
    
    static Class[] NEW_PLATFORM_PROXY_SIGNATURE;
    private static Method newPlatformMXBeanProxy_METHOD;
    private static Method getPlatformMBeanServer_METHOD;
    
    static Class[] DUMP_HEAP_SIGNATURE;
    private static Method dumpHeap_METHOD;
    
    static Class stringClass;
    static Class classClass;
    
    static
    {
        try
        {
            HotSpotDiagnosticMXBean_CLASS = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            ManagementFactory_CLASS = Class.forName("java.lang.management.ManagementFactory");
            MBeanServer_CLASS = Class.forName("javax.management.MBeanServer");
            MBeanServerConnection_CLASS = Class.forName("javax.management.MBeanServerConnection");
        }
        catch( Throwable t)
        {
            m_heapDumpSupported = false;
        }
        
        // getMethod needs the exact parameter types: newPlatformMXBeanProxy takes a connection, an
        // object name string and the interface class, while dumpHeap takes a file name and a
        // boolean. The String and Class lookups are cached in static fields so later references
        // reuse them.
        NEW_PLATFORM_PROXY_SIGNATURE = new Class[]{
            MBeanServerConnection_CLASS,
            (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
            (classClass == null) ? (classClass = classForName("java.lang.Class")) : classClass
        };
        
        DUMP_HEAP_SIGNATURE = new Class[]{
            (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
            Boolean.TYPE
        };
        
        // If the class lookups failed, the class fields are null and getMethod throws here, which
        // this catch also turns into an unsupported flag.
        try
        {
            newPlatformMXBeanProxy_METHOD = ManagementFactory_CLASS.getMethod("newPlatformMXBeanProxy",
                    NEW_PLATFORM_PROXY_SIGNATURE);
            
            getPlatformMBeanServer_METHOD = ManagementFactory_CLASS.getMethod("getPlatformMBeanServer",
                    EMPTY_CLASS_ARRAY);
            
            dumpHeap_METHOD = HotSpotDiagnosticMXBean_CLASS.getMethod("dumpHeap",
                        DUMP_HEAP_SIGNATURE);
        }
        catch(Throwable t) 
        {
            m_heapDumpSupported = false;
        }


    }
    
    /**
     * Fetches the platform MBean server, wraps it in a typed proxy for the HotSpot diagnostic bean
     * by its object name, and invokes dumpHeap with live set to true, so only reachable objects
     * are written.
     */
    private static void doDumpHeap(String path)throws Exception
    {
        Object mxbeanServerConnection = getPlatformMBeanServer_METHOD.invoke(null, 
                EMPTY_OBJECT_ARRAY);

        Object genMxBean = newPlatformMXBeanProxy_METHOD.invoke(null,  
           mxbeanServerConnection, 
           HOTSPOT_BEAN_NAME, 
           HotSpotDiagnosticMXBean_CLASS);

        dumpHeap_METHOD.invoke(genMxBean, path, Boolean.TRUE);
    }
    
    static String describe()
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("This HotSpot JVM Generates binary JVM heap dumps (requires the removal of the obsolete").append(NEWLINE);
        buffer.append("javax.management classes we distribute); the jhat utility can be used to browse the dump file");
        return buffer.toString();
    }


    static boolean heapDumpSupported()
    {
        return m_heapDumpSupported;
    }
    
    static void dumpHeap(StringBuffer buffer)
    {
        try
        {
            // A relative name, resolved against the working directory; for example 1000 ms gives
            // "jvm.heap_1000.hprof" (the dump bean takes no other extension).
            String path = "jvm.heap_" + (new String( new Long(System.currentTimeMillis()).toString() ) + ".hprof");
            
            doDumpHeap( path );
            
            buffer.append("Binary heap dump was written to file '").append(path).append("';");
            buffer.append(" Use: 'jhat ").append(path).append("' to browse the heap dump");
        }
        catch(Throwable t )
        {
            // Each failure is printed to standard error and appended to the buffer, so dumpHeap
            // never throws to its caller.
            t.printStackTrace();
            buffer.append("jvm.heap failed to generate a heap dump for a HostSpot JVM: " + t.toString());
        }
        
    }

    
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
     * original cause, so the lookup can be used inside static initializer expressions without a
     * try block.
     */
    static Class classForName(String name)
    {
        Class ret;
        
        try
        {
            ret = Class.forName(name);
        }
        catch(ClassNotFoundException x)
        {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(x);
            throw error;
        }
        
        return ret;
    }

}
