package com.bradetec.sdf;

import java.util.HashMap;

/**
 * This provides access to the Diagnostics registry.
 */
public interface IDiagnosticsManager extends IDiagnosticsConstants
{
    /**
     * Registers the provider with the diagnostics's service. The returned context can be used by the
     * provider to access the diagnostic's service such as tracing and state dumping.
     *
     * @param provider
     *            the diagnostic provider that is to be register with this diagnostic's service.
     * @return a context unique to this provider.
     */
    IDiagnosticsContext register(IDiagnosticsProvider provider);


    /**
     * Executes the operation with the given parameters. The result is available in sb.
     *
     * @param className
     *            class of the target
     * @param operation
     *            operation to be executed
     * @param parameterList
     *            list of parameters
     * @param transport
     *            method of communicating
     * @param extra
     *            an optional single string arg needed for some transport mechanisms
     * @param sb
     *            contains return values for each execution
     * @param messageAttributes
     *            any additional information needed to identify the source, etc.
     */
    void executeOperation(String className, String operation, String[] parameterList, String transport, String extra,
            StringBuffer sb, HashMap messageAttributes);


    /**
     * Executes the operation with the given parameters. This is a simplified form of executeOperation.
     *
     * @param className
     *            class of the target
     * @param operation
     *            operation to be executed
     * @param sb
     *            contains return values for each execution
     * @param messageAttributes
     *            any additional information needed to identify the source, etc.
     */
    void executeOperation(String className, String operation, StringBuffer sb, HashMap messageAttributes);


    /**
     * Gets a list of registration information.
     *
     * @return the registration information
     */
    HashMap getRegistrationList();
    
    /**
     * Executes a list of diagnostics commands.
     * 
     * @param diagnosticsCommands a list of diagnostics commands
     * @return the result of executing the diagnosticsCommands
     */
    String executeDiagnosticsInstructions(String diagnosticsCommands);
}
