package progress.message.jclient;

/**
 * Told of each change of the state of a connection.
 */
public interface ConnectionStateChangeListener
{
    /**
     * @param state 0 connected, 1 reconnecting, 2 dropped, 3 closed
     */
    void connectionStateChanged(int state);
}
