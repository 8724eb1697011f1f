package com.bradetec.sdf;

import java.io.IOException;

/**
 * Provides access to a state dump file.
 */
public interface IStateWriter 
{
    /**
     * Writes a message to the file.
     * @param message message to write
     */
    void write(String message)
        throws IOException;

    /**
     * Returns the name of the state file.
     * @return name of state file.
     */
    String getFilePath();
    
    /**
     * Closes this state dump file.
     */
    void close();
}
