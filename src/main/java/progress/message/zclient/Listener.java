package progress.message.zclient;

/**
 * The thread that reads the mgrams of a connection from the socket. run() calls threadMain().
 */
public abstract class Listener extends DebugThread
{
    protected Listener(String name, Connection conn)
    {
        super(name, conn);
    }
}
