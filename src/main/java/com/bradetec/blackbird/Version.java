package com.bradetec.blackbird;

/**
 * Version of the network link library. The full version travels in the tunneling parameters
 * header, which is split on ',' and '=', so it holds neither.
 */
public final class Version
{
    /** Release name */
    static final String RELEASE_NAME = "1.0.0";

    /** Build number */
    static final int BUILD_NUMBER = 1;

    private Version()
    {
    }

    /**
     * @return release name and build number, e.g. "1.0.0 build 1"
     */
    public static String getFullVersion()
    {
        return RELEASE_NAME + " build " + BUILD_NUMBER;
    }
}
