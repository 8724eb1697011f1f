package progress.message.zclient;

/**
 * What a client tells a load balancing broker about itself: its local host and port, its JMS
 * client id and the application's client data string (the "clientData" connection property).
 * getClientPreferences() is the string that the CLIENT_HELLO carries when load balancing is on.
 */
public class ClientData
{
  private final String m_localHost;
  private final int m_localPort;
  private final String m_clientID;
  private final String m_clientData;

  public ClientData(String localHost, int localPort, String clientID, String clientData)
  {
    m_localHost = localHost;
    m_localPort = localPort;
    m_clientID = clientID;
    m_clientData = clientData;
  }

  /** "host=…;port=…;clientID=…;clientData=…"; an unset value is empty. */
  public String getClientPreferences()
  {
    return "host=" + value(m_localHost) + ";port=" + m_localPort +
      ";clientID=" + value(m_clientID) + ";clientData=" + value(m_clientData);
  }

  private static String value(String s) { return s == null ? "" : s; }

  public String toString() { return getClientPreferences(); }
}
