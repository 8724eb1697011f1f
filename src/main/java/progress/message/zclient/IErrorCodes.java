package progress.message.zclient;

/**
 * Marks the classes that report the client's error codes (job statuses, connect failures).
 */
public interface IErrorCodes
{
}
