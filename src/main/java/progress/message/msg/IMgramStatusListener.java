package progress.message.msg;

/**
 * Told how far the reading of an mgram has come (0 before the version byte, 1 after it).
 */
public interface IMgramStatusListener
{
    public void setStatus(byte status);
}
