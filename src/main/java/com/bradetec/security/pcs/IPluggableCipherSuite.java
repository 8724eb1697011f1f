package com.bradetec.security.pcs;

/**
 * The cipher suite that the connect handshake agreed on for message protection.
 */
public interface IPluggableCipherSuite
{
    /**
     * True for the client's built-in suite, false for a pluggable one.
     */
    public boolean isSonicCipherSuite();
}
