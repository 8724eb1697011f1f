package progress.message.zclient;

import java.util.ArrayList;

/**
 * The byte ranges that a MAC covers, in order (e.g. the parts of a payload). Each entry is an
 * array, an offset and a length; the ranges are not copied.
 */
public class CryptoInfoLinkedList
{
  private final ArrayList m_entries = new ArrayList();

  public CryptoInfoLinkedList()
  {
  }

  public void add(byte[] data, int offset, int length)
  {
    m_entries.add(new Object[] { data, Integer.valueOf(offset), Integer.valueOf(length) });
  }
}
