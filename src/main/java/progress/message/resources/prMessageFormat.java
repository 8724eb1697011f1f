/*
 * A static helper with no instances: format hands pattern and arguments to MessageFormat, where an
 * apostrophe quotes text.
 */
package progress.message.resources;

import java.text.MessageFormat;

/**
 * Formats message patterns ({0}, {1}, ...) with java.text.MessageFormat.
 */
public final class prMessageFormat
{
    private prMessageFormat()
    {
    }

    public static String format(String pattern, Object[] args)
    {
        return MessageFormat.format(pattern, args);
    }
}
