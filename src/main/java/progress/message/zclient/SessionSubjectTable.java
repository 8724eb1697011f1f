package progress.message.zclient;

/**
 * The subject space of a connection: subject patterns bound to the message handlers
 * (HandlerIHandlerContainer) that take the messages published on them.
 */
public class SessionSubjectTable extends SubjectSpace
{
}
