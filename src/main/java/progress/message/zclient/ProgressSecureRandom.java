package progress.message.zclient;

import java.security.SecureRandom;

/**
 * The one SecureRandom that the client uses for tracking numbers, ids, nonces and message keys.
 */
public final class ProgressSecureRandom
{
  private static SecureRandom s_random = null;

  private ProgressSecureRandom()
  {
  }

  public static synchronized SecureRandom theSecureRandom()
  {
    if (s_random == null)
      s_random = new SecureRandom();
    return s_random;
  }
}
