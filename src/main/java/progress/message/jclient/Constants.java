package progress.message.jclient;

/**
 * Values of the connection factory settings.
 */
public interface Constants
{
    /** ASYNCHRONOUS_DELIVERY_MODE: each delivery mode decides whether a send waits for the broker. */
    Integer ASYNC_DELIVERY_MODE_DEFAULT = new Integer(0);

    /** ASYNCHRONOUS_DELIVERY_MODE: sends wait for the broker unless NON_PERSISTENT_ASYNC. */
    Integer ASYNC_DELIVERY_MODE_DISABLED = new Integer(1);

    /** ASYNCHRONOUS_DELIVERY_MODE: sends do not wait for the broker unless NON_PERSISTENT_SYNC. */
    Integer ASYNC_DELIVERY_MODE_ENABLED = new Integer(2);
}
