/*
 * Builds trace and state writers for one subsystem, all backed by RolloverLogger. The constructor
 * fixes a combined name once. The getters without a module name turn that name into a file name
 * ending in .trace or .state, while the getters taking a module name hand it to the logger
 * unchanged.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.IOException;

/*
 * Diagnostics Context implementation.
 *
 */
public final class DiagnosticsContext implements IDiagnosticsContext, IDiagnosticsConstants
{
	String m_subsystemName;
	String m_subsystemID;
	String m_name;

	public DiagnosticsContext(String subsystemName, String subsystemID)
	{
		m_subsystemName = subsystemName;
		m_subsystemID = subsystemID;

		// The combined name is the subsystem name, plus '.' and the ID when an ID is given; for
		// example "mq" and "7" give "mq.7", and a null ID leaves just "mq".
		m_name = m_subsystemName;

		if( m_subsystemID != null )
		{
			m_name += "." + m_subsystemID;
	    }

    }

    /*** IDiagnosticsContext  ****************/

    public ITracer getTracer(String moduleName, long maxSize) throws IOException
    {
        return new RolloverLogger(moduleName, maxSize);
    }
    
    public ITracer getTracer(long maxSize) throws IOException
    {
        return new RolloverLogger(createTraceFileName(true), maxSize);
    }

    public ITracer getTracer(String moduleName) throws IOException
    {
        // Without a size argument, -1 is passed as the size limit; both state writer getters do
        // the same.
        return new RolloverLogger(moduleName, -1);
    }

    public ITracer getTracer() throws IOException
    {
        return new RolloverLogger(createTraceFileName(true), -1);
    }
    
    public IDiagnosticsHistoryTracker createHistoryTrackerObject(String label, Object[] providerObjects)
    {
        return new DiagnosticsHistoryTracker( label, providerObjects);
    }

    /*** IDiagnosticsContext  ****************/

    public IStateWriter getStateWriter(String moduleName) throws IOException
    {
        return new RolloverLogger(moduleName, -1);
    }
    
    public IStateWriter getStateWriter() throws IOException
    {
        return new RolloverLogger(createTraceFileName(false), -1);
    }

    private String createTraceFileName(boolean trace)
    {
        StringBuffer buffer = new StringBuffer();
        
        int size = m_name.length();
        
        char ch;
        
        for( int inx = 0; inx < size; inx++ )
        {
            ch = m_name.charAt(inx);
            
            // Every character other than a letter, digit, '-', '.' or '$' becomes one '_', so "jvm
            // heap.7" yields "jvm_heap.7.trace" when trace is true and "jvm_heap.7.state"
            // otherwise.
            if( !Character.isLetterOrDigit(ch) && ch != '-' && ch != '.' && ch != '$')
            {
                buffer.append('_');
            }
            else
            {
                buffer.append(ch);
            }
        }
        
        return buffer.toString() + (trace ? ".trace" : ".state");
    }

}
