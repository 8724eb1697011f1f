package progress.message.jclient;

/**
 * The JMS delivery modes (PERSISTENT, NON_PERSISTENT) and the client's own. The added modes are
 * compared by value only; they differ from each other and from the two JMS modes.
 */
public interface DeliveryMode extends javax.jms.DeliveryMode
{
  /** Non-persistent, each send waits for the broker's ack. */
  int NON_PERSISTENT_SYNC = 3;

  /** Non-persistent, sends do not wait for the broker. */
  int NON_PERSISTENT_ASYNC = 4;

  /** Non-persistent, replicated to the standby broker of a fault tolerant pair. */
  int NON_PERSISTENT_REPLICATED = 5;

  /** Non-persistent, and dropped first when the destination is blocked. */
  int DISCARDABLE = 6;
}
