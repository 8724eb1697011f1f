package com.bradetec.sdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Helper methods for implementing IDiagnosticsProvider.
 */
public abstract class AbstractDiagnosticsProvider implements IDiagnosticsProvider, IDiagnosticsConstants
{

    /** trace level to indicate no trace */
    public static final String NON_TRACE_LEVEL     = "no_trace";       
    /** trace level to indicate basic trace level */
    public static final String BASIC_TRACE_LEVEL   = "basic_trace";   
    /** trace level to indicate verbose trace level */
    public static final String VERBOSE_TRACE_LEVEL = "verbose_trace";  

    /**
     * Constructor
     * 
     * @param subsystemName name of the subsystem this provider
     */
    public AbstractDiagnosticsProvider(String subsystemName)
    {
        m_subsystemName = subsystemName;
        // Tracing starts off, and there is no context or tracer until register() and a trace-level
        // update supply them. The subsystem ID stays null unless a subclass assigns it.
        m_traceLevel = NON_TRACE_LEVEL;
        m_diagnosticsContext = null;
        m_tracer = null;
        m_stateDescription = "initialState";
        m_subsystemID = null;
    }

    /**
     * Get the diagnostic manager and register this IDiagnosticProvider
     * 
     * @return the diagnostic context that this provider can use to get tracer, state file, etc
     */
    public IDiagnosticsContext register()
    {
        // get the diagnostic manager and register this IDiagnosticProvider
        IDiagnosticsManager diagnosticsManager = DiagnosticsManagerAccess.getManager();
        // Without a manager, the unregistered context is only returned to the caller, and
        // m_diagnosticsContext keeps its earlier value.
        if (diagnosticsManager == null)
        {
            // If no manager exists, create an unregistered context.
            return DiagnosticsManagerAccess.createContext(this);
        }
        
        // The registered context is kept so later trace and state operations can get a tracer or
        // state writer from it.
        m_diagnosticsContext = diagnosticsManager.register(this);
        return m_diagnosticsContext;
    }

    /**
     * Update the trace level
     * 
     * @param containerName container information
     * @param parameterAndValues parameter and value 
     * @param returnValues the return parameter
     */
    public void updateTraceLevel(String containerName, HashMap parameterAndValues, StringBuffer returnValues)
    {
        // get the level from the parameter
        if ( parameterAndValues.get("stringTraceLevel") == null )
        {
            // if no info was passed in, then do nothing.
            return;
        }
        m_traceLevel = (String) parameterAndValues.get("stringTraceLevel"); 

        // turning tracing off closes the tracer
        if ( m_traceLevel.equalsIgnoreCase(NON_TRACE_LEVEL) )
        {
            if ( m_tracer != null )
            {
                // close file; the next trace level other than no_trace opens a new tracer
                m_tracer.close();
                m_tracer = null;
            }
            
            return;
        }
        
        // the tracer is created on first use
        try
        {
            // Any level other than no_trace reaches this point, including unrecognised text,
            // because the check above ignores case. A request queued for this name is replayed
            // inside register(), before it stores the context: the context (name and ID) is made
            // here then.
            if ( m_tracer == null )
            {
                if ( m_diagnosticsContext == null )
                    m_diagnosticsContext = DiagnosticsManagerAccess.createContext(this);
                m_tracer = m_diagnosticsContext.getTracer();            
            }
            
            returnValues.append("Tracer file for '").append(m_subsystemName).append("' is '").append(
                m_tracer.getFilePath()).append("'");
            m_tracer.trace("Start tracing with tracing level '" + m_traceLevel + "'", true);
        }
        catch (Exception e)
        {
            // The failure is printed and also appended, so the caller sees the cause in the
            // operation result.
            e.printStackTrace();
            returnValues.append(e.toString());
        }
    }

    /**
     * Appends the current trace level to the return values.
     */
    public void showTraceLevel(String containerName, HashMap parameterAndValues, StringBuffer returnValues)
    {
    	returnValues.append("Trace level is: " + m_traceLevel); 
    }

    /**
     * Writes the state description of this provider to the state file.
     * 
     * @param containerName container information
     * @param parameterAndValues parameter and value 
     * @param returnValues the return parameter
     */
    public void appendStateDump(String containerName, HashMap parameterAndValues, StringBuffer returnValues)
    {
        // Starts as null so the finally block closes only a writer that was actually obtained.
        IStateWriter dumpFile = null;
        try
        {
            dumpFile = m_diagnosticsContext.getStateWriter();

            // write state message
            dumpFile.write(m_stateDescription);
            dumpFile.write(NEWLINE);
            returnValues.append("State written to file ").append(dumpFile.getFilePath());
        }
        catch ( Exception e )
        {
            // A missing context or a failed write ends the operation here, and the finally block
            // still runs before the return.
            returnValues.append("Failed to use state file: ").append(e);
            return;
        }
        // finally close the state file
        finally
        {
            if ( dumpFile != null )
            {
                dumpFile.close();
            }
        }
        
    }

    /**
     * Default test operation; subclasses may override it.
     * @param parameterToValues the parameter and its valule as a HashMap
     * @param returnValues A diagnostic disclosure point at which the result value of the operation may be appended. The
     *            result SHOULD be a human-readable String. The argument is StringBuffer doubly to pass objects by
     *            reference.
     */
    public void test(HashMap parameterToValues, StringBuffer returnValues)
    {
        returnValues.append(getClass().getName()).append(" does not implement test()");
    }

