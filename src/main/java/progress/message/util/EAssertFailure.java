package progress.message.util;

/**
 * An internal state that the code holds for impossible. Unchecked, as it is thrown where no
 * throws clause names it.
 */
public class EAssertFailure extends RuntimeException
{
    public EAssertFailure(String msg)
    {
        super(msg);
    }

    public EAssertFailure(Throwable cause)
    {
        super(cause);
    }

    public EAssertFailure(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
