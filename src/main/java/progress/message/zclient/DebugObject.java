package progress.message.zclient;

import progress.message.util.DebugState;

/**
 * Base of the client objects that write debug output. An object is debugged when its debug name
 * is in the debug list of DebugState (see SessionConfig); the name is given to the constructor,
 * or later to debugName. A null name leaves debugging off.
 */
public class DebugObject
{
    /** True when this object writes debug lines. */
    public boolean DEBUG = false;
    /** True when this object reports its callbacks. */
    public boolean CALLBACK = false;
    /** Debug flags of this object, tested bit by bit by checkDebugFlags. */
    public int debugFlags = 0;

    private String m_debugName = null;

    public DebugObject()
    {
    }

    public DebugObject(String name)
    {
        if (name != null)
            debugName(name);
    }

    /**
     * Sets the debug name and looks up the debug settings for it.
     */
    public void debugName(String name)
    {
        m_debugName = name;
        DEBUG = DebugState.isDebugOn(name);
        debugFlags = DebugState.getDebugFlags(name);
        CALLBACK = DebugState.isCallbackOn(name);
    }

    /**
     * True when debugging is on and any of the bits of mask is set in the debug flags.
     */
    public boolean checkDebugFlags(int mask)
    {
        return DEBUG && (debugFlags & mask) != 0;
    }

    /** Writes a debug line when debugging is on. */
    public void debug(String text)
    {
        if (DEBUG)
            DebugObject.writeDebug(m_debugName, text);
    }

    /**
     * Reports a callback point: the name of the point, its code and its arguments.
     */
    public void callback(String point, int code, Object[] args)
    {
        DebugObject.writeCallback(m_debugName, point, code, args);
    }

    static void writeDebug(String name, String text)
    {
        StringBuffer sb = new StringBuffer();
        sb.append('[').append(name == null ? "?" : name);
        if (DebugState.getDebugThreadName())
            sb.append(" (").append(Thread.currentThread().getName()).append(')');
        sb.append("] ").append(text);
        System.err.println(sb.toString());
    }

    static void writeCallback(String name, String point, int code, Object[] args)
    {
        StringBuffer sb = new StringBuffer("callback ").append(point).append(' ').append(code);
        if (args != null)
            for (int i = 0; i < args.length; i++)
                sb.append(i == 0 ? ": " : ", ").append(args[i]);
        writeDebug(name, sb.toString());
    }
}
