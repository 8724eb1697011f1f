package progress.message.msg;

/**
 * Access to a database mgram (type 29, broker side).
 */
public interface ISaverOpHandle
{
}
