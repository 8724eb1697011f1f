package com.bradetec.security.pcs;

import progress.message.zclient.IMessageProtection;

/**
 * Base of the cipher suites, and the source of the message protection (QoP) objects that a
 * secured connection encrypts and signs its mgrams with. This build holds no cipher suite
 * implementation: only a broker that asks for message protection gets here, and it is refused.
 */
public abstract class AbstractCipherSuite implements IPluggableCipherSuite
{
    /**
     * Message protection of the built-in suite.
     */
    public static IMessageProtection getNewMessageProtectionInstance() throws EInvalidCipherSuiteException
    {
        throw new EInvalidCipherSuiteException("No message protection implementation is present");
    }

    /**
     * Message protection of the given suite.
     */
    public static IMessageProtection getNewMessageProtectionInstance(IPluggableCipherSuite suite)
        throws EInvalidCipherSuiteException
    {
        throw new EInvalidCipherSuiteException("No message protection implementation is present for " + suite);
    }
}
