package progress.message.msg.v26;

import progress.message.util.ArrayUtil;
import progress.message.zclient.IMessageProtection;

/**
 * The dynamic header of a non-secure mgram.
 */
public class DefaultDynamicHeader extends DynamicHeader
{
    public DefaultDynamicHeader(Mgram mgram) {
        super(mgram);
    }

    DefaultDynamicHeader(Mgram mgram, DynamicHeader from) {
        super(mgram, from);
    }

    /**
     * Sets the message length in the encoded form of a header (see DynamicHeader).
     */
    public static void setMessageLength(int len, byte[] dynamicHeader) {
        ArrayUtil.writeInt(dynamicHeader, MESSAGE_LENGTH_OFFSET, len);
    }

    public IMessageProtection getMessageProtection() { return null; }

    public DynamicHeader getSecureDynamicHeader(IMessageProtection zc) {
        return new SecureDynamicHeader(m_mgram, zc, this);
    }

    public DynamicHeader getNonSecureDynamicHeader() { return this; }

    protected DynamicHeader copy(Mgram mgram) { return new DefaultDynamicHeader(mgram, this); }
}
