/*
 * Publishes a "jvm.threads" diagnostics provider that writes JVM thread dumps to a state file. The
 * static initializer looks up the Java 5 thread and management APIs through reflection, and any
 * failure there marks dumps as unsupported. appendStateDump takes a writer from the context set by
 * setContext and indexes every thread's stack by thread id. It writes any monitor-deadlocked
 * threads first and then all threads, formatting each through printThreadInfo. Each thread's lock
 * owner is resolved through the ThreadMXBean instance the initializer fetched.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IStateWriter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JVMThreadDiagnostics extends AbstractDiagnosticsProvider {
	
	/**
	 * Filled in the static block from the keys of PARAM_DESCRIPTOR, and getOperations hands out
	 * this same array rather than a copy.
	 */
	private static String [] OPERATIONS ; 

	/**
	 * No entries are added to either descriptor here, so both operations are described as taking
	 * no parameters.
	 */
	private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
    private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();

	/**
	 * Maps an operation name to its parameter descriptor map, which describeParameters returns.
	 */
	private static HashMap PARAM_DESCRIPTOR = new HashMap();

    /**
     * Cleared by the static block when any class lookup, method lookup or the MXBean fetch throws,
     * and checked before every dump.
     */
    private static boolean m_threaInfoSupported = true;
    
    // stuff for invoking JVM 1.5 methods via reflections
    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    // 1.5 Thread API
    private static Class Thread_CLASS = null;
    
    // 1.5 ManagementFactory API
    private static Class ManagementFactory_CLASS = null;

    // 1.5 ThreadMXBean API
    private static Class ThreadMXBean_CLASS = null;
    
    // 1.5 ThreadInfo API
    private static Class ThreadInfo_CLASS = null;
    
    // 1.5 Method instances
    private static Method getAllStackTraces_METHOD = null;
    private static Method getThreadMXBean_METHOD = null;
    private static Method getThreadInfo_METHOD = null;
    private static Method findMonitorDeadlockedThreads_METHOD = null;
	private static Method getLockOwnerId_METHOD = null;
	private static Method getLockName_METHOD = null;
	private static Method getId_METHOD = null;
	private static Method getState_METHOD = null;

    // the ThreadMXBean instance
    private static Object threadMXBean = null;
    
	static {
		// put the description required for using the operations
		PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
		
		PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
		
		// Must run after both puts so that both operation names end up in OPERATIONS.
		OPERATIONS = toOpnameArray(PARAM_DESCRIPTOR);
		
		// see if the JVM 1.5 API exists
		try {
			Thread_CLASS = Class.forName("java.lang.Thread");
			ManagementFactory_CLASS = Class.forName("java.lang.management.ManagementFactory");
			ThreadMXBean_CLASS = Class.forName("java.lang.management.ThreadMXBean");
			ThreadInfo_CLASS = Class.forName("java.lang.management.ThreadInfo");
			
			getAllStackTraces_METHOD = Thread_CLASS.getMethod("getAllStackTraces", EMPTY_CLASS_ARRAY);
			getId_METHOD = Thread_CLASS.getMethod("getId", EMPTY_CLASS_ARRAY);
			getState_METHOD = Thread_CLASS.getMethod("getState", EMPTY_CLASS_ARRAY);
			getThreadMXBean_METHOD = ManagementFactory_CLASS.getMethod("getThreadMXBean", EMPTY_CLASS_ARRAY);
			// The single-id overload returns no stack frames, so stacks come from
			// getAllStackTraces and this is used only for lock owner and lock name.
			getThreadInfo_METHOD = ThreadMXBean_CLASS.getMethod("getThreadInfo", new Class[]{long.class });
			findMonitorDeadlockedThreads_METHOD = ThreadMXBean_CLASS.getMethod("findMonitorDeadlockedThreads", EMPTY_CLASS_ARRAY);
			getLockOwnerId_METHOD = ThreadInfo_CLASS.getMethod("getLockOwnerId", EMPTY_CLASS_ARRAY);
			getLockName_METHOD = ThreadInfo_CLASS.getMethod("getLockName", EMPTY_CLASS_ARRAY);
			
			// A static method, so it is invoked with a null target, and the bean is kept for the
			// deadlock and thread-info calls.
			threadMXBean = getThreadMXBean_METHOD.invoke(null, EMPTY_OBJECT_ARRAY);
			
		} catch (Throwable t) {
			// Throwable is caught so that linkage errors also fall back to the unsupported message
			// rather than failing class loading.
			m_threaInfoSupported = false;
		}
	}

	/**
	 * The name passed to super is the provider name that also appears in the failure messages
	 * below.
	 */
	JVMThreadDiagnostics() {
		super("jvm.threads");
	}

	/**
	 * Must be called before appendStateDump, which takes its state writer from this context.
	 */
	void setContext(IDiagnosticsContext context)
	{
		this.m_diagnosticsContext = context;
	}

	public String describe() {
		StringBuffer out = new StringBuffer();
		out.append("Generates JVM thread dumps. ");
        if(!m_threaInfoSupported){
            out.append("This JVM does not support programmatic thread dumps - version 1.5 or higher is required");
        }

		return out.toString();
	}
    
	public void appendStateDump(String operation, HashMap descriptorMap, StringBuffer details) {
        
        // Returns with only a message in details, so nothing is written to any state file.
        if (!m_threaInfoSupported) {
            details.append("Thread dump is only supported by JVM 1.5 or higher");
            return;
        }

        IStateWriter writer = null;
        try {
            // On failure the writer is still null, so the handler only records the error and
            // returns.
            writer = m_diagnosticsContext.getStateWriter();
        } catch (Exception e) {
            details.append("jvm.threads failed to use state file: " + e);
            if (writer != null) {
                writer.close();
            }
            return;
        }
        
        try {
            // Header line with a timestamp in the logger's "yy/MM/dd HH:mm:ss" pattern.
            writer.write(NEWLINE + "\t\t" + RolloverLogger.formatTime(System.currentTimeMillis()) + NEWLINE);
            writer.write("\t\t=================" + NEWLINE);
            
            details.append("The thread dump is written to file " + writer.getFilePath());
            
            // The returned map has Thread keys with their StackTraceElement[] as values.
            Map threads = (Map)getAllStackTraces_METHOD.invoke(null, EMPTY_OBJECT_ARRAY);
            Iterator it = threads.entrySet().iterator();
            // Keyed by thread id and holding the whole entry, so the ids returned by the deadlock
            // check and by getLockOwnerId resolve to both the thread and its stack.
            HashMap threadMap = new HashMap();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                Thread thread = (Thread)entry.getKey();
                threadMap.put((Long)getId_METHOD.invoke(thread, EMPTY_OBJECT_ARRAY), entry);
            }
            
            // The result is null when no thread is deadlocked on monitors.
            long [] monitorDeadlockedIds = (long[])findMonitorDeadlockedThreads_METHOD.invoke(threadMXBean, EMPTY_OBJECT_ARRAY);

            // The deadlock section is written only when more than one id is reported.
            if (monitorDeadlockedIds != null && monitorDeadlockedIds.length > 1) {
                details.append(NEWLINE + " ** Thread deadlock over java monitors was detected - see details in the state file.");
                
                writer.write("** Thread deadlock over java monitors was detected; The following threads are in the deadlock cycle(s):"  + NEWLINE);
                
                for (int i = 0; i < monitorDeadlockedIds.length; i++) {
                    Map.Entry entry = (Map.Entry)threadMap.get(new Long(monitorDeadlockedIds[i]));
                    // An id with no entry is skipped, for example a thread that started after the
                    // stack snapshot was taken.
                    if (entry == null) {
                        continue;
                    }
                    Thread thread = (Thread)entry.getKey();
                    
                    StackTraceElement [] stackTrace = (StackTraceElement [])threads.get(thread);
                    
                    this.printThreadInfo(writer, thread, stackTrace, threadMap);
                }
            }
            
            // print the normal entries - all the threads
            
            it = threadMap.entrySet().iterator();
            writer.write(NEWLINE + "** Full thread dump:" + NEWLINE);
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                Map.Entry threadEntry = (Map.Entry)entry.getValue();
                Thread thread = (Thread)threadEntry.getKey();
                StackTraceElement [] stackTrace = (StackTraceElement [])threadEntry.getValue();

                this.printThreadInfo(writer, thread, stackTrace, threadMap);
            }
        } catch (Throwable t) {
            // Reflection failures arrive here wrapped in InvocationTargetException; the finally
            // block still closes the writer after this return.
            details.append("jvm.threads failed to generate a thread dump: " + t.toString());
            return;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
	}
    
    /**
     * Writes a header such as "\"main\" prio=5 tid=<0x1> state=RUNNABLE", then the stack frames,
     * with a blocked-on line placed after the first frame when the thread waits for a lock owner.
     */
    private void printThreadInfo(IStateWriter writer, Thread thread, StackTraceElement [] stackTrace, HashMap threadMap) throws Exception {

        writer.write(NEWLINE);
        StringBuffer sb = new StringBuffer();
        sb.append('"').append(thread.getName()).append('"');
        if (thread.isDaemon()) {
            sb.append(", daemon");
        }
        sb.append(" prio=").append(thread.getPriority());
        sb.append(" tid=<0x")
          .append(Long.toHexString(((Long)getId_METHOD.invoke(thread, EMPTY_OBJECT_ARRAY)).longValue()))
          .append('>');

        sb.append(" state=").append(getState_METHOD.invoke(thread, EMPTY_OBJECT_ARRAY));
        sb.append(NEWLINE);
        
        writer.write(sb.toString());
        
        // getId is invoked again, and its boxed Long is passed as the long argument.
        Object threadInfo = getThreadInfo_METHOD.invoke(threadMXBean, getId_METHOD.invoke(thread, EMPTY_OBJECT_ARRAY));
        // A null ThreadInfo, for example for a thread that has ended, is treated like a thread
        // with no lock owner (-1).
        long lockOwnerId = threadInfo == null ? -1 : ((Long)getLockOwnerId_METHOD.invoke(threadInfo, EMPTY_OBJECT_ARRAY)).longValue();
        
        StringBuffer blockedOnSB = null;
        if (lockOwnerId > -1) {
            blockedOnSB = new StringBuffer();
            // The hex value is the owner thread's id, not the lock, so owner id 12 prints "<0xc>".
            blockedOnSB.append("\t- waiting on <0x").append(Long.toHexString(lockOwnerId)).append("> (a ");
            Map.Entry entry = (Map.Entry)threadMap.get(new Long(lockOwnerId));
            Thread ownerThread = entry != null ? (Thread)entry.getKey() : null;
            // Falls back to java.lang.Thread when the owner id is not in threadMap.
            blockedOnSB.append(ownerThread != null ? ownerThread.getClass().getName() : Thread.class.getName()).append(')');
            String lockName = (String)getLockName_METHOD.invoke(threadInfo, EMPTY_OBJECT_ARRAY);
            blockedOnSB.append(" to release ").append(lockName);
        }
        
        // An empty stack writes no frames, so the blocked-on line is dropped too.
        for (int i = 0; i < stackTrace.length; i++) {
            writer.write("\t" + stackTrace[i] + NEWLINE);
            if (i == 0 && blockedOnSB != null) {
                writer.write(blockedOnSB.toString() + NEWLINE);
            }
        }
    }

	public HashMap describeParameters(String operation) {
		// Returns null for an operation name that is not registered.
		return (HashMap) PARAM_DESCRIPTOR.get(operation);
	}

	public void updateTraceLevel(String operation, HashMap descriptorMap, StringBuffer result) {
		// nothing to do
	}

	public String[] getOperations() {
		return OPERATIONS;
	}
}
