/*
 * Keeps a registry of diagnostics providers and routes text instructions of the form '<subsystem>
 * <operation> key=value ...' to them. Instructions come either from an instructions file that a
 * daemon thread polls, or from a string passed in by a remote caller. The constructor registers
 * the manager's own subsystem and two further providers, then starts the poller. Each poll that
 * sees a new modification time resets the internal subsystem, runs its instructions first and then
 * the rest, and appends the results to a status file. Names may end in a '*' wildcard and may be
 * narrowed by tag filters, and trace-level updates for names not yet registered are queued and
 * replayed inside register(). The registry and the delayed-request table are shared state, guarded
 * by synchronizing on the manager instance.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.AbstractMFComponentTracing;
import com.bradetec.sdf.DiagnosticsException;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IDiagnosticsProvider;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Definition of the "DiagnosticsManager"
 */
public final class DiagnosticsManager implements IDiagnosticsManager, IDiagnosticsConstants 
{
    /**
     * Written to the status file or to the remote result when an instruction set contains no
     * instructions at all, valid or not.
     */
    private static final String NO_INSTRUCTIONS_TEXT = "    There are no instructions to execute";
    
    // operations and parameter descriptions of the diagnostics framework subsystem
    private static String[] OPERATIONS;
    /**
     * Per-operation parameter descriptions for the manager's own subsystem; an empty map means the
     * operation takes no parameters, and the static block fills in only the setup map.
     */
    private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
    private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();
    private static HashMap DESCRIBE_ALL_PARAM_DESCIPTOR = new HashMap();
    private static HashMap SETUP_PARAM_DESCIPTOR = new HashMap();
    private static HashMap LISTALL_PARAM_DESCIPTOR = new HashMap();
    private static HashMap HELP_PARAM_DESCIPTOR = new HashMap();
    /**
     * Maps each operation name to its parameter-description map. describeParameters returns these
     * entries, and describe() calls size() on them, so each operation the subsystem lists needs an
     * entry here.
     */
    private static HashMap PARAM_DESCRIPTOR = new HashMap();
    /**
     * Filled once by the static block: the help text shown by the help operation, the short
     * description returned by describe(), and the system-property notes that both embed.
     */
    private static String HELP_TEXT;
    private static String DESCRIPTION_TEXT;
    private static String SYS_PROP_DESCRIPTION_TEXT;
    
