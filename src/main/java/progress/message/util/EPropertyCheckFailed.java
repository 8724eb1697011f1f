package progress.message.util;

/**
 * A property value that the JMS conversion rules do not let be read as the type asked for.
 */
public class EPropertyCheckFailed extends Exception
{
    public EPropertyCheckFailed(String msg)
    {
        super(msg);
    }
}