    /**
     * Return the name of the subsystem this provide diagnose tracing
     * @return subsystem name
     */
    public String getSubsystemName()
    {
        return m_subsystemName;
    }

    /**
     * Returns the internally assigned unique name of the diagnosable object.
     * 
     * @returns unique name of the diagnosable object.
     */
    public String getSubsystemID()
    {
        return m_subsystemID;
    }

    /**
     * Returns description of the diagnosable object.
     * 
     * @returns a concise description of the diagnosable object, or null if no description can be given.
     */
    public String describe()
    {
        return "Replace this with a text decription of the subsystem";
    }

    /**
     * Returns one or more tags with which the diagnosable object may be categorized.
     * 
     * @return one or more tags with which the diagnosable object may be categorized, or null.
     */
    public String[] getTags()
    {
        return null;
    }

    /**
     * Returns the operations provided.
     * 
     * @return the operations provided by this Diagnosable object, or null if nothing is provided.
     */
    public String[] getOperations()
    {
        // Every caller gets the same static array built from PARAM_DESCRIPTOR.
        return OPERATIONS;
    }

    /**
     * Returns the IDs of diagnosable instances that this instance depends on.
     * 
     * @return the IDs of diagnosable instances that this instance depends on, if known; null if no dependants are
     *         known.
     */
    public String[] getDOInstances()
    {
        return null;
    }

    /**
     * Returns the HashMap of parameters needed of the operation. If for example the operation is named "updateTraceLevel()", 
     * then for example the return value may be
     * 		(parameterName, paramterDescription)
     * 		("traceLevel", "level from 1 to 3"), 
     * 		("fileName", "name of the log file")
     * 
     * If a subclass needs extra param. for this method, it has to override this method.
     *  
     * @param operation name of the operation
     */
    public HashMap describeParameters(String operation)
    {
    	// Returns null for an operation that is not in PARAM_DESCRIPTOR, such as showTraceLevel.
    	// Otherwise it returns the shared map itself.
    	HashMap info = (HashMap) PARAM_DESCRIPTOR.get(operation);
		return info;
    }

    /**
     * Execute an operation on an instance of the subsystem. This method should be overwritten by the sub-System
     * @param containerName container information
     * @param opname name of the operation.
     * @param parameterList an HashMap containing the parameter name and value.
     * @param returnValues the return parameter
     */
    public void executeOperation(String containerName, String opname, HashMap parameterList, StringBuffer returnValues)
    {
        // by default, do nothing but print a no-implementation error message
        returnValues.append(getClass().getName()).append(" does not implement '").append(opname).append("'");
    }
    
    /**
     * Converts the keys in an Map into a an array of operation names
     * 
     * @param map containing operation names as keys
     * @return the String array of operation names
     */
	public static String[] toOpnameArray(HashMap map)
	{
		// The order follows HashMap key iteration, not insertion order. An empty map gives an
		// empty array.
		ArrayList list = new ArrayList();
		for ( Iterator i = map.keySet().iterator(); i.hasNext(); )
		{
			list.add(i.next());
		}

		String[] result = new String[list.size()];
		list.toArray(result);
		
		return result;
	}    
    
    /**
     * Trace level description
     */
    private static String TRACE_LEVEL_PARAM_DESCRIPTION;

    /**
     * Static initializers run in textual order, so this block must come before the one that stores
     * this description. It yields "Values: no_trace | basic_trace | verbose_trace".
     */
    static
    {
        StringBuffer buf = new StringBuffer();
        // build string
        buf.append("Values: ").append(NON_TRACE_LEVEL).append(" | ").append(BASIC_TRACE_LEVEL).append(" | ").append(
            VERBOSE_TRACE_LEVEL);
        
        TRACE_LEVEL_PARAM_DESCRIPTION = buf.toString();
    }

    /**
     * Data structure contain the parameter descriptions for updateTraceLevel()
     */
    private static HashMap UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
    static
    {
        UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("stringTraceLevel", TRACE_LEVEL_PARAM_DESCRIPTION);
    }

    /**
     * Data structure contain the parameter descriptions for dumpState() operation.
     */
    private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();

    /**
     * Data structure contain the parameter descriptions for describe() operation
     */
    private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();

    /**
     * Datastructure contain the parameter descriptions for listDiagnosticsInstances()
     */
    private static HashMap LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR = new HashMap();
    
	/**
	 * Map for the parameter descriptor
	 */
	private static HashMap PARAM_DESCRIPTOR = new HashMap();
	/**
	 * This block must stay above the OPERATIONS declaration, because OPERATIONS is computed from
	 * these keys when it is initialized. Placed after it, the operation list would be empty.
	 */
	static
	{
		// filling the param descriptor
		PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
		PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
		PARAM_DESCRIPTOR.put("updateTraceLevel", UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("listDiagnosticsInstances", LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR);
	}
	
    /**
     * All the operations provided by this subsystem operation provider
     */
    private static String[] OPERATIONS = toOpnameArray(PARAM_DESCRIPTOR);

    protected String m_subsystemName;
    protected String m_subsystemID;
    protected IDiagnosticsContext m_diagnosticsContext;
    protected ITracer m_tracer;

    protected String m_traceLevel;
    
    /**
     * State description for the subsystem of this provider
     */
    protected String m_stateDescription;

}
