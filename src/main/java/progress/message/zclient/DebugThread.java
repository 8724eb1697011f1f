package progress.message.zclient;

import progress.message.util.DebugState;

/**
 * Base of the connection's Listener and Sender threads: the debug members of DebugObject for a
 * thread, looked up under the thread's name. run() calls threadMain().
 */
public abstract class DebugThread extends Thread
{
    public boolean DEBUG = false;
    public boolean CALLBACK = false;
    public int debugFlags = 0;

    protected final Connection m_conn;

    protected DebugThread(String name, Connection conn)
    {
        super(name);
        m_conn = conn;
        setDaemon(true);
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
            DebugObject.writeDebug(getName(), text);
    }

    public boolean checkDebugFlags(int mask)
    {
        return DEBUG && (debugFlags & mask) != 0;
    }

    public void callback(String point, int code, Object[] args)
    {
        DebugObject.writeCallback(getName(), point, code, args);
    }
}
