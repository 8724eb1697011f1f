package progress.message.msg;

/**
 * Access to a replicated mgram (type 35, broker side).
 */
public interface IReplicatedMgramHandle
{
}
