package progress.message.zclient;

import progress.message.client.ESecurityGeneralException;

/**
 * Message protection (QoP) of a connection: encryption with the session key, MACs with the session,
 * digest or message key, and the key derivation from the handshake's master secret. It is made by
 * com.bradetec.security.pcs.AbstractCipherSuite once the handshake enabled QoP security.
 */
public interface IMessageProtection
{
  /** Prepares the cipher; mode is javax.crypto.Cipher.ENCRYPT_MODE or DECRYPT_MODE. */
  void init(int mode, byte[] key);

  boolean isSonicCipherSuite();

  byte[] generateSessionKey(byte[] masterSecret, int keyBits) throws ESecurityGeneralException;

  byte[] generateDigestKey(byte[] masterSecret) throws ESecurityGeneralException;

  int getSecretKeyLength();

  int getHashSize();

  /** The length of the cipher's output for an input of the given length. */
  int getOutputSize(int inputLength);

  void encryptWithSessionKey(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
    throws ESecurityGeneralException;

  void decryptWithSessionKey(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
    throws ESecurityGeneralException;

  /** MACs the listed ranges with the key into mac[macOffset..macOffset+macLength). */
  void mac(byte[] key, int keyOffset, int keyLength, CryptoInfoLinkedList data,
           byte[] mac, int macOffset, int macLength) throws ESecurityGeneralException;

  void mac(byte[] key, int keyOffset, int keyLength, byte[] data, int dataOffset, int dataLength,
           byte[] mac, int macOffset, int macLength) throws ESecurityGeneralException;

  boolean verifyMac(byte[] key, int keyOffset, int keyLength, CryptoInfoLinkedList data,
                    byte[] mac, int macOffset, int macLength) throws ESecurityGeneralException;

  boolean verifyMac(byte[] key, int keyOffset, int keyLength, byte[] data, int dataOffset, int dataLength,
                    byte[] mac, int macOffset, int macLength) throws ESecurityGeneralException;
}
