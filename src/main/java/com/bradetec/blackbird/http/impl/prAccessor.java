package com.bradetec.blackbird.http.impl;

/**
 * Message texts of the HTTP implementation. The key is the text itself, and no translation is
 * held, so the key is returned.
 */
final class prAccessor
{
    private prAccessor()
    {
    }

    static String getString(String key)
    {
        return key;
    }
}
