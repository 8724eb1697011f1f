package com.bradetec.sdf;

import com.bradetec.sdf.impl.DiagnosticsManager;

/**
 * Common place to hold the instance of the Diagnostics Manager. 
 */
public class DiagnosticsManagerAccess
{

    /**
     * Returns an interface representing the Diagnostics Manager. If the manager does not exist, null is returned.
     * @return interface to a Diagnostic Manager; null is returned if none exists.
     */
    public static IDiagnosticsManager getManager()
    {
        // This read does not take m_lock. The field is null until createManager() first runs.
        return m_manager;        
    }
    
    /**
     * Creates a new Diagnostics Manager.
     * @return interface to a new Diagnostics Manager; alternatively, if an existing manager exists, that 
     * manager is returned.
     */
    public static IDiagnosticsManager createManager()
    {
        // The check and the creation share one lock, so concurrent callers all receive the same
        // single manager.
        synchronized (m_lock)
        {
            // If manager already exists, return it rather than creating a new one.
            if ( m_manager != null )
            {
                return m_manager;
            }
                
            m_manager = new DiagnosticsManager();
            return m_manager;
        }
    }
    
    /**
     * Returns an IDiagnosticsContext that is not registered with an IDiagnosticsManager. This is useful
     * in situations where diagnostics is enabled but no Diagnostics Manager exists.
     * @param provider IDiagnosticsProvider for the context
     * @return an IDiagnosticsContext that is not registered with an IDiagnosticsManager
     */
    public static IDiagnosticsContext createContext(IDiagnosticsProvider provider)
    {
        return DiagnosticsManager.createContext(provider);
    }
    
    /**
     * Lock used to make this class thread safe.
     */
    private static String m_lock = "DiagnosticsManagerAccessLock";
    
    /**
     * Interface to the Diagnostics Manager object; may be null if non exists.
     */
    private static IDiagnosticsManager  m_manager;
}