    /**
     * The descriptor tables are filled before OPERATIONS is derived from them, so a new operation
     * must be put into PARAM_DESCRIPTOR before the toOpnameArray call.
     */
    static
    {
        SETUP_PARAM_DESCIPTOR.put("processInstructionsFileCount",
              "The number of times the instructions file should get executed. Default is 1 (ignored in remote diagnostics)");
        SETUP_PARAM_DESCIPTOR.put("statusFilePath",
              "Status file path. Default is 'SonicDiagnostics.status' (ignored in remote diagnostics)");
        
        PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("describeAll", DESCRIBE_ALL_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("setup", SETUP_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("listAll", LISTALL_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("help", HELP_PARAM_DESCIPTOR);
        
        // Taken once at class load from PARAM_DESCRIPTOR, so the array reflects the puts made
        // above it.
        OPERATIONS = AbstractDiagnosticsProvider.toOpnameArray(PARAM_DESCRIPTOR);
        
        // Built first because both HELP_TEXT and DESCRIPTION_TEXT append this text.
        StringBuffer sysPropText = new StringBuffer();
        sysPropText.append("The DiagnosticsInstructionsFileFrequency system property can be used to change the default of 20 seconds frequency of processing the instructions file (minimum is 10 seconds)").append(NEWLINE);
        sysPropText.append("The SonicDiagnosticsFile system property can be used to change the 'SonicDiagnostics.txt' instructions file name default");
        SYS_PROP_DESCRIPTION_TEXT = sysPropText.toString();
        
        StringBuffer helpText = new StringBuffer();
        helpText.append("\t*** Sonic Diagnostics Help ***").append(NEWLINE);
        helpText.append("Specify multiple lines using the following format:").append(NEWLINE);
        helpText.append("<subsystem-name> <operation> prop1=val1  prop2=val2 ...").append(NEWLINE).append(NEWLINE);
        helpText.append("The status output is sent, by default, to 'SonicDiagnostics.status'").append(NEWLINE);
        helpText.append("Example: The following line in the instructions file will print the operations supported by the diagnostics framework subsystem:").append(NEWLINE);
        helpText.append("sonic.diagnostics describe").append(NEWLINE).append(NEWLINE);
        helpText.append("Example: The following line in the instructions file changes the status file name to diagnostics.stat and causes the instructions file to be processed twice").append(NEWLINE);
        helpText.append("sonic.diagnostics  setup  processInstructionsFileCount=2 statusFilePath=diagnostics.stat").append(NEWLINE).append(NEWLINE);
        helpText.append("Example: The following line in the instructions file describes the DS replication diagnostics subsystem").append(NEWLINE);
        helpText.append("sonic.ds.replication describe").append(NEWLINE).append(NEWLINE);
        helpText.append("Example: The following line in the instructions file dumps the state of the DS replication diagnostics subsystem").append(NEWLINE);
        helpText.append("sonic.ds.replication dumpState").append(NEWLINE).append(NEWLINE);
        helpText.append("The '*' wild card can be used as the last component of the subsystem name").append(NEWLINE);
        helpText.append("Example: The following line in the instructions file dumps the state of all of the DS diagnostics subsystems").append(NEWLINE);
        helpText.append("sonic.ds.* dumpState").append(NEWLINE).append(NEWLINE);
        helpText.append(SYS_PROP_DESCRIPTION_TEXT).append(NEWLINE);
        helpText.append("\t*** Sonic Diagnostics Help ***").append(NEWLINE);
        HELP_TEXT = helpText.toString();
        
        StringBuffer descriptionText = new StringBuffer();
        descriptionText.append("Provides setup and shows the state of the diagnostics system").append(NEWLINE);
        descriptionText.append(SYS_PROP_DESCRIPTION_TEXT);
        DESCRIPTION_TEXT = descriptionText.toString();
    }
    
    /**
     * Order matters here: m_instructionsFile must be set before the internal subsystem is
     * constructed, because its init() derives the status file from it, and the registry and
     * delayed-request table must exist before the first register call. The poller is started last.
     */
    public DiagnosticsManager()
    {
        // create the delayed trace requests hashtable
        m_delayedTraceRequests = new HashMap();
        
        // Poll period in seconds. An unset or unparsable property gives 20, and anything below 10
        // is raised to 10, so a value of 5 yields a 10-second poll.
        int period = Integer.getInteger("DiagnosticsInstructionsFileFrequency", 20).intValue();
        if (period < 10)
           period = 10;
        final int waitTimeBetweenFileSearch = period;
    
        boolean overridingSystemProperty = false;
        // When the file-name property is unset, the relative default name resolves against the
        // process working directory; only an explicit override is announced on the console.
        String instructionsFileSearchPath = System.getProperty("SonicDiagnosticsFile");
        if (instructionsFileSearchPath != null)
        {
           overridingSystemProperty = true;
        }
        else
        {
          instructionsFileSearchPath = "SonicDiagnostics.txt";
        }
        m_instructionsFile = new File(instructionsFileSearchPath);
        if (overridingSystemProperty)
        {
           UnblockingPrintln("System property 'SonicDiagnosticsFile' was set to '" + m_instructionsFile.getAbsolutePath() + "' ");
        }
        
        // create the table of registered subsystems
        m_subSystems = new HashMap();
    
        
            // The manager's own subsystem is registered first and then given the context that
            // register returns; the two other providers follow the same register-then-setContext
            // sequence.
            m_diagnosticsSys = new DiagnosticsSubsystem("sonic.diagnostics");
            IDiagnosticsContext ctx = register(m_diagnosticsSys);
            m_diagnosticsSys.setContext(ctx);
            
            
            JVMThreadDiagnostics sub2 = new JVMThreadDiagnostics();
            IDiagnosticsContext ctx2 = register(sub2);
            sub2.setContext(ctx2);
            
            JVMHeapDiagnostics sub3 = new JVMHeapDiagnostics();
            IDiagnosticsContext ctx3 = register(sub3);
            sub3.setContext(ctx3);    
        
          // The poller never leaves its loop, so it lives until the JVM stops, and because it is a
          // daemon it does not keep the JVM alive.
          Thread instructionsFilePollingThread = new Thread (
            "DiagnosticsManager: Executes diagnostics requests submitted through an instructions file")
             {
                public void run()
                {  
                    // lastRead holds the last seen modification time and starts at 0, so the first
                    // existing file is processed; instructionProcessCount holds the repeats still
                    // allowed by a setup instruction.
                    long lastRead = 0;
                    int instructionProcessCount = 0;
                    
                   for (;;)
                   {
                      if (m_instructionsFile.exists()) // The file exists.
                      {              
                         long currentLastModified = m_instructionsFile.lastModified(); 
                         // if it a file we haven't read or if it has been modified
                         if ((currentLastModified != lastRead)) 
                         {
                            // Each new version of the file resets the status file and the repeat
                            // count to their defaults before processing, so setup values from an
                            // earlier version do not carry over unless the file repeats them.
                            m_diagnosticsSys.init();
                            
                            lastRead = currentLastModified;
                            
                            processInstructionsFile(m_instructionsFile);
                            
                            // Read after processing, so a setup instruction in this same file can
                            // raise the count. With a count of 3 the file runs once now and again
                            // on the next two unchanged polls (3 to 2, then 2 to 1), three runs in
                            // all.
                            instructionProcessCount = m_diagnosticsSys.getNumExecutions(); 
                         }
                         else // if not read until the number was zero already
                         {
                            // Repeats happen on later polls only while the file is unchanged; an
                            // edit in between restarts the cycle through the branch above.
                            if (instructionProcessCount > 1) {
                               // process the file again
                               processInstructionsFile(m_instructionsFile);
                               instructionProcessCount--;
                            }
                         }
                      }
                           
                      // Take a nap for a while until you check again.
                      doSleep(waitTimeBetweenFileSearch);
                   }
                }
             };
             // Daemon status is set before start(), as Thread requires.
             instructionsFilePollingThread.setDaemon(true);
             instructionsFilePollingThread.start();
    }

    // Register registers hs Diagnostics Object. Register returns a context.
    public synchronized IDiagnosticsContext register(IDiagnosticsProvider diagObject) throws DiagnosticsException {
        
        // Name and ID are read once. A null ID means a single-instance provider stored directly in
        // m_subSystems; a non-null ID means an entry in a per-name map from ID to provider.
        String systemName = diagObject.getSubsystemName();
        String subsystemID = diagObject.getSubsystemID();
        
        // A null name could not be stored or looked up, so it is rejected before any state
        // changes.
        if (systemName == null) {
            throw new DiagnosticsException ("Cannot register IDiagnosticsProvider object " 
                                           + diagObject + " its getName() method returns null ");
        }
        
        Object obj = m_subSystems.get(systemName);
    
        // A name keeps whichever form it first registered with: mixing null and non-null IDs under
        // one name throws and leaves the registry untouched.
        if (obj != null  &&  subsystemID == null  &&  // previous is hash, current is single object
            obj instanceof HashMap) 
        {
            throw new DiagnosticsException ("Cannot register IDiagnosticsProvider object " 
                    + systemName + " getSubsystemID() is null ");
        }
        
        if (obj != null  &&  subsystemID != null  &&  // previous is single, current is hash
            obj instanceof IDiagnosticsProvider) 
        {
            throw new DiagnosticsException ("Cannot register IDiagnosticsProvider object " 
                    + systemName + " previous getSubsystemID() was null ");
        }
               
        if (obj == null) 
        {
            // First registration of the name; a multi-instance name gets a fresh ID map that holds
            // just this provider.
            if (subsystemID == null) // storing a single subsystem
            {
                m_subSystems.put(systemName, diagObject);
            }
            else  // storing a multi-instance subsystem
            {
                HashMap mapIdToObject = new HashMap();        
                mapIdToObject.put(subsystemID, diagObject);
                m_subSystems.put(systemName, mapIdToObject);          
            }
        }
        else 
        {
            // Retrieve a hash of object ID's and diagnostic objects
            if (subsystemID == null) // storing a single subsystem
            {
                // Same name registered again with a null ID: the newer provider replaces the
                // earlier single instance.
                m_subSystems.put(systemName, diagObject);
            }
            else  // storing a multi-instance subsystem
            {
                // Adds to the existing ID map; a repeated ID replaces the provider stored under
                // it.
                HashMap mapIdToObject = (HashMap) obj;
                mapIdToObject.put(subsystemID, diagObject);                                  
            }
        }
    
    
        // make sure all queued requests get fulfilled here
        String fqn = generateFullName(null, systemName, subsystemID);
        // Queued trace-level requests are keyed by the same name-plus-ID form, for example
        // 'mf.util.i3', so a provider registering under that ID receives the requests made before
        // it existed. The key is removed, so they run only once.
        if (m_delayedTraceRequests.containsKey(fqn)) {
            
            ArrayList delayedRequests = (ArrayList) m_delayedTraceRequests.remove(fqn);
            int numRequests = delayedRequests.size();  
            for (int i = 0; i < numRequests; i++) {
                // Always takes from the front, so requests run in the order they were queued.
                DelayedRequest request = (DelayedRequest) delayedRequests.remove(0);
                request.executeDelayedInProvider(diagObject);
            }
        }
        
        // The context is a new object holding only the name and ID, not a link to the registry
        // entry.
        return new DiagnosticsContext(systemName, subsystemID);
    }
    
    /**
     * Builds the same kind of context as register without touching the registry, so nothing is
     * stored and no queued requests are replayed.
     */
    public static IDiagnosticsContext createContext(IDiagnosticsProvider diagObject) {
        String subsystemName = diagObject.getSubsystemName();
        String subSystemID = diagObject.getSubsystemID();
        return new DiagnosticsContext(subsystemName, subSystemID);
    }
    
    /**
     * Entry point used by processInstructions. The name may end in a wildcard, and the doid
     * arrives here as 'instance'. A malformed wildcard is reported in status and nothing runs.
     */
    public void executeOperation(String opname, String name, String[] tags, String subsystemID, 
                                 String instance, StringBuffer status, HashMap params) {
    
        String wildCardPrefix = null;
        try {
            wildCardPrefix = getWildcardPrefix(name);
        }
        catch(Exception e) {
            status.append(e.getMessage());
            return;
        }
        
        // No '*' in the name: a single lookup, in which the tags play no part.
        if (wildCardPrefix == null)  // singleton case
        {
            executeOperationInternal(instance, name, subsystemID, opname, status, params);
        }
        else // wild card case
        {
            // A wildcard combined with an ID or doid throws instead of writing to status. The
            // exception propagates out of processInstructions into the catch block of the file or
            // remote path, and the remaining instructions of that pass are not run.
            if (instance != null || subsystemID != null) {
                throw getUniquenessException(name);
            }
            
            // For describe, only one instance of each multi-instance name is gathered.
            IDiagnosticsProvider[] systems = 
                                    findRegisteredSystems(wildCardPrefix, opname.equalsIgnoreCase("describe"), tags);
            executeOperationInternal(systems, opname, status, params);
        }
    }
    
    /**
     * Variant with no tags, ID or doid: a wildcard selects by prefix alone, and a plain name is
     * resolved without an ID.
     */
    public void executeOperation(String opname, String doid, StringBuffer status, HashMap params) {
    
        String wildCardPrefix = null;
        try {
            wildCardPrefix = getWildcardPrefix(doid);
        }
        catch(Exception e) {
            status.append(e.getMessage());
            return;
        }
        
        if (wildCardPrefix == null) {
            // singleton case
            executeOperationInternal(null, doid, null, opname, status, params);
            return;
        }
        // wildcard case
        IDiagnosticsProvider[] systems = 
                            findRegisteredSystems(wildCardPrefix, opname.equalsIgnoreCase("describe"), null);
        executeOperationInternal(systems, opname, status, params);
    }
    
    // Get all the register producer subsystem: this list will be changing overtime !
    public synchronized HashMap getRegistrationList() {
        // Returns a snapshot in which each name maps to an array of its IDs and single-instance
        // names map to an empty array; listAll uses the empty array to tell the two forms apart.
        HashMap registrationList = new HashMap();
    
        Set keySet = m_subSystems.keySet();
        for (Iterator iter = keySet.iterator(); iter.hasNext(); ) 
        {
            String name = (String) iter.next();
            Object obj = m_subSystems.get(name);
            String[] ids = new String[0];
    
            if (obj instanceof HashMap) {
                HashMap idToObjMap = (HashMap) obj;
    
                ArrayList idsList = new ArrayList();
                Set idToObjKeySet = idToObjMap.keySet();
                for (Iterator iter2 = idToObjKeySet.iterator(); iter2.hasNext(); ) 
                {              
                    String id = (String) iter2.next();
                    idsList.add(id);
                }
                ids = new String[idsList.size()];
                idsList.toArray(ids);        
            }
            registrationList.put(name, ids);
        }
                
        return registrationList;
    }
        
    // Executes instructions of remote clients
    public String executeDiagnosticsInstructions(String instructions) {
        // Remote path: results come back as text instead of going to the status file, and setup's
        // file and count parameters are dropped.
        return processInstructionsString(instructions);
    }
    
    /**
     * Writes the provider's diagnostics object instances one per line under a heading, or a single
     * line saying there are none when it returns null or an empty array.
     */
    private void listInstances(String subsystemName, String subsystemID, IDiagnosticsProvider diagnosticsProvider, 
            StringBuffer status) {
        String fqn = generateFullName(null, subsystemName, subsystemID);
        String[] objectInstances = diagnosticsProvider.getDOInstances();
        boolean hasDiagnosticsObjects = objectInstances != null && objectInstances.length > 0;
            
        if (hasDiagnosticsObjects) {
            status.append(NEWLINE).
                      append("Diagnostics objects of '" + generateFullName(null, subsystemName, subsystemID)
                      + "':").append(NEWLINE);
            for (int i = 0; i < objectInstances.length; i++) {
                status.append("  ").append(objectInstances[i]).append(NEWLINE);
            }
        }
        else {
            status.append("'").append(generateFullName(null,subsystemName,subsystemID)).
                      append("' does not contain diagnostics object instances").append(NEWLINE);
        }
    }
    
    /**
     * With a null provider (the describeAll case) the name is resolved in the mode that picks the
     * first instance of a multi-instance name. The name comes from the registry itself and every
     * stored ID map has at least one entry, so the lookup yields a provider.
     */
    private void describe(String name, IDiagnosticsProvider diagnosticsProvider, StringBuffer status) {
        if (diagnosticsProvider == null) {
            // find the registered systems: doesn't throw exception because name is uniqe in singleton case
            diagnosticsProvider = findRegisteredSystem(name, null, true);
        }
            
        status.append(NEWLINE).append(name).append(": ").
                  append(diagnosticsProvider.describe()).append(NEWLINE);
                  
        // Each listed operation is printed with its map from describeParameters, which must not be
        // null since size() is called on it; an empty map prints 'no parameters'.
        String[] ops = diagnosticsProvider.getOperations();
        for (int i = 0; i < ops.length; i++) {
            status.append("  operation '").append(ops[i]);
        
            HashMap opDescription = diagnosticsProvider.describeParameters(ops[i]);
        
            if (opDescription.size() > 0)
                status.append("' parameters: ").append(NEWLINE);
            else 
                status.append("' no parameters ").append(NEWLINE);
        
            for (Iterator iter2 = opDescription.keySet().iterator(); iter2.hasNext(); ) 
                {    
                String name2 = (String) iter2.next();
                status.append("    '").append(name2).append("' ").append(opDescription.get(name2)).append(NEWLINE);
                }
        }
                  
        // Tags are printed comma-joined, so {"ssl","comm"} appears as 'ssl,comm'; the line is left
        // out when there are no tags.
        String[] tags = diagnosticsProvider.getTags();
        if (tags != null && tags.length > 0) {
            status.append("  Tags: ").append(tagArrayToList(tags)).append(NEWLINE);
        }                
    }
    
    // Shows all the register producer subsystems: this hash table will be changing overtime !
    // This method is useful mainly to provide all the possible targets to an end-user
    private synchronized void listAll(StringBuffer status) {
        // Takes names and IDs from getRegistrationList. A multi-instance name prints one line per
        // ID, e.g. 'multiSubsys2 subsystemID=i4' and another for i5.
        status.append(NEWLINE).append(" * Registered subsystems:").append(NEWLINE).append(NEWLINE);
                
        HashMap systemsList = getRegistrationList();
        for (Iterator it = systemsList.keySet().iterator(); it.hasNext(); ) {
            String systemName = (String) it.next();
            String[] multiInstIds = (String[]) systemsList.get(systemName);
            if (multiInstIds.length == 0) { // singleton case
                status.append(systemName).append(NEWLINE);
            }
            else {
                for (int i = 0; i < multiInstIds.length; i++) {
                    status.append(systemName).
                    append(" subsystemID=" + multiInstIds[i]).append(NEWLINE);                
                }
            }
        }
    }
    
    // describes the names of all the subsystem and their description
    private synchronized void describeAll(StringBuffer status) {
        // Iterates the live registry while holding the manager lock. The synchronized lookup
        // inside describe re-enters the same lock, and register cannot change the map
        // mid-iteration because it needs that lock too.
        for (Iterator it = m_subSystems.keySet().iterator(); it.hasNext(); ) {
            String name = (String) it.next();
    
            describe(name, null, status);
        }
    }
    
    // prints a descrition of how to use the diagnostics system
    private synchronized void printHelp(StringBuffer status) {
        status.append(HELP_TEXT).append(NEWLINE);
    }
    
    /**
     * Dispatches on the operation name, ignoring case. The trace-level, dumpState and test
     * operations map to dedicated provider methods, and any other name goes to the provider's
     * executeOperation, which is how the internal setup, help, listAll and describeAll operations
     * arrive.
     */
    private void executeInProvider(IDiagnosticsProvider diagObject, String doiname, String opname, 
                                   HashMap params, StringBuffer status) {
        try {
           // Length before the call, so the code below can tell whether the provider wrote
           // anything.
           int startLen = 0;
           if (status != null) {
              startLen = status.length(); 
           }
           if (opname.equalsIgnoreCase("updateTraceLevel")) {
                diagObject.updateTraceLevel(doiname, params, status);
           }
           else if (opname.equalsIgnoreCase("showTraceLevel")) {
                diagObject.showTraceLevel(doiname, params, status);
           }
           else if (opname.equalsIgnoreCase("dumpState")) {
                diagObject.appendStateDump(doiname, params, status);
           }
           else if (opname.equalsIgnoreCase("test")) {
              // m_enableTests is read once when the manager is built, so setting the property
              // afterwards has no effect.
              if (m_enableTests)    
                 diagObject.test(params, status);
              else
                 status.append("The 'SonicDiagnosticsEnableTests"
                       + "' system property must be set to 'true' to enable the execution of test() methods - ignored");
           }
           else {
                diagObject.executeOperation(doiname, opname, params, status); // use operation for test and others also
           }
           
           int endLen = 0;
           if (status != null) {
              endLen = status.length();
              // Only new output is checked. If the provider wrote text that does not end in a
              // newline character, a line separator is added so the next entry starts on its own
              // line; nothing is added when the provider wrote nothing.
              if (endLen > startLen)
              {
                 // we wrote SOMETHING to "status"
                 // if the diag provider didn't already new line terminate, then newline terminate for him
                 char lastChar = status.charAt(endLen - 1);
                 if (lastChar != '\n')
                 {
                    status.append(NEWLINE);
                 }  
              }
           }
        }
        catch (Throwable e) {
            // Any Throwable from the provider, Errors included, becomes a status line, so one
            // failing provider does not stop the rest of a wildcard batch.
            status.append("Execution of '").append(opname).append("' in '").append(diagObject.getSubsystemName()).append("' caused: ").append(e);
        }
    }
    
    /**
     * Returns null for an unknown name or an unknown ID. For a multi-instance name given without
     * an ID, mayReturnNull decides: true yields whichever instance the map's iterator gives first,
     * false throws.
     */
    private synchronized IDiagnosticsProvider findRegisteredSystem(String subsystemName, 
                                                                   String subsystemID, boolean mayReturnNull) {
        Object obj = m_subSystems.get(subsystemName);
    
        if (obj == null) {
            return null;
        }
            
        // object has a primary key
        if (obj instanceof HashMap) {
            
            // there is no primary key available -- the object itself can be an unkown instance or can have instances
            if (subsystemID == null) {
               if (mayReturnNull) {
                   Iterator it = ((HashMap) obj).keySet().iterator();
                   // no id -- but object has registered instances, choose the first instance in the list
                   boolean hasRegisteredObject = it.hasNext();
                   if (!hasRegisteredObject)
                       return null;
                   else {
                      String instanceKey = (String) it.next();
                      IDiagnosticsProvider firstInstance =  (IDiagnosticsProvider) ((HashMap) obj).get(instanceKey);
                      return firstInstance;
                   }
               }
               else
                  throw new DiagnosticsException("*** Cannot find subsystem " + subsystemName + " instance ID is null");
            }
            else {
               IDiagnosticsProvider instance =  (IDiagnosticsProvider) ((HashMap) obj).get(subsystemID);
               return instance;                
            }
        }
    
        // object doesn't have a primary key
        IDiagnosticsProvider singleton = (IDiagnosticsProvider) obj;
        
        return singleton;
    }
    
    // find the batch of objects that comprise this wild card
    private synchronized IDiagnosticsProvider[] findRegisteredSystems(String wildCard, boolean firstOnly, String[] filterTags) {
    
        Set keySet = null;
    
        // Collected in registry iteration order, so the batch follows the HashMap order and is not
        // sorted.
        ArrayList objects = new ArrayList();
    
        for (Iterator iter = m_subSystems.keySet().iterator(); iter.hasNext();) {
            String name = (String) iter.next();
          
            // Prefix test on whole name components. "sonic.ds.*" yields "sonic.ds", which also matches a subsystem
            // named exactly "sonic.ds". The empty prefix from "*" matches every name.
            if (!name.startsWith(wildCard) || (wildCard.length() > 0 && name.length() > wildCard.length()
                                              && name.charAt(wildCard.length()) != '.')) {
               // With prefix 'mf.ds', for example, 'mf.ds.subsys1' passes, while 'mf.dsx' is
               // skipped because the character after the prefix is not a dot.
               continue;
            }
            
            Object obj = m_subSystems.get(name);
            
            // object has a primary key
            if (obj instanceof HashMap) {
                
                // there is no primary key available -- the object may have registered instances
                HashMap systemIDs = (HashMap) obj; 
                // Every registered ID of the name is added unless firstOnly is set, in which case
                // only the first from the iterator is taken.
                Iterator it = systemIDs.keySet().iterator();
                    
                while(it.hasNext()) {
                    String subsystemID = (String) it.next();
    
                    IDiagnosticsProvider instance =  (IDiagnosticsProvider) systemIDs.get(subsystemID);
                    objects.add(instance);
                    
                    // if we are interested in just one object return it
                    if (firstOnly) 
                        break;
                }
            }
            else {
                // object doesn't have a primary key
                IDiagnosticsProvider singleton = (IDiagnosticsProvider) obj;
                objects.add(singleton);
            }
            
        }
    
        // Filtering walks backwards so that removing an element does not shift the indices still
        // to be visited; a provider stays when any of its tags matches any filter tag.
        if (filterTags != null && filterTags.length > 0) {

            // do the filtering on the objects list
            int size = objects.size();

            for (int i = size - 1; i >= 0; i--) {
                IDiagnosticsProvider diagnosticsProvider = (IDiagnosticsProvider) objects.get(i);
                String[] objectTags = diagnosticsProvider.getTags();

                boolean discard = !tagFilter(objectTags, filterTags);
                if (discard) {
                    objects.remove(i);
                }
            }

        }
        
        IDiagnosticsProvider[] ret = new IDiagnosticsProvider[objects.size()];
        objects.toArray(ret);
        
        return ret;
    }
    
    // Utility functions
    
    private static String getWildcardPrefix(String id) {
        // Accepts only '*' on its own, which gives the empty prefix that matches every name, or
        // '*' as the last component after a dot, which is dropped: 'mf.ds.*' gives 'mf.ds'.
        // Anything else containing '*', such as 'mf.ds*' or 'a.*.b', throws, and a name with no
        // '*' gives null, meaning no wildcard.
        int index = id.indexOf("*");
        if (index == -1)
            return null;
        
        // accept a '*'
        if (id.length() == 1 && index == 0)
            return "";
        
        // accept a 'a.b.c.*'
        else if (index == (id.length()-1) &&
                    id.charAt(index-1) == '.')
            return id.substring(0, index-1);
            
        // Can't some other '*'
        throw new DiagnosticsException("Wildcard format is: " +
                                       "'a.b.c.*' or '*' - the '*' chracter must be the only or last component");
    }
    
    /**
     * Case-insensitive any-of match. No filter accepts everything, a provider without tags is
     * rejected by a non-empty filter, and filter 'SSL' matches tags {"ssl","comm"}.
     */
    private static boolean tagFilter(String[] targetTags, String[] interestingTags) {
        
        if (interestingTags == null || interestingTags.length == 0) {
            // we didn't specify any filter tags
            // accept the target
            return true;
        }
        
        if (targetTags == null || targetTags.length == 0) {
            // reject the target
            return false;
        }
    
        for (int i = 0; i < interestingTags.length; i++) {
            String interestingTag = interestingTags[i];
                for (int j = 0; j < targetTags.length; j++) {
                    if (interestingTag.equalsIgnoreCase(targetTags[j])) {
                        return true;
                    }
                }
        }
        
        return false;
    } 
    
    /**
     * Splits the filterTags value on commas. StringTokenizer already skips empty fields, so
     * 'ssl,,comm' yields two tags, but spaces are kept, so ' comm' would not match 'comm'. Null or
     * empty input gives null, which findRegisteredSystems treats as no filter.
     */
    private static String[] tagListToArray(String tagList) {
        if (tagList == null || tagList.length() == 0) {
            return null;
        }
    
        ArrayList list = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(tagList, ",");
    
        while (tokenizer.hasMoreElements()) {
            String tag = tokenizer.nextToken();
            
            if (tag.length() > 0) {
                list.add(tag);
            }
        }
        
        String[] tags = new String[list.size()];
        list.toArray(tags);
    
        return tags;
    }
    
    /**
     * Puts commas only between items, reversing tagListToArray for tags that contain no commas.
     */
    private static String tagArrayToList(String[] tags) {
        StringBuffer list = new StringBuffer();
    
        for (int i = 0; i < tags.length; i++) {
            list.append(tags[i]);
            // no trailing ','
            if (i+1 < tags.length)
                list.append(",");
        }
        
        return list.toString();
    }
    
    /**
     * Runs one operation over a wildcard batch. It prints a header per provider and then resolves
     * each provider again by its own name and ID, so each provider's output lands under its
     * header. No doid is passed, in line with the rule that wildcards exclude doiID.
     */
    private void executeOperationInternal(IDiagnosticsProvider[] batch,
                                           String opname, StringBuffer status, HashMap params) {
        // find a list of systems comprising this wild card 
        for (int i = 0; i < batch.length; i++) {
            status.append(NEWLINE).append("    - ").append(batch[i].getSubsystemName()).append(" -").append(NEWLINE);
            String name = batch[i].getSubsystemName();
            String instance = batch[i].getSubsystemID();
    
            executeOperationInternal(null, name, instance, opname, status, params);
        }
    }
    
    /**
     * The target is resolved under the manager lock, and an unregistered updateTraceLevel target
     * is queued under the same lock, so register cannot slip in between the failed lookup and the
     * queueing. The operation itself runs outside the lock, so a slow provider does not block
     * registration.
     */
    private void executeOperationInternal(String doid, 
                                           String name, String subsystemID, String opname, StringBuffer status, HashMap params) {
    
        IDiagnosticsProvider diagnosticsProvider = null;
        boolean describing = opname.equalsIgnoreCase("describe");
        boolean listInstance = opname.equalsIgnoreCase("listDiagnosticsInstances");
        boolean traceLevelUpdate = opname.equalsIgnoreCase("updateTraceLevel");
        
        // find the registered system: "describe" operations are interactive and allowaed to execute without a doid
        synchronized (this) {
        try {
            // Only describe may leave out the ID of a multi-instance name; other operations
            // without an ID get the thrown message appended to status.
            diagnosticsProvider = findRegisteredSystem(name, subsystemID, describing);
        }
        catch (Exception e) {
            status.append(e.getMessage());
            return;
        }
                
        if (diagnosticsProvider == null) {
            
            String fqn = generateFullName(null, name, subsystemID);
                
            status.append("*** Subsystem '").append(fqn).append("' is not registered");
            // 
            // check if this is an updateTraceLevel request: if it is, it can be delayed, save it until the the systems is actually regisred
            //
            if (traceLevelUpdate) {
                status.append(NEWLINE).append(" The trace level will be updated when '").append(fqn).append("' registers");
                
                // Each key holds a list, so several updates for one target that is not yet
                // registered are all kept and replayed in order; the params map is kept by
                // reference.
                ArrayList delayedRequests = (ArrayList) m_delayedTraceRequests.get(fqn);
                if (delayedRequests == null) {
                    delayedRequests = new ArrayList();
                    m_delayedTraceRequests.put(fqn, delayedRequests);
                }
                DelayedRequest newDelayedRequest = new DelayedRequest(doid, name, subsystemID, opname, params);
                delayedRequests.add(newDelayedRequest);
            }
            return;
        }
        }
            
        // listDiagnosticsInstances and describe are answered by the manager itself; every other
        // operation goes to the provider.
        if (listInstance) {
            listInstances(name, subsystemID, diagnosticsProvider, status);
        }
        else
           if (describing) {        
            describe(name, diagnosticsProvider, status);
        }
        else {
                
            executeInProvider(diagnosticsProvider, doid, opname, params, status);
        }
    }
    
    /**
     * Joins name, ID and doid with dots and skips nulls: 'mf.am.multiSubsys2' with ID 'i2' and no
     * doid gives 'mf.am.multiSubsys2.i2'. The same form is the key of the delayed-request table.
     */
    private static String generateFullName(String doid, String name, String subsystemID) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(name);
        if (subsystemID != null) {
            buffer.append(".").append(subsystemID);
        }
        if (doid != null) {
            buffer.append(".").append(doid);
        }
        return buffer.toString();
    }
    
    // Sleeps for n seconds.
    // The doSleep() function puts caller's thread to sleep for n seconds.
    //  "int seconds_to_sleep", the # of seconds that thread needs to sleep.
    private static void doSleep(int seconds) {
        // An interruption is ignored, so the poller simply goes on to its next check.
        try {
            Thread.sleep(seconds * 1000);
        } catch(Exception e) {}
    }
      
    /**
     * Runs one pass over the instructions file. The manager's own instructions run first into a
     * buffer, so a setup that changes the status file takes effect before that file is opened.
     * Their output is written after the header, and the remaining instructions are then streamed
     * one by one.
     */
    private void processInstructionsFile(File instructionsFile) {
        PrintWriter out = null;
        try { // outer try for various exceptions
        
           // Instructions that fail isSyntaxOK are sorted into the second list, where they are
           // reported as invalid syntax.
           ArrayList instructions = InstructionsFileParser.parse(instructionsFile);
            
           StringBuffer logRollBuffer = new StringBuffer(); // buffer for the output of the diagnostics subsystem instructions
               
           // Diagnostics subsystem instructions must always be executed first
           ArrayList logRollerInstructions = extractInstructions(instructions, true);
           ArrayList anyInstructions = extractInstructions(instructions, false);
           
           processInstructions(logRollerInstructions, null, logRollBuffer);
           String timestamp = RolloverLogger.formatTime(System.currentTimeMillis());
           logDiagnosticsFromFileProcessingMessage(timestamp, instructionsFile);
           
           // append into the status file
           out = new PrintWriter(new BufferedWriter(new FileWriter(m_diagnosticsSys.getOutFile(), true)), true); // autoFlash = true
            
           StringBuffer processingOutput = new StringBuffer();
           processingOutput.append("    --- ").append(timestamp).
                        append(" Executing instruction file '");
           processingOutput.append(instructionsFile.getAbsolutePath()).append("'").append(" ---");
           out.println(processingOutput);
    
           // append output from processing the diagnostics subsystem instructions
           String logRollerOutput = logRollBuffer.toString();
           if (logRollerOutput != null  &&  logRollerOutput.length() > 0) 
           {
              out.print(logRollerOutput);
           }
           
           out.flush();
    
           // process the remaining instructions
           processInstructions(anyInstructions, out, null);
           // Counts both groups, so a file whose lines are all invalid reports their syntax errors
           // rather than the no-instructions note.
           if (anyInstructions.size()+logRollerInstructions.size() == 0) {
              out.println(NO_INSTRUCTIONS_TEXT);
              out.flush();
           }
         }
         catch(Exception e) {
            // Failures go to the console with a full stack trace; the status file may then hold
            // only part of the pass.
            UnblockingPrintln("Failed to process the '" + instructionsFile.getAbsolutePath() + "' instructions file. Caused by...");
            UnblockingPrintln(getThrowableStack(e)); 
         }
         finally
         {
            if (out != null)
               try {out.close();} catch (Exception clEx) {} 
         }
    }
   
    /**
     * Console note telling where the instructions were read from and where their status output
     * goes, printed through UnblockingPrintln.
     */
    private void logDiagnosticsFromFileProcessingMessage(String timestamp, File instructionsFile)
    {
       StringBuffer output = new StringBuffer();
       output.append(NEWLINE).append("    [").append(timestamp).append("] (info) ");
       output.append("Executing diagnostics instructions from '");
       output.append(instructionsFile.getAbsolutePath()).append("'; ");
       output.append("status output is written to '");
       output.append(m_diagnosticsSys.getOutFile().getAbsolutePath()).append("'").append(NEWLINE);
       UnblockingPrintln(output.toString());
    }
    
    /**
     * Remote counterpart of processInstructionsFile: all output collects in one buffer that is
     * returned as text. The manager's own instructions first lose setup's file and count
     * parameters, with one warning per removed key, and they run before the header line is
     * appended.
     */
    private String processInstructionsString(String instructions) {
        StringBuffer out = new StringBuffer();
    
          try { // outer try for various exceptions
        
           ArrayList instructionsArray = InstructionsFileParser.parse(instructions);
            
           ArrayList allNoopInstructions = extractInstructions(instructionsArray, true);
           ArrayList allNonNoopInstructions = extractInstructions(instructionsArray, false);
           
           StringBuffer noopWarnings = new StringBuffer();
           warnAboutNoops(allNoopInstructions, noopWarnings);
           processInstructions(allNoopInstructions, null, out);
           String timestamp = RolloverLogger.formatTime(System.currentTimeMillis());
           logRemoteDiagnosticsProcessingMessage(timestamp);
            
           out.append("    --- ").append(timestamp).
                           append(" Executing remote diagnostics instructions ---").append(NEWLINE);
           
           out.append(noopWarnings);
           
           // process the remaining instructions
           processInstructions(allNonNoopInstructions, null, out);
           
           if (allNonNoopInstructions.size()+allNoopInstructions.size() == 0) {
              out.append(NO_INSTRUCTIONS_TEXT).append(NEWLINE);
           }
           
          }
          catch (Exception ex) {
              out.append("Failed to process remote diagnostics instructions. Caused by: ").append(ex.toString()).append(NEWLINE);
          }
          finally {
              // Because the return is in finally, the caller always receives the buffer, even when
              // a Throwable not caught above is thrown; that Throwable is then discarded.
              return out.toString();
          }
    }
   
    private void logRemoteDiagnosticsProcessingMessage(String timestamp) 
    {
       StringBuffer output = new StringBuffer();
       output.append(NEWLINE).append("    [").append(timestamp).append("] (info) ");
       output.append("Executing remote diagnostics instructions").append(NEWLINE);
       UnblockingPrintln(output.toString());
    }

    
    /**
     * Changes the parsed instructions in place. For each setup instruction the two file-only
     * parameters are removed after being reported, so the later setup call sees neither and keeps
     * the current status file and count.
     */
    private void warnAboutNoops(ArrayList list, StringBuffer out) 
    {
       for (int i = 0; i < list.size(); i++) {
           InstructionsFileParser.Instruction instr = (InstructionsFileParser.Instruction) list.get(i);
          
           if (instr.getInstructionName().equals("setup")) 
           {
              HashMap params = instr.getParameters();
              if ((params != null)) 
              {
                 if (params.containsKey("processInstructionsFileCount"))
                      out.append("*** '").append("processInstructionsFileCount").append("' is ignored in remote diagnostics").append(NEWLINE);
                 if (params.containsKey("statusFilePath"))
                      out.append("*** '").append("statusFilePath").append("' is ignored in remote diagnostics").append(NEWLINE);
                 params.remove("processInstructionsFileCount");
                 params.remove("statusFilePath");
              }
           }
       }
    }

    /**
     * Splits parsed instructions by target. true selects valid instructions for the manager's own
     * subsystem; false selects everything else, including every syntactically invalid line, so
     * each instruction lands in exactly one list.
     */
    private ArrayList extractInstructions(ArrayList instructions, boolean onlyDiagnonsticsSysInstructions) 
    {
       ArrayList result = new ArrayList();
       for (int i = 0; i < instructions.size(); i++) {
           InstructionsFileParser.Instruction instr = (InstructionsFileParser.Instruction) instructions.get(i);
          
           if (!instr.isSyntaxOK()) 
           {
               if (!onlyDiagnonsticsSysInstructions)
               {
                  result.add(instr);
               }
           }
           else
           {
              boolean instructionForDiagnosticsSys = instr.getSubsystemName().equals("sonic.diagnostics");
              if (   (onlyDiagnonsticsSysInstructions && instructionForDiagnosticsSys) 
               || (!onlyDiagnonsticsSysInstructions && !instructionForDiagnosticsSys))
              {
                 result.add(instr);
              }
           }
       }
       return result;
    }
      
    /**
     * Executes instructions in list order. Output goes either straight to out, in one fresh buffer
     * per instruction, or into theOutput, which is shared by all instructions; each caller passes
     * exactly one of the two.
     */
    private void processInstructions(ArrayList list, PrintWriter out, StringBuffer theOutput) throws Exception
    {
       for (int i = 0; i < list.size(); i++) {
           InstructionsFileParser.Instruction instruction = (InstructionsFileParser.Instruction) list.get(i);
          
           if (!instruction.isSyntaxOK()) {
              if (out != null)
              {
                 out.println("*** Invalid syntax: " + instruction.getInstructionLine() + NEWLINE);
              }
              else if (theOutput != null)
              {
                 theOutput.append("*** Invalid syntax: ").append(instruction.getInstructionLine()).append(NEWLINE).append(NEWLINE);
              }
           }
           else {
              HashMap params = instruction.getParameters();
              String subsystemID = null;
              String doid = null; 
              String[] filterTags = null;
    
              if (params != null) {
                 // The addressing keys are removed from the map, so the provider's params hold
                 // only its own settings; filterTags is a comma list such as 'ssl,comm'.
                 subsystemID = (String) params.remove("subsystemID");
                 doid = (String) params.remove("doiID");
                 String filterTagsStr = (String) params.remove("filterTags");
                 filterTags = tagListToArray(filterTagsStr);
              }
    
              StringBuffer status = (theOutput != null) ? theOutput : new StringBuffer();
              appendExecStatement(instruction.getInstructionName(), doid, instruction.getSubsystemName(), subsystemID, status); 
              // The doid goes in the instance position, and the subsystem name may carry a
              // wildcard.
              executeOperation(instruction.getInstructionName(), instruction.getSubsystemName(), filterTags, subsystemID, doid, status, params);
              status.append(NEWLINE).append(NEWLINE); // new line in order to mark the separate
              
              if (out != null) {
                 out.print(status);
                 out.flush();
              }
            }
        }
    }
    
    /**
     * Header line before each instruction's output, e.g. ' - Executing dumpState in mf.util.i3'.
     */
    private static void appendExecStatement(String opname, String doname, String name, String subsystemID, StringBuffer status) {
        status.append(" - Executing ").append(opname).append(" in ").append(generateFullName(doname, name, subsystemID)).
                  append(NEWLINE);
    }
    
    // If the uniqness of the target isn't assured, we don't know who you want - so throw this exception
    private DiagnosticsException getUniquenessException(String name) {
        // Returned rather than thrown, so the caller decides where it is thrown.
        return new DiagnosticsException("A wild card is specified in the following subsystem '" + name +  
                                         "'; that requires that no doiID"
                                        + " parameter and no subsystemID parameter are specified");
    }

    
    // The utilities below are used by the reporting of the classes to the end user
    private void UnblockingPrintln(final String text) 
    {
       // create a thread
       Thread unblockedPrint = new Thread() 
       {
          // Printing runs on a daemon thread while the caller waits one second, so a blocked
          // console holds the caller for at most that second, though every message costs the full
          // second.
          public void run() {System.out.println(text);}
       };
    
       // set the thread as daemon
       unblockedPrint.setDaemon(true);
    
       // start the thread
       unblockedPrint.start();
    
       // sleep for a second
       try {Thread.sleep(1000);} catch (Exception ex) {}
    }
    
    /**
     * Renders the stack trace into memory; closing the writer flushes it into the byte stream
     * before it becomes a string in the platform default charset.
     */
    private String getThrowableStack(Throwable e)
    {
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       PrintWriter writer = new PrintWriter(baos);
       e.printStackTrace(writer);
       writer.close();   
       return baos.toString();
    }
    
    /**
     * Manual harness: after DiagnosticsManagerAccess.createManager it registers sample providers,
     * including two IDs under 'multiSubsys2' and one ID with unusual characters, then sleeps so
     * the daemon poller has time to run instructions.
     */
    public static void main(String[] args) {
        DiagnosticsManagerAccess.createManager();
    
        new TestMFComponent("sonic.ds.component",
              "16=startup," +
              "32=updates," +
              "64=pass," +
              "128=container access," +
              "256=configuration notifications," +
              "512=validation triggers," +
              "1024=all directory service access," +
              "2048=fault detection"
              ).register();
    
        new TestSubsystem("mf.ds.subsys1").register();
    
        new TestSubsystem("mf.ds.subsys2").register();
        new TestSubsystem("subsys3").register();
        new TestMultiInstSubsystem("mf.am.multiSubsys1", "i1$abc&a^").register();
        new TestMultiInstSubsystem("mf.am.multiSubsys2", "i2").register();
        new TestMultiInstSubsystem("mf.util", "i3").register();
        new TestMultiInstSubsystem("multiSubsys2", "i4").register();
        new TestMultiInstSubsystem("multiSubsys2", "i5").register();
    
        try {Thread.sleep(100);} catch (Exception ex) {};
    
        new TestSubsystem("sonic.mq.debug").register();
    
        // doSleep takes seconds: 10000 seconds is 10,000,000 ms, which still fits in an int.
        doSleep(10000);
    }
    
    // Members
    // private
    private File                        m_instructionsFile;
    /**
     * Registry mapping a name either to a provider (single instance) or to a HashMap from ID to
     * provider; register keeps each name in one form.
     */
    private HashMap                     m_subSystems;   
    /**
     * The manager's own subsystem; the poller reads its status file and repeat count.
     */
    private DiagnosticsSubsystem        m_diagnosticsSys;  
    /**
     * Maps a full name (name plus ID) to an ArrayList of DelayedRequest; the entry is removed when
     * that target registers.
     */
    private HashMap                     m_delayedTraceRequests;
    private boolean                     m_enableTests = Boolean.getBoolean("SonicDiagnosticsEnableTests");
    
    // internal classes 
    class DiagnosticsSubsystem extends AbstractDiagnosticsProvider {
        /**
         * Both fields are reset by init() on every new file version and changed only by a setup
         * instruction.
         */
        private int         m_numExecutions;
        private File        m_statusFile;    
    
        /**
         * Calls init() so the status file is set from the start; m_instructionsFile must already
         * be assigned, which the manager constructor does before creating this object.
         */
        DiagnosticsSubsystem(String subsystemName) {
            super(subsystemName);
            init();
        }
    
        void init() {
            m_statusFile = statusFileFromInstructionsFile();
            m_numExecutions = 1;
        }
    
        File getOutFile() {
            return m_statusFile;
        }
    
    
        int getNumExecutions() {
            return m_numExecutions;
        }
    
        /**
         * Stores the context returned by register; the manager calls this right after registering
         * the subsystem.
         */
        void setContext(IDiagnosticsContext ctx) {
            m_diagnosticsContext = ctx;
        }
        
        /**
         * Handles the operations that executeInProvider forwards by name. dumpState never arrives
         * here because it goes to appendStateDump, and describe is answered by the manager
         * directly.
         */
        public void executeOperation(String doiName, String opname, HashMap params, StringBuffer status) {
            if (opname.equalsIgnoreCase("setup"))
                setup(params, status);
            else if (opname.equalsIgnoreCase("describeAll"))
                DiagnosticsManager.this.describeAll(status);
            else if (opname.equalsIgnoreCase("help"))
                DiagnosticsManager.this.printHelp(status);
            else if (opname.equalsIgnoreCase("listAll"))
                DiagnosticsManager.this.listAll(status);
            else
                status.append(opname).append(" not implemented").append(NEWLINE);
        }
    
        public String describe() {
            return DiagnosticsManager.DESCRIPTION_TEXT;
        }
    
        public String[] getOperations() 
        {
            return DiagnosticsManager.OPERATIONS;
        }
    
        /**
         * Returns null for an operation name that is not in PARAM_DESCRIPTOR.
         */
        public HashMap describeParameters(String operationName) 
        {
            return (HashMap) DiagnosticsManager.PARAM_DESCRIPTOR.get(operationName);
        }
    
        /**
         * The state dump is the registration list followed by the description of every subsystem.
         */
        public void appendStateDump(String doiName, HashMap params, StringBuffer outputBuffer) 
        {
            DiagnosticsManager.this.listAll(outputBuffer);
            outputBuffer.append(NEWLINE).append(" * Diagnostics subsystem descriptions").append(NEWLINE);
            DiagnosticsManager.this.describeAll(outputBuffer);
        }
        
        /**
         * params must be non-null. A count that is not an integer throws NumberFormatException,
         * which executeInProvider reports. Both current values are echoed, so a setup with only
         * one key, or the remote path with both stripped, still shows the values in force.
         */
        private void setup(HashMap params, StringBuffer out)
        {
            String statusFilePath = (String)params.get("statusFilePath");
            if (statusFilePath != null) 
            { 
               m_statusFile = new File(statusFilePath);
            }

            String processInstructionFileCountStr = (String)params.get("processInstructionsFileCount");
            if (processInstructionFileCountStr != null) 
            { 
               m_numExecutions = (new Integer(processInstructionFileCountStr)).intValue();
            }
            out.append("statusFilePath").append(" is set to ").append(m_statusFile.getAbsolutePath()).append(NEWLINE);
            out.append("processInstructionsFileCount").append(" is set to ").append((new Integer(m_numExecutions)).toString()).append(NEWLINE);
        }
         
        /**
         * Puts the status file next to the instructions file. A relative instructions path is made
         * absolute against the working directory first, so getParent has a directory to return.
         */
        private File statusFileFromInstructionsFile()
        {
            File instFile = DiagnosticsManager.this.m_instructionsFile;
            String parentDir = (new File(instFile.getAbsolutePath())).getParent();
            return new File(parentDir, "SonicDiagnostics.status");
        }
    }
        
    
    /**
     * A queued updateTraceLevel call, captured while its target was unregistered; register replays
     * it against the newly registered provider.
     */
    class DelayedRequest {
        
        private String m_doiID;
        private String m_systemName;
        private String m_subsystemID;
        private String m_operation;
        private HashMap m_parameters;
        
        DelayedRequest(String doid,
                       String systemName,
                       String subsystemID,
                       String operation,
                       HashMap parameters) {
            m_doiID = doid;
            m_systemName = systemName;
            m_subsystemID = subsystemID;
            m_operation = operation;
            m_parameters = parameters;
        }
        
        /**
         * Runs through executeInProvider with a throwaway buffer, so the output of the replayed
         * update is not shown anywhere; executeInProvider already catches provider failures
         * itself.
         */
        void executeDelayedInProvider(IDiagnosticsProvider instance) {
           try {
              StringBuffer resultsBuffer = new StringBuffer();
              DiagnosticsManager.this.executeInProvider(instance, m_doiID, m_operation, m_parameters, resultsBuffer);
           }
           catch (Exception ex) {
               throw new DiagnosticsException("Failed to execute " + m_operation + " in " + m_systemName + ": " + ex.toString());
           }
        }
    }    
    
    /**
     * Harness provider built on the tracing base class; it records and prints the mask after each
     * update.
     */
    static class TestMFComponent extends AbstractMFComponentTracing {
        
        /**
         * The field initializer runs after the super constructor has completed.
         */
        Integer m_traceLevel = getCurrentMask();
    
        TestMFComponent(String traceName, String validTraceString) {
            super(traceName, validTraceString);
        }
    
        public void updateTraceLevel(String doiID, HashMap params, StringBuffer status) {
        
            super.updateTraceLevel(doiID, params, status);
            m_traceLevel = getCurrentMask();
            System.out.println("The current mask is " + m_traceLevel);
        }
    }
    
    /**
     * Harness single-instance provider with the tag 'comm' and four fixed object instance names
     * for listDiagnosticsInstances.
     */
    static class TestSubsystem extends AbstractDiagnosticsProvider {
        
        TestSubsystem(String name) {
            super(name);
        }
    
        public void updateTraceLevel(String doiID, HashMap params, StringBuffer status) {
        
            System.out.println("updateTraceLevel doiID " + doiID + " param " + params);
        }
    
        public String describe() {
            return "Tests single instance diagnostics providers";
        }
        
        public String[] getTags() {
            String[] tags = new String[] {"comm"};
            return tags;
        }
    
        // not multiinstance
    
        public String[] getDOInstances() {
            return new String[]{"listener-tcp://2370", "listener-tcp://2371", "sender-tcp://2370", "sender-tcp://2371" };
        }
    
        /**
         * Reached only when m_enableTests is true; params must be non-null since toString() is
         * called on it.
         */
        public void test(HashMap params, StringBuffer status) {
            status.append(m_subsystemName).append(" tested").append(params.toString());
        }
    }
    
    /**
     * Harness multi-instance provider. The ID is assigned to the inherited field after
     * super(name), and its tags let filterTags=ssl select only these providers, while
     * filterTags=comm also selects TestSubsystem.
     */
    static class TestMultiInstSubsystem extends AbstractDiagnosticsProvider {
           
       TestMultiInstSubsystem(String name, String subsystemID) {
               super(name);
       this.m_subsystemID = subsystemID;
       }
           
       public String describe() {
          return ("Tests single instance diagnostics providers");
       }
           
       public String[] getTags() {
          String[] tags = new String[] {"ssl", "comm"};  
          return tags;
       }
    
       public void test(HashMap params, StringBuffer status) {
          status.append(m_subsystemName).append(" tested").append(params.toString());
       }
    }

}
