package com.bradetec.blackbird.http.impl;

/**
 * Switches of the HTTP implementation.
 */
final class HTTPConstants
{
    /** prints what the HTTP messages read and write */
    static final boolean DEBUG = false;

    private HTTPConstants()
    {
    }
}
