package com.bradetec.sdf;

import java.util.HashMap;

/**
 * A subsystem that registers with the IDiagnosticsManager and carries out the diagnostics
 * operations addressed to its name. Results are appended to the given status buffer as
 * human-readable text.
 */
public interface IDiagnosticsProvider
{
    /**
     * Returns the name of the subsystem, under which the provider is registered.
     * @return subsystem name
     */
    String getSubsystemName();

    /**
     * Returns the ID of this instance of a multi-instance subsystem.
     * @return the instance ID, or null for a single-instance subsystem
     */
    String getSubsystemID();

    /**
     * Returns description of the diagnosable object.
     * @return a concise description, or null if no description can be given
     */
    String describe();

    /**
     * Returns the operations provided.
     * @return the names of the operations
     */
    String[] getOperations();

    /**
     * Returns the parameters of an operation, mapped from parameter name to description.
     * @param operation name of an operation from getOperations()
     * @return the parameter descriptions; an empty map when the operation has none
     */
    HashMap describeParameters(String operation);

    /**
     * Returns one or more tags with which the diagnosable object may be categorized.
     * @return the tags, or null
     */
    String[] getTags();

    /**
     * Returns the IDs of the diagnosable object instances of this provider.
     * @return the instance IDs, or null if none are known
     */
    String[] getDOInstances();

    /**
     * Changes the trace level.
     * @param doiName diagnosable object instance, may be null
     * @param parameters parameter names and values
     * @param status receives the result
     */
    void updateTraceLevel(String doiName, HashMap parameters, StringBuffer status);

    /**
     * Appends the current trace level to the status.
     * @param doiName diagnosable object instance, may be null
     * @param parameters parameter names and values
     * @param status receives the result
     */
    void showTraceLevel(String doiName, HashMap parameters, StringBuffer status);

    /**
     * Dumps the state of the subsystem.
     * @param doiName diagnosable object instance, may be null
     * @param parameters parameter names and values
     * @param status receives the result
     */
    void appendStateDump(String doiName, HashMap parameters, StringBuffer status);

    /**
     * Runs the test operation of the subsystem.
     * @param parameters parameter names and values
     * @param status receives the result
     */
    void test(HashMap parameters, StringBuffer status);

    /**
     * Executes any other operation on an instance of the subsystem.
     * @param doiName diagnosable object instance, may be null
     * @param opname name of the operation
     * @param parameters parameter names and values
     * @param status receives the result
     */
    void executeOperation(String doiName, String opname, HashMap parameters, StringBuffer status);
}
