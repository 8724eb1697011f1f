package progress.message.jimpl;

/** Told when a session of a server session pool has delivered its message and may go back. */
public interface IServerSessionReleaseListener
{
    void okToClose(Session session);
}
