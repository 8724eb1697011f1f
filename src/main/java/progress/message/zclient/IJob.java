package progress.message.zclient;

/** Something a caller waits on until the broker answers (Job). */
public interface IJob
{
    int getStatus();

    void setStatus(int status);
}
