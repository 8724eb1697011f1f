package com.bradetec.blackbird.evs.nio.nwlink.http;

/**
 * Message texts of the HTTP network links. The key is the text itself, and no translation is
 * held, so the key is returned.
 */
public final class prAccessor
{
    private prAccessor()
    {
    }

    public static String getString(String key)
    {
        return key;
    }
}
