package progress.message.msg.v26;

import progress.message.zclient.IMessageProtection;

/**
 * The dynamic header of a secure mgram: the same fields, with the message protection that
 * encrypts and MACs the mgram.
 */
public class SecureDynamicHeader extends DynamicHeader
{
    private IMessageProtection m_mp;

    public SecureDynamicHeader(Mgram mgram, IMessageProtection mp) {
        super(mgram);
        m_mp = mp;
    }

    SecureDynamicHeader(Mgram mgram, IMessageProtection mp, DynamicHeader from) {
        super(mgram, from);
        m_mp = mp;
    }

    public IMessageProtection getMessageProtection() { return m_mp; }

    public DynamicHeader getSecureDynamicHeader(IMessageProtection zc) {
        m_mp = zc;
        return this;
    }

    /** A non-secure header keeps no key, digest, pad or security attribute. */
    public DynamicHeader getNonSecureDynamicHeader() {
        DefaultDynamicHeader dh = new DefaultDynamicHeader(m_mgram, this);
        dh.m_security = 0;
        dh.m_messagePad = 0;
        dh.m_messageKey = null;
        dh.m_digest = null;
        return dh;
    }

    protected DynamicHeader copy(Mgram mgram) { return new SecureDynamicHeader(mgram, m_mp, this); }
}
