package progress.message.util;

/**
 * Destinations that name an HTTP or HTTPS URL: messages sent to them go out through the broker's
 * HTTP routing, under the routing name SONIC_HTTP unless the destination gives one.
 */
public final class DraDestUtil
{
    /** The routing name of the HTTP outbound routing. */
    public static final String SONIC_HTTP = "HTTP";

    private DraDestUtil() {}

    /** Whether the destination name is an http:// or https:// URL. */
    public static boolean isHttpOrHttps(String destName)
    {
        return destName != null
            && (destName.regionMatches(true, 0, "http://", 0, 7) || destName.regionMatches(true, 0, "https://", 0, 8));
    }
}
