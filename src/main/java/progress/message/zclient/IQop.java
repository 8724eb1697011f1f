package progress.message.zclient;

/**
 * The quality of protection that the broker set for a subject, as the client's QoP cache holds
 * it: a protection level (SecurityLogic.PROTECTION_*).
 */
public interface IQop
{
  byte getProtection();
}
