package com.bradetec.sdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Abstract Class for a very specific use case in Diagnostics. Typically
 * a DiagnosticsProvider implementation that can set a tracing level
 * as a list of names. Such a tracer level
 * is simply a list of stings, which are independently identified 
 * by bit in an integer.
 <P>
 Example: the levels of a particular subsystem.
 <P>
  <PRE>
   StringTraceLevel:    updateTraceLevel stringTraceLevel=VERBOSE,ERROR,INFO,REFRESH,ATTACH,DETACH,DETAILED_TRACING
   
   equivalent integer traceLevel: 
    0x00000 | 0x00001(VERBOSE) | 0x00002(ERROR) | 0x00004(INFO)
   |0x00008(REFRESH) | 0x00010(ATTACH) | 0x00020(DETACH) | 0x00040(DETAILED_TRACING)
   
   or
   
   IntegerTraceLevel:   updateTraceLevel integerTraceLevel=0x00001
   
   equivalent string traceLevel: VERBOSE
  </PRE>
 */
public abstract class AbstractMFComponentTracing extends AbstractDiagnosticsProvider
{
    /**
     * Text describing that there is no tracing configured.
     */
    private static final String NO_TRACING_TEXT = "no tracing";

    /**
     * Constructor.
     * 
     * @param traceName name used to identify this tracing element in the list of diagnostic instances.
     * @param maskNames list of names and integer which can be used to identify the trace
     *            levels; comma separated <integer mask>=<name>
     */
    public AbstractMFComponentTracing(String traceName, String maskNames)
    {
        super(traceName);
        m_diagSubsysName = traceName;
        // The mask names must be parsed before the descriptors below are built, because the
        // stringTraceLevel description embeds m_maskNameStringMap.
        setMaskNamesMap(maskNames);

        // starting trace level is no tracing
        m_currentMask = new Integer(0);

        // Data structure contain the parameter descriptions for describe() operation
        DESCRIBE_PARAM_DESCIPTOR = new HashMap();

        // Data structure contain the parameter descriptions for updateTraceLevel()
        UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
        SHOW_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();

        // These names refer to this class's own instance fields, not the superclass's private
        // statics. Each instance therefore gets its own tables and operation list, which adds
        // showTraceLevel and leaves out dumpState and listDiagnosticsInstances.
        PARAM_DESCRIPTOR = new HashMap();
        // building the up the UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR
        // hashmap for the parameters
        UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("integerTraceLevel",
            "An integer mask. See the stringTraceLevel parameter for the optional values");
        UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("stringTraceLevel", "A comma separated list of mask names from the following list: "
            + m_maskNameStringMap);

        // filling the param descriptor
        PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("updateTraceLevel", UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("showTraceLevel", SHOW_TRACE_LEVEL_PARAM_DESCIPTOR);

        // fill up the OPERATIONS string array for the operations
        OPERATIONS = toOpnameArray(PARAM_DESCRIPTOR);
    }

    /**
     * Maps the string list of masks into an integer representing the 
     * sum of the matching integers from the mask names map.
     * @param maskNames string list of names; comma separated
     * @param returnValues diagnostic return values useful for returning messages
     *      in this case no actual trace level is currently recorded, however.
     * @return integer for the trace level
     */
    public Integer getIntegerMask(String maskNames, StringBuffer returnValues)
    {
    	// build the mask
    	int newMask = 0;
    	
    	// A null list gives mask 0 and appends no message.
    	if ( maskNames == null )
    	{
    		// return default integer
    		return new Integer(0);
    	}

        // Tokens are not trimmed and the lookup is case-sensitive, so "VERBOSE, ERROR" rejects "
        // ERROR". StringTokenizer skips the empty token in ",,".
        StringTokenizer tokens = new StringTokenizer(maskNames, ",");
        while ( tokens.hasMoreElements() )
        {
            String selector = tokens.nextToken();
            Integer match = (Integer)m_nameToIntMap.get(selector);
            if ( match == null )
            {
                returnValues.append("'").append(selector).append("' is invalid - ignored").append(NEWLINE);
            }
            else
            {
                // Masks are summed: with VERBOSE=1 and INFO=4, "VERBOSE,INFO" gives 5. If every
                // name is invalid the result is 0, which turns tracing off.
                newMask += match.intValue();
            }
        }
        
        return new Integer(newMask);
    }

    /**
     * Returns the operations provided.
     * 
     * @return the operations provided by this Diagnosable object.
     */
    public String[] getOperations()
    {
        // Returns this instance's array, built in the constructor.
        return OPERATIONS;
    }

    /**
     * Returns the argument of the operations which this object implements. If for example the operation is named
     * "updateTraceLevel()", then for example the return value may be ("traceLevel", "level from 1 to 3"),
     * ("fileName", "name of the log file")
     * 
     * @param operation operation name and return value
     * @return the parameter and parameter description if they are needed by this operation; otherwise, return null
     */
    public HashMap describeParameters(String operation)
    {
        return (HashMap)PARAM_DESCRIPTOR.get(operation);
    }

    /**
     * Returns description of the diagnosable object.
     * 
     * @return a concise description of the diagnosable object, or null if no description can be given.
     */
    public String describe()
    {
        StringBuffer desc = new StringBuffer();
        desc.append("Provides trace level setup. Examples:").append(NEWLINE);

        desc.append(m_diagSubsysName).append(" updateTraceLevel stringTraceLevel=verbose,operation_invoked").append(NEWLINE);
        desc.append(m_diagSubsysName).append(" updateTraceLevel integerTraceLevel=5").append(NEWLINE);
        return desc.toString();
    }

    /**
     * Change the trace level.  Input may be a string or integer representation of the trace level.
     * @param componentName may be ignored
     * @param parameters contains stringTraceLevel # OR  integerTraceLevel 
     * @param returnValues diagnostic return values
     */
     public void updateTraceLevel(String componentName, HashMap parameters, StringBuffer returnValues)
    {
        // Both values are cast to String, so a non-String value throws ClassCastException.
        String stringTraceLevel = (String)parameters.get("stringTraceLevel");

        String integerTraceLevel = (String)parameters.get("integerTraceLevel");

        // you can only set one of these
        if ( stringTraceLevel != null && integerTraceLevel != null )
        {
            returnValues.append("Cannot set both stringTraceLevel and integerTraceLevel");
            return;
        }

        if ( stringTraceLevel == null && integerTraceLevel == null )
        {
            returnValues.append("Both stringTraceLevel and integerTraceLevel were not set; trace level is unchaged - ");
            returnValues.append(getCurrentMaskNames());
            return;
        }

        // now set the mask to one provide by the user
        if ( stringTraceLevel != null )
        {
            setTraceMask(stringTraceLevel, returnValues);
        }
        else
        {
            Integer newLevel = null;
            try
            {
             	// Only decimal text parses. "0x00001" fails here and leaves the mask unchanged, as
             	// does any other parse error.
             	newLevel = new Integer(Integer.parseInt(integerTraceLevel));
            }
            catch (Exception e)
            {
                returnValues.append("Bad value of integerTraceLevel");
                returnValues.append(": " + e.toString());
                returnValues.append(" - trace level is unchanged");
                return;
            }
            setTraceMask(newLevel);
        }

        returnValues.append("The new trace level is: " + getCurrentMaskNames());
    }

    /**
     * This returns the human readable name of the trace level, not a number. For example, the trace level might be
     * "Refresh,Ping". Note that if no named level is set, it would print "no tracing". Only those trace levels set
     * would be printed.
     * 
     * @param componentName unused
     * @param parameters unused
     * @param results contains the trace level for this component 
     */
    public void showTraceLevel(String componentName, HashMap parameters, StringBuffer results)
    {
        results.append("The trace level is: " + getCurrentMaskNames());
    }

    /**
     * Sets the trace level to the input integer.
     * 
     * @param mask new trace level
     */
    public void setTraceMask(Integer mask)
    {
        // The mask must not be null, since getCurrentMaskNames unboxes it.
        m_currentMask = mask;
    }

    /**
     * Sets the trace level to the string name of one of the masks. The value of 'maskNames' must be a string that one
     * of more of the names of m_maskNameStringMap of the format 'int=name'.
     * 
     * @param maskNames string representation of the trace level; comma separated; eg, "connect,refresh,ping"
     * @param returnValues receives messages about names that were ignored
     */
    private void setTraceMask(String maskNames, StringBuffer returnValues)
    {
    	// Unknown names are reported in returnValues and dropped before the mask is replaced.
    	setTraceMask(getIntegerMask(maskNames, returnValues));
    }

    /**
     * Get the current trace mask.
     * 
     * @return trace mask
     */
    protected Integer getCurrentMask()
    {
        return m_currentMask;
    }

    /**
     * Get the current trace mask which is the names of each of the m_nameToIntMap elements.
     * 
     * @return trace mask
     */
    protected String getCurrentMaskNames()
    {
        // get a copy of the current mask
        int currentMask = m_currentMask.intValue();
        // create a place to store the names which are on
        ArrayList namesList = new ArrayList();

        // cycle through the masnames and find out which ones are on
        Iterator mapiter = m_nameToIntMap.entrySet().iterator();

        // Names are collected in HashMap iteration order, so their order in the result is not
        // defined.
        while ( mapiter.hasNext() )
        {
            Map.Entry pairs = (Map.Entry)mapiter.next();
            String name = (String)pairs.getKey();
            Integer intU  = (Integer)pairs.getValue();

            /* determine if ANY bit that's on in intU is one that's on */
            boolean maskOn = (currentMask & intU.intValue()) != 0;            
            // A name matches if any of its bits is set, so a name mapped to 0 never appears. With
            // mask 5, VERBOSE=1 and INFO=4 give "1=VERBOSE,4=INFO".
            if ( maskOn )
            {
                namesList.add("" + intU.toString() + "=" + name);
            }
        }

        /* put together all the names we found that were 'on' in returnString */
        StringBuffer returnValues = new StringBuffer();

        // if we actually found some names of the trace mask, add to the buffer
        int numNames = namesList.size();
        for ( int i = 0; i < numNames; i++ )
        {
            // add this name to the buffer
            returnValues.append((String)namesList.get(i));

            // if there are more names in the list, add the comma
            if ( (i + 1) < numNames )
            {
                returnValues.append(",");
            }
        }

        // return appropriate results
        if ( returnValues.length() == 0 )
        {
            // This text has no quotes, unlike the non-empty result below.
            return NO_TRACING_TEXT;
        }

        return "'" + returnValues.toString() + "'";

    }

    /**
     * A string containing the comma separated list of '<int>=<name>'. Note: The whitespace in <name> is replaced by
     * '_'.
     * 
     * @param maskNames string containing a list of trace names (masks); comman separated
     */
    private void setMaskNamesMap(String maskNames)
    {
        StringBuffer maskNamesBuf = new StringBuffer();
        if ( maskNames == null )
        {
            // A null list gives an empty map. Every requested name is then invalid, and only
            // integerTraceLevel can set bits.
            m_maskNameStringMap = "";
            m_nameToIntMap = new HashMap();
        }
        else
        {
            // Each token must have the form '<int>=<name>'. Tokens without '=', or whose prefix is
            // not a decimal integer such as " 1=X" or "0x1=X", are dropped silently.
            StringTokenizer tokens = new StringTokenizer(maskNames, ",");

            HashMap nameToIntMap = new HashMap();

            while ( tokens.hasMoreElements() )
            {
                String entry = tokens.nextToken();
                int equalPosition = entry.indexOf("=");

                /* if one or more of the entries does not have an '=', skip over it */
                if ( equalPosition == -1 )
                {
                    continue; // skip to next token
                }
                /* if the text before the '=' is not an integer, skip over it */
                Integer mask = null;
                try
                {
                    mask = new Integer(entry.substring(0, equalPosition));
                }
                catch (Exception e)
                {
                    continue; // skip to next token
                }
                String nameString = entry.substring(equalPosition + 1);
                // Spaces become underscores, so "DETAILED TRACING" must be requested as
                // DETAILED_TRACING.
                String name = nameString.replace(' ', '_');
                // A repeated name keeps the last mask in the map, while both entries stay in the
                // display string.
                nameToIntMap.put(name, mask);

                if ( maskNamesBuf.length() > 0 )
                {
                    maskNamesBuf.append(",");
                }
                maskNamesBuf.append("" + mask.toString() + "=" + name);
            }
            m_maskNameStringMap = maskNamesBuf.toString();
            m_nameToIntMap = nameToIntMap;
        }
    }

    /**
     * Data structure contain the parameter descriptions for updateTraceLevel()
     */
    private HashMap             UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR;
    /**
     * Data structure contain the parameter descriptions for showTraceLevel()
     */
    private HashMap             SHOW_TRACE_LEVEL_PARAM_DESCIPTOR;
    /**
     * Data structure contain the parameter descriptions for describe() operation
     */
    private HashMap             DESCRIBE_PARAM_DESCIPTOR;
    /**
     * Map for the parameter descriptor
     */
    private HashMap             PARAM_DESCRIPTOR;
    /**
     * A structure that allows the lookup of bit masks by a name.
     */
    private HashMap             m_nameToIntMap;
    /**
     * The mask names with the format '<int>=<name>,...'.
     */
    private String              m_maskNameStringMap;

    /**
     * Current mask.
     */
    private Integer             m_currentMask;

    /**
     * Name of the trace, which should be unique.
     */
    private String m_diagSubsysName;
    
    /**
     * All the operations provided by this subsystem operation provider which is built from PARAM_DESCRIPTOR
     * 
     * @see AbstractDiagnosticsProvider.getOperations
     */
    private String[] OPERATIONS;

}
