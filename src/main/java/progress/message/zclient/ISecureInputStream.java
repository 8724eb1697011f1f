package progress.message.zclient;

import java.io.InputStream;

/**
 * A decrypting layer over the socket's input stream, loaded by name when QoP security is on.
 * Mgram reads an encrypted payload through it, with the session key or a message key.
 */
public interface ISecureInputStream
{
  void initSecureInputStream(InputStream in, IMessageProtection mp, byte[] buffer);

  void setMessageKey(byte[] key);

  void useSessionKey();

  /** The number of encrypted bytes (message length plus pad) that the next payload takes. */
  void bytesExpected(int count);

  InputStream getInputStream();
}
