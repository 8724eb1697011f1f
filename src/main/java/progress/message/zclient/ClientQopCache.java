package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.LinkedHashMap;
import java.util.Map;

import progress.message.msg.IMgram;

/**
 * The protection levels that the broker told the client for the subjects it publishes to, used
 * by Connection.getInternalQop when QoP security is on. A subject that is not in the cache is
 * published with the query attributes, and the broker answers with a QoP update operation (type
 * 25, operation 26) whose payload is: int count, then count times (UTF subject, byte protection
 * level). The cache keeps the most recently used entries, up to its size.
 */
public class ClientQopCache
{
  private final int m_size;
  private final LinkedHashMap m_cache;

  public ClientQopCache(int size)
  {
    m_size = size;
    m_cache = new LinkedHashMap(16, 0.75f, true)
    {
      protected boolean removeEldestEntry(Map.Entry eldest)
      {
        return size() > m_size;
      }
    };
  }

  public synchronized IQop find(ISubject subject)
  {
    return (IQop)m_cache.get(subject.getSubjectString());
  }

  public synchronized void put(String subject, byte protection)
  {
    m_cache.put(subject, new Qop(protection));
  }

  public void handleUpdate(IMgram mgram) throws EMgramFormatError
  {
    try
    {
      ObjectInput in = mgram.getPayloadInputStreamHandle();
      int count = in.readInt();
      for (int i = 0; i < count; i++)
      {
        String subject = in.readUTF();
        put(subject, in.readByte());
      }
    }
    catch (IOException e)
    {
      EMgramFormatError fe = new EMgramFormatError("QoP update: " + e);
      fe.initCause(e);
      throw fe;
    }
  }

  private static final class Qop implements IQop
  {
    private final byte m_protection;

    Qop(byte protection) { m_protection = protection; }

    public byte getProtection() { return m_protection; }
  }
}
