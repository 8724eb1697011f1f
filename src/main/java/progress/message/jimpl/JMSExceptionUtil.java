package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;

/**
 * Builds the JMS exceptions that the JMS layer throws for the client's exceptions. Each one links
 * the exception it reports. Without an error code given, a client exception's error id is the
 * error code.
 */
public class JMSExceptionUtil
{
    public static JMSException createJMSException(Exception e)
    {
        return createJMSException(e == null ? null : e.getMessage(), e);
    }

    public static JMSException createJMSException(String msg, Exception e)
    {
        return createJMSException(msg, errorCode(e), e);
    }

    public static JMSException createJMSException(String msg, String errorCode, Exception e)
    {
        return link(new JMSException(msg, errorCode), e);
    }

    public static JMSSecurityException createJMSSecurityException(Exception e)
    {
        return createJMSSecurityException(e == null ? null : e.getMessage(), e);
    }

    public static JMSSecurityException createJMSSecurityException(String msg, Exception e)
    {
        return (JMSSecurityException)link(new JMSSecurityException(msg, errorCode(e)), e);
    }

    public static JMSSecurityException createJMSSecurityException(String msg, int errorCode, Exception e)
    {
        return (JMSSecurityException)link(new JMSSecurityException(msg, String.valueOf(errorCode)), e);
    }

    private static String errorCode(Exception e)
    {
        return (e instanceof EGeneralException) ? String.valueOf(((EGeneralException)e).getErrorId()) : null;
    }

    private static JMSException link(JMSException je, Exception e)
    {
        if (e != null)
            je.setLinkedException(e);
        return je;
    }
}
