package com.bradetec.sdf;

import java.util.HashMap;

/**
 * Keeps the recent history of a provider's state in a fixed ring of provider objects, for
 * state dumps.
 */
public interface IDiagnosticsHistoryTracker
{
    /**
     * Returns the next provider object of the ring, time stamped, for the caller to fill in.
     * @return the provider object that now holds the newest entry
     */
    Object getHistoryItem();

    /**
     * Appends the history, oldest first, with formatted times.
     * @param buffer receives the history
     */
    void appendHistory(StringBuffer buffer);

    /**
     * Appends the history, oldest first.
     * @param buffer receives the history
     * @param formatted true for formatted times, false for milliseconds
     */
    void appendHistory(StringBuffer buffer, boolean formatted);

    /**
     * Appends one "key value" line per map entry.
     * @param map entries to append
     * @param buffer receives the lines
     */
    void appendMap(HashMap map, StringBuffer buffer);
}
