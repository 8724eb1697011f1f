package progress.message.jclient;

/**
 * A channel: a resumable transfer of a large body that a message carries (the
 * channel property holds its configuration).
 */
public interface Channel
{
}
