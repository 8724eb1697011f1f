package progress.message.zclient;

/**
 * The release of the client: its major and minor version numbers (SessionConfig).
 */
public final class Version
{
    public static final String RELEASE_NAME = SessionConfig.MAJOR_VERSION + "." + SessionConfig.MINOR_VERSION;

    private Version()
    {
    }
}
