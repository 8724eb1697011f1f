package progress.message.zclient;

/** A channel the sender takes mgrams from (ConnectionInfo). */
public interface IDispatchable
{
}
