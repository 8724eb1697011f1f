package progress.message.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import com.bradetec.sdf.AbstractDiagnosticsProvider;

/**
 * The client's debug settings, read once from the system properties (see zclient.SessionConfig)
 * and then consulted by every debug object by its name.
 * <p>
 * A debug list (SessionConfig.DEBUG_NAME) and a callback list (SessionConfig.DEBUG_CALLBACK) are names
 * separated by commas, semicolons or blanks. In the debug list a name may carry flags as
 * name=flags (decimal, or hex with 0x), which the object tests bit by bit; a bare name has all
 * flags on. A name matches an object whose debug name is the same or starts with it and a blank
 * ("CDefaultDispatchList" matches "CDefaultDispatchList 12"); "*" matches every object.
 */
public final class DebugState
{
    /** True once any name is to be debugged; objects then pass their names to DebugObject. */
    public static boolean GLOBAL_DEBUG_ON = false;

    private static final Hashtable s_debugNames = new Hashtable();
    private static final Hashtable s_callbackNames = new Hashtable();
    private static boolean s_debugThreadName = false;
    private static int s_diagnosticLevel = 0;
    private static boolean s_registered = false;

    private DebugState() {}

    /**
     * Adds the names (and flags) of a debug list.
     */
    public static synchronized void parse(String list)
    {
        if (list == null)
            return;
        StringTokenizer st = new StringTokenizer(list, ",; \t");
        while (st.hasMoreTokens()) {
            String entry = st.nextToken();
            int flags = -1;
            int eq = entry.indexOf('=');
            if (eq >= 0) {
                String f = entry.substring(eq + 1);
                entry = entry.substring(0, eq);
                try {
                    flags = f.startsWith("0x") || f.startsWith("0X")
                        ? (int) Long.parseLong(f.substring(2), 16) : Integer.parseInt(f);
                } catch (NumberFormatException e) {
                    flags = -1;
                }
            }
            if (entry.length() > 0) {
                s_debugNames.put(entry, Integer.valueOf(flags));
                GLOBAL_DEBUG_ON = true;
            }
        }
    }

    /**
     * Adds the names of a callback list.
     */
    public static synchronized void parseCallbacks(String list)
    {
        if (list == null)
            return;
        StringTokenizer st = new StringTokenizer(list, ",; \t");
        while (st.hasMoreTokens()) {
            s_callbackNames.put(st.nextToken(), Boolean.TRUE);
            GLOBAL_DEBUG_ON = true;
        }
    }

    /** Whether the object of this debug name writes debug output. */
    public static boolean isDebugOn(String name)
    {
        return lookup(s_debugNames, name) != null;
    }

    /** The debug flags of the object of this debug name; 0 when it is not debugged. */
    public static int getDebugFlags(String name)
    {
        Integer flags = (Integer) lookup(s_debugNames, name);
        return flags == null ? 0 : flags.intValue();
    }

    /** Whether the object of this debug name reports its callbacks. */
    public static boolean isCallbackOn(String name)
    {
        return lookup(s_callbackNames, name) != null;
    }

    private static Object lookup(Hashtable table, String name)
    {
        if (name == null || table.isEmpty())
            return null;
        Object v = table.get(name);
        if (v == null) {
            int blank = name.indexOf(' ');
            if (blank > 0)
                v = table.get(name.substring(0, blank));
        }
        return v != null ? v : table.get("*");
    }

    /** Whether debug lines name the thread that writes them. */
    public static void setDebugThreadName(boolean on)
    {
        s_debugThreadName = on;
    }

    public static boolean getDebugThreadName()
    {
        return s_debugThreadName;
    }

    /** The level of connection diagnostics (messaging.diagnosticLevel). */
    public static void setDiagnosticLevel(int level)
    {
        s_diagnosticLevel = level;
    }

    /**
     * Registers, once, the client's diagnostics provider "messaging.client" with the diagnostics
     * manager; its dumpState writes these settings to the state file.
     */
    public static synchronized void registerSonicDiagnostics()
    {
        if (s_registered)
            return;
        s_registered = true;
        new ClientDiagnostics().register();
    }

    /** These settings as text, a line each. */
    static synchronized String describeState()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("GLOBAL_DEBUG_ON=").append(GLOBAL_DEBUG_ON).append('\n');
        sb.append("debug names:");
        for (Enumeration e = s_debugNames.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            sb.append(' ').append(name).append("=0x").append(Integer.toHexString(((Integer) s_debugNames.get(name)).intValue()));
        }
        sb.append("\ncallback names:");
        for (Enumeration e = s_callbackNames.keys(); e.hasMoreElements();)
            sb.append(' ').append(e.nextElement());
        sb.append("\ndebug thread name=").append(s_debugThreadName);
        sb.append("\ndiagnostic level=").append(s_diagnosticLevel);
        return sb.toString();
    }

    static final class ClientDiagnostics extends AbstractDiagnosticsProvider
    {
        ClientDiagnostics()
        {
            super("messaging.client");
        }

        public String describe()
        {
            return "Debug settings of the messaging client (names debugged, callbacks, diagnostic level)";
        }

        public void appendStateDump(String containerName, HashMap parameterAndValues, StringBuffer returnValues)
        {
            m_stateDescription = describeState();
            super.appendStateDump(containerName, parameterAndValues, returnValues);
        }
    }
}
