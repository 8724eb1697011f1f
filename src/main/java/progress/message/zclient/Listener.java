package progress.message.zclient;

import progress.message.util.DebugState;

/**
 * The thread that reads the mgrams of a connection from the socket. run() calls threadMain().
 */
public abstract class Listener extends Thread
{
    public boolean DEBUG = false;
    public boolean CALLBACK = false;
    public int debugFlags = 0;
    private String m_debugName;

    protected final Connection m_conn;

    protected Listener(String name, Connection conn)
    {
        super(name);
        m_conn = conn;
        setDaemon(true);
        m_debugName = name;
        DEBUG = DebugState.isDebugOn(name);
        debugFlags = DebugState.getDebugFlags(name);
        CALLBACK = DebugState.isCallbackOn(name);
    }

    public void run()
    {
        try {
            threadMain();
        } catch (Throwable t) {
            if (DEBUG)
                debug("thread ended: " + t);
        }
    }

    /** The body of the thread. */
    public abstract void threadMain() throws Exception;

    public void debug(String text)
    {
        if (DEBUG)
            DebugObject.writeDebug(m_debugName, text);
    }

    public void debugName(String name)
    {
        m_debugName = name;
    }

    public boolean checkDebugFlags(int mask)
    {
        return DEBUG && (debugFlags & mask) != 0;
    }

    public void callback(String point, int code, Object[] args)
    {
        DebugObject.writeCallback(m_debugName, point, code, args);
    }
}
