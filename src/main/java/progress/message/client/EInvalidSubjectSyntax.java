package progress.message.client;

/**
 * Thrown for a subject string that breaks the subject syntax.
 */
public class EInvalidSubjectSyntax extends EGeneralException
{
    public EInvalidSubjectSyntax(String msg)
    {
        super(0, msg);
    }
}
