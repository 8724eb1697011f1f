/*
 * Keeps a fixed ring of caller-supplied objects that are handed out in turn, and stamps each slot
 * with the wall-clock time as it goes out. It renders the slots as text from oldest to newest.
 * getHistoryItem advances a shared pointer and a running count under the object's lock, and
 * appendHistory reads both under the same lock to decide where the listing starts and how many
 * slots to print. Callers fill in the returned object after receiving it, so each printed line
 * shows the object's current toString.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/*
 * History tracker object.
 * Keeps a fixed-size ring of provider objects; each object is
 * timestamped when it is handed out by getHistoryItem, and the oldest
 * slot is reused once the ring is full.
 */

public final class DiagnosticsHistoryTracker implements IDiagnosticsHistoryTracker, IDiagnosticsConstants
{

    /**
     * One formatter is shared by all trackers; formatTime locks on it because SimpleDateFormat
     * keeps mutable state and is not thread-safe.
     */
    private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    
    static
    {
        SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
    }
    
    public static void main(String[] args) throws Exception
    {
        StringBuffer buffer;
        TestItem[]   items;
        DiagnosticsHistoryTracker mytest;
        
        items =  new TestItem[20];
        
        for( int inx=0; inx < 20; inx++)
        {
            items[inx] = new DiagnosticsHistoryTracker.TestItem();
        }
   
        mytest = new DiagnosticsHistoryTracker("My Tracker", items);
        
        TestItem item;
        
        // 59 hand-outs over 20 slots wrap the ring twice, leaving the pointer at 19 and the count
        // above the ring size, so the listing starts at slot 19 and prints values 39 through 58 in
        // order.
        for( int inx = 0; inx < 59; inx++ )
        {
            item = (TestItem)mytest.getHistoryItem();
            item.m_value = (new Integer(inx)).toString();
        }
    
        buffer = new StringBuffer();
        
        mytest.appendHistory(buffer, true);
        
        System.out.println( buffer );
        
    }


    private HistoryItem[] m_history;
    
    private int m_currentPointer;
    private String m_label;
    /**
     * Counts every hand-out ever made, with no cap at the ring size; appendHistory uses it to tell
     * whether the ring has wrapped.
     */
    private long m_itemCounter;
    
    
    DiagnosticsHistoryTracker( String  label, Object[] providerObjects )
    {
        m_label = label;
        m_itemCounter = 0;
        m_currentPointer = 0;
        
        int size = providerObjects.length;
        
        // The ring size equals the number of provider objects; with an empty array, slot 0 does
        // not exist for getHistoryItem.
        m_history = new HistoryItem[size];
        
        for( int inx=0; inx < size; inx++)
        {
            m_history[inx] = new HistoryItem( providerObjects[inx] );
        }
    }
    
    public synchronized Object getHistoryItem()
    {
        Object obj = m_history[m_currentPointer].getProviderObject();
        m_history[m_currentPointer].setTimestamp();
        
        // The pointer wraps to 0 after the last slot, so once the ring is full it always names the
        // oldest slot, which is also the next one to reuse.
        m_currentPointer = (m_currentPointer + 1) % m_history.length;
        m_itemCounter++;
        
        return obj;
    }
    
    public synchronized void appendHistory(StringBuffer buffer)
    {
        appendHistory(buffer, true);
    }
    
    public synchronized void appendHistory(StringBuffer buffer, boolean formatted)
    {
        buffer.append(NEWLINE + m_label);
        
        if( m_itemCounter == 0 )
        {
            buffer.append(" *** No items ***" + NEWLINE);
            return;
        }
        
        buffer.append(NEWLINE);
        
        int inx;
        int max;
        long timestamp;
        
        // Before wrapping, only slots 0 to count-1 were used, so 5 hand-outs over 20 slots print
        // slots 0 to 4; after wrapping, all slots print, starting at the pointer.
        if( m_itemCounter <= m_history.length )
        {
            inx = 0;
            max = (int)m_itemCounter;
        }
        else
        {
            inx = m_currentPointer;
            max = m_history.length;
        }
        
        String timepart;
        
        for( int i = 0; i < max; i++ )
        {
        
            timestamp = m_history[inx].getTimestamp();
            
            if( formatted )
            {
                timepart = formatTime(timestamp) + " ";
            }
            else
            {
                // Unformatted output is the raw millisecond count since the epoch.
                timepart = timestamp + "UTC ";
            }
            
            buffer.append(timepart + m_history[inx].getProviderObject() + NEWLINE);
            
            inx = (inx+1) % m_history.length;
        }
       
    }

    private static String formatTime(long t)
    {
        String ret;
        
        synchronized (SIMPLE_DATE_FORMAT)
        {
            ret = SIMPLE_DATE_FORMAT.format( new Date(t) );
        }
        
        return ret;
    }
    
    /**
     * Writes one line per map entry, as key, a space and the value, in the map's iteration order,
     * then a dashed separator line; the tracker's own state is not read.
     */
    public void appendMap(HashMap map, StringBuffer buffer )
    {
        Object key;
        Object val;
        
        for( Iterator it = map.keySet().iterator(); it.hasNext(); )
        {
            key = it.next();
            
            val = map.get(key);
            
            buffer.append(key).append(" ").append(val).append(NEWLINE);
        }
        buffer.append("------------------------------------------" + NEWLINE);
    }
    
    static class TestItem
    {
        String m_value;
        
        public String toString()
        {
            return m_value;
        }
    }
    

    private class HistoryItem
    {
        private Object m_providerObject;
        private long    m_timestamp;
        
        HistoryItem(Object obj)
        {
            m_providerObject = obj;
        }
                
        Object getProviderObject()
        {
            return m_providerObject;
        }

        long getTimestamp()
        {
            return m_timestamp;
        }
        
        void setTimestamp()
        {
            m_timestamp = System.currentTimeMillis();
        }
    }

}
