package progress.message.zclient;

import java.io.OutputStream;

/**
 * An encrypting layer over the socket's output stream, loaded by name when QoP security is on.
 * Mgram writes a session-key encrypted payload through it.
 */
public interface ISecureOutputStream
{
  void initSecureOutputStream(OutputStream out, IMessageProtection mp, byte[] buffer);

  OutputStream getOutputStream();
}
