package progress.message.zclient;

/** The subject and body of a message (Message). */
public interface IMessage
{
    ISubject getSubject();

    boolean isSubjectSet();

    /** The body array; only the first getRawBodyLength() bytes are used. */
    byte[] getRawBody();

    int getRawBodyLength();

    /** Size of the message in bytes. */
    int length();
}
