package progress.message.zclient;

/** Resolves an outstanding job after a reconnect, e.g. by sending its mgram again. */
public interface IJobResolver
{
    void resolveJob(Job job);
}
