package progress.message.zclient;

/**
 * Looks up the client's message strings. The strings are not held in this build, so each lookup
 * gives its key.
 */
public class prAccessor
{
    public static String getString(String key)
    {
        return key;
    }
}
