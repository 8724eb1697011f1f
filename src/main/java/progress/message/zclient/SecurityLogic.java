package progress.message.zclient;

/**
 * The security byte of an mgram and how it is derived from a protection level.
 *
 * A protection level (the public attribute, as a QoP cache entry holds it) is 0 none, 1
 * integrity or 2 privacy. The security byte (the private attribute) says how the mgram is
 * protected: with the session key (digest or encryption), with a per-message key (digest, MAC of
 * the protected header, encryption), and whether it asks the broker for the subject's QoP (query).
 *
 * The logistics code says where the protection is used: 1 a client publish, 2 a per-message
 * protected (end to end) publish, 3 a reply, 4 an operation mgram that wraps another one. Only 2
 * uses the message key; the others use the session key.
 */
public final class SecurityLogic
{
  public static final byte PROTECTION_NONE = 0;
  public static final byte PROTECTION_INTEGRITY = 1;
  public static final byte PROTECTION_PRIVACY = 2;

  static final byte QUERY = 0x01;
  static final byte SKEY_DIGEST = 0x02;
  static final byte SKEY_ENCRYPTION = 0x04;
  static final byte MKEY_DIGEST = 0x08;
  static final byte MKEY_MACHEADER = 0x10;
  static final byte MKEY_ENCRYPTION = 0x20;

  private SecurityLogic()
  {
  }

  public static boolean isQuery(byte security) { return (security & QUERY) != 0; }

  public static boolean isSKeyDigest(byte security) { return (security & SKEY_DIGEST) != 0; }

  public static boolean isSKeyEncryption(byte security) { return (security & SKEY_ENCRYPTION) != 0; }

  public static boolean isMKeyDigest(byte security) { return (security & MKEY_DIGEST) != 0; }

  public static boolean isMKeyMacHeader(byte security) { return (security & MKEY_MACHEADER) != 0; }

  public static boolean isMKeyEncryption(byte security) { return (security & MKEY_ENCRYPTION) != 0; }

  /**
   * The security byte of a publish whose subject's QoP is not known yet: it asks the broker for
   * the QoP and is protected at the highest level meanwhile.
   */
  public static byte getQueryAttribs()
  {
    return (byte)(QUERY | SKEY_ENCRYPTION);
  }

  /** The protection level that a security byte gives. */
  public static byte getPubAttr(byte security)
  {
    if (isSKeyEncryption(security) || isMKeyEncryption(security))
      return PROTECTION_PRIVACY;
    if (isSKeyDigest(security) || isMKeyDigest(security) || isMKeyMacHeader(security))
      return PROTECTION_INTEGRITY;
    return PROTECTION_NONE;
  }

  /** The security byte for protection level pub used as the logistics code says. */
  public static byte AttribsFromPublic(byte logistics, byte pub) throws ESecurityInvalidLogistics
  {
    if (pub < PROTECTION_NONE || pub > PROTECTION_PRIVACY)
      throw new ESecurityInvalidLogistics("protection=" + pub);
    switch (logistics)
    {
      case 1:
      case 3:
      case 4:
        if (pub == PROTECTION_PRIVACY) return SKEY_ENCRYPTION;
        if (pub == PROTECTION_INTEGRITY) return SKEY_DIGEST;
        return 0;
      case 2:
        if (pub == PROTECTION_PRIVACY) return (byte)(MKEY_ENCRYPTION | MKEY_MACHEADER);
        if (pub == PROTECTION_INTEGRITY) return MKEY_DIGEST;
        return 0;
      default:
        throw new ESecurityInvalidLogistics("logistics=" + logistics);
    }
  }

  /**
   * The security byte for a mgram that takes its protection from another mgram's security byte,
   * e.g. a reply that is protected as its request was.
   */
  public static byte AttribsFromPrivate(byte logistics, byte security) throws ESecurityInvalidLogistics
  {
    return AttribsFromPublic(logistics, getPubAttr(security));
  }
}
