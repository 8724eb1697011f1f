/*
 * Collects the settings an EVS network link reads through INetworkLinkConfig: link type,
 * endpoints, socket buffer bounds, TCP options, HTTP client timeouts and retry limits, custom HTTP
 * headers and HTTP proxy details. The client constructors start from SessionConfig defaults in the
 * private constructor and derive proxy use and credentials from the IHttpProxyConfig. They then
 * overlay values that readProperties takes from either an applet's parameters or a Hashtable. The
 * listening constructor instead takes a local address, port and backlog, and reads buffer sizes
 * and HTTP timeouts as typed objects from a Properties. After construction every getter just
 * returns stored or fixed state.
 */
package progress.message.net.evs;

import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.applet.Applet;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.zclient.SessionConfig;

public class EVSNetworkLinkConfig implements INetworkLinkConfig
{
  /**
   * Property source when no applet is set; values are looked up by name, as String for text reads
   * or as Boolean, Integer or Long for typed reads.
   */
  private Hashtable  m_props = null;
  /**
   * When non-null, applet parameters are the only property source and m_props is not consulted.
   */
  private Applet     m_applet = null;
  private boolean    m_isStringProps;
  /**
   * Both client constructors overwrite this with the HTTP-client blocking flag, so only the
   * listening constructor keeps this initial value.
   */
  private boolean    m_useBlocking = SessionConfig.USE_EVS_BLOCKING;

  private String    m_linkType;

  private String    m_remoteHost;
  private int       m_remotePort;
  private int       m_backLog;

  private String    m_localHost;
  private int       m_localPort;

  private boolean   m_tcpNoDelay;
  /**
   * Constant, so keep-alive is never enabled through this config.
   */
  private static final boolean   m_tcpKeepAlive = false;

  private int       m_socketMinRcvBufferSize;
  private int       m_socketMinSendBufferSize;

  private int       m_socketMaxRcvBufferSize;
  private int       m_socketMaxSendBufferSize;

  private int       m_socketInitialRcvBufferSize;
  private int       m_socketInitialSendBufferSize;

  /**
   * Not assigned anywhere after this initializer, so getSocketSoTimeout always returns 0.
   */
  private int       m_socketSoTimeout = 0;

  /**
   * Becomes true only in the private constructor, and only when the proxy config names a non-blank
   * host.
   */
  private boolean   m_useHTTPProxy = false;
  IHttpProxyConfig    m_proxyConfig = null;

  private IHTTPCredentialsProvider   m_httpCreds;
  private IHTTPCredentialsProvider   m_httpProxyCreds;

  private boolean   m_HTTPAllowInteraction = false;
  private int       m_HTTPMaxRequestSize;
  private int       m_HTTPRequestRetries;
  private boolean   m_HTTPMapHostNameToIP;

  private long      m_HTTPServerReadResponseTimeout;
  private long      m_HTTPServerIdleTimeout;
  private long      m_HTTPServerConnectionIdleTimeout;
  private boolean   m_httpPipeliningEnabled = true;

  /**
   * Filled by readProperties from numbered name/value pairs and handed out as is by
   * getHTTPCustomHeaders.
   */
  private Properties  m_HTTPCustomHeaders = new Properties();

  // connection establishment timeout
  private int m_httpConnectTimeout = SessionConfig.HTTP_CONNECT_TIMEOUT;
  private int m_httpCloseTimeout = SessionConfig.HTTP_CLOSE_TIMEOUT;

  /**
   * Shared base for the client constructors. It stores the remote endpoint, marks the local side
   * unset (port -1, host null), picks buffer limits, and derives proxy use and credentials. It
   * leaves both m_props and m_applet null, so the caller must set one before readProperties runs.
   */
  private EVSNetworkLinkConfig(String linkType, String remoteHost, int remotePort, IHttpProxyConfig proxyCfg )
  {
    super();

    m_linkType   = linkType;
    m_remoteHost = remoteHost;
    m_remotePort = remotePort;

    m_localPort = -1;
    m_localHost = null;

    m_tcpNoDelay = SessionConfig.TCP_NODELAY;

    // socket buffer sizes
    // -------------------
    if(m_linkType == "http")
    {
      // The HTTP branch takes its minimum, maximum and initial buffer sizes from the HTTP-specific
      // SessionConfig entries; other link types use the plain socket entries in the else branch.
      m_socketMaxRcvBufferSize     = SessionConfig.HTTP_SOCKET_MAX_RCV_BUFFER_SIZE;
      m_socketMaxSendBufferSize    = SessionConfig.HTTP_SOCKET_MAX_SEND_BUFFER_SIZE;
      
      m_socketMinRcvBufferSize     = SessionConfig.HTTP_SOCKET_MIN_RCV_BUFFER_SIZE;
      m_socketMinSendBufferSize    = SessionConfig.HTTP_SOCKET_MIN_SEND_BUFFER_SIZE;

      m_socketInitialRcvBufferSize     = SessionConfig.HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE;
      m_socketInitialSendBufferSize    = SessionConfig.HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE;

    }
    else
    {
      m_socketMaxRcvBufferSize     = SessionConfig.SOCKET_MAX_RCV_BUFFER_SIZE;
      m_socketMaxSendBufferSize    = SessionConfig.SOCKET_MAX_SEND_BUFFER_SIZE;

      m_socketMinRcvBufferSize     = SessionConfig.SOCKET_MIN_RCV_BUFFER_SIZE;
      m_socketMinSendBufferSize    = SessionConfig.SOCKET_MIN_SEND_BUFFER_SIZE;

      m_socketInitialRcvBufferSize     = SessionConfig.SOCKET_INITIAL_RCV_BUFFER_SIZE;
      m_socketInitialSendBufferSize    = SessionConfig.SOCKET_INITIAL_SEND_BUFFER_SIZE;
    }
    
    // blocking config
    // ---------------
    m_useBlocking = SessionConfig.USE_EVS_BLOCKING_HTTP_CLIENT;

    // http proxy config
    // -----------------
    m_proxyConfig = proxyCfg;

    // A null config, a null host or a whitespace-only host disables the proxy. For example, a host
    // of "  " trims to length 0, leaving m_useHTTPProxy false and m_httpProxyCreds null.
    if( (m_proxyConfig == null) || (m_proxyConfig.getHost() == null) || (m_proxyConfig.getHost().trim().length()==0))
    {
      m_useHTTPProxy = false;
    }
    else
    {
      m_useHTTPProxy = true;

      String userName = m_proxyConfig.getUserName();
      String password = m_proxyConfig.getUserPassword();

      // Explicit proxy credentials are built only when user name and password are both non-null
      // and non-empty; if either is missing, the factory default provider is used.
      if( (userName != null) && (password !=null) && (userName.length()>0) && (password.length()>0))
      {
        m_httpProxyCreds = HTTPClientFactory.createCredentialsProvider(userName, password);
      }
      else
      {
        m_httpProxyCreds = HTTPClientFactory.getDefaultCredentialsProvider();
      }

    }

    // Credentials for the target HTTP server always come from the factory default, whatever the
    // proxy settings are.
    m_httpCreds = com.bradetec.blackbird.http.client.HTTPClientFactory.getDefaultCredentialsProvider();
  }

  /**
   * Client config overridden from a Hashtable; readProperties has to run after m_props is
   * assigned, because every property getter reads that field.
   */
  public EVSNetworkLinkConfig(String linkType, String remoteHost, int remotePort, Hashtable props, IHttpProxyConfig proxyCfg)
  {
    this(linkType, remoteHost, remotePort, proxyCfg);
    m_props = props;

    readProperties();
  }

  /**
   * Client config overridden from applet parameters, which take priority over any Hashtable
   * lookup.
   */
  public EVSNetworkLinkConfig(String linkType, String remoteHost, int remotePort, Applet ap, IHttpProxyConfig proxyCfg)
  {
    this(linkType, remoteHost, remotePort, proxyCfg);
    m_applet = ap;

    readProperties();
  }

  /**
   * Listening-side config. It sets no remote host (null, port 0) and no proxy, and creates no
   * credentials providers, so both credential getters return null. Buffer sizes, timeouts and
   * flags here use typed lookups, so the Properties must hold Integer, Long and Boolean objects
   * under these keys. The trailing readProperties reads its own keys as strings.
   */
  public EVSNetworkLinkConfig(String linkType, InetAddress host, int port, int backlog, Properties props)
  {
    super();

    m_linkType   = linkType;
    m_backLog    = backlog;
    
    m_localPort = port;
    // The host name is stored, not the address; InetAddress.getHostName can trigger a reverse name
    // lookup.
    m_localHost = host.getHostName();

    m_props = props;

    m_tcpNoDelay                 = getBooleanProperty( "TCP_NODELAY", true, true);

    m_socketMaxRcvBufferSize     = getIntProperty( "SOCKET_MAX_RCV_BUFFER_SIZE", 65536, true);
    m_socketInitialRcvBufferSize = getIntProperty( "SOCKET_INITIAL_RCV_BUFFER_SIZE", 2048, true);
    m_socketMinRcvBufferSize     = getIntProperty( "SOCKET_MIN_RCV_BUFFER_SIZE", 2048, true);

    m_socketMaxSendBufferSize     = getIntProperty( "SOCKET_MAX_SEND_BUFFER_SIZE", 65536, true);
    m_socketInitialSendBufferSize = getIntProperty( "SOCKET_INITIAL_SEND_BUFFER_SIZE", 2048, true);
    m_socketMinSendBufferSize     = getIntProperty( "SOCKET_MIN_SEND_BUFFER_SIZE", 2048, true);
    
    // Absent keys keep the defaults 10000, 10000 and 20000; the connection idle timeout is read
    // from the HTTP_BROKER_READ_TIMEOUT key.
    m_HTTPServerIdleTimeout = getLongProperty( "HTTP_CLIENT_IDLE_TIMEOUT", 10000, true);
    m_HTTPServerReadResponseTimeout = getLongProperty( "HTTP_CLIENT_READ_TIMEOUT", 10000, true);
    m_HTTPServerConnectionIdleTimeout = getLongProperty( "HTTP_BROKER_READ_TIMEOUT", 20000, true);

    m_httpPipeliningEnabled      = getBooleanProperty( "ENABLE_HTTP_PIPELINING", true, true);

    readProperties();
  }

  /**
   * Reads request size, retry count and the two flags as text values, then custom headers.
   * httpCustomHeaderCount gives the number of pairs; for each i from 0 to count-1,
   * httpCustomHeaderName_i and httpCustomHeaderValue_i are read. For example, a count of 2 reads
   * Name_0/Value_0 and Name_1/Value_1.
   */
  private final void readProperties()
  {
    m_HTTPMaxRequestSize          = getIntProperty( "HTTP_REQUEST_SIZE", 65535, false);
    m_HTTPRequestRetries          = getIntProperty( "HTTP_RETRY_ATTEMPTS", 3, false);
    m_HTTPAllowInteraction        = getBooleanProperty( "HTTP_ALLOW_INTERACTION", false, false);
    m_HTTPMapHostNameToIP         = getBooleanProperty( "HTTP_MAP_HOST_TO_IP", true, false);


      // A count of zero or less skips the loop; a non-numeric count makes Integer.parseInt throw
      // NumberFormatException out of the constructor.
      int customHeaderCount = getIntProperty( "httpCustomHeaderCount", 0, false);

      for ( int i=0; i< customHeaderCount; i++ )
      {
        String headerName = getStringProperty(  "httpCustomHeaderName_"+i, null);
        // A missing name or value is only reported by printing a stack trace; construction
        // continues and that pair is left out below.
        if (headerName == null )
        {
          RuntimeException ex =  new RuntimeException( "Missing property httpCustomHeaderName_"+i+"!");
          ex.printStackTrace();
        }
        String headerValue = getStringProperty(  "httpCustomHeaderValue_"+i, null);
        if (headerValue == null )
        {
          RuntimeException ex =  new RuntimeException( "Missing property httpCustomHeaderValue_"+i+"!");
          ex.printStackTrace();
        }
        // Properties rejects null keys and values
        if (headerName != null && headerValue != null)
        {
          m_HTTPCustomHeaders.put( headerName , headerValue );
        }
    }
  }

  /**
   * With an applet set, its parameters are the sole source. Otherwise m_props is used, and a null
   * m_props or missing key yields defaultValue. A non-String value stored in m_props makes the
   * cast throw ClassCastException.
   */
  public String getStringProperty ( String property, String defaultValue )
  {
    String result;
    if ( m_applet != null )
    {
      result = m_applet.getParameter( property);
      if ( result == null )
      {
          result = defaultValue;
      }
    }
    else
    {
      if ( m_props == null )
      {
        result = defaultValue;
      }
      else
      {
        result = (String)m_props.get( property );
        if ( result == null )
        {
          result = defaultValue;
        }
      }
    }
    return result;
  }
  /**
   * For applet parameters, or when throwTypeErrorException is false, the text goes through
   * Boolean.valueOf, so anything but "true" in any case gives false. When the flag is true, the
   * stored object is cast to Boolean and unboxed. A missing key yields defaultValue on every path.
   */
  private boolean getBooleanProperty ( String property, boolean defaultValue, boolean throwTypeErrorException )
  {
    boolean result;
    if ( m_applet != null )
    {
      String sresult = m_applet.getParameter( property );
      if ( sresult == null )
      {
        result = defaultValue;
      }
      else
      {
        result = Boolean.valueOf( sresult ).booleanValue();
      }
    }
    else
    {
      if ( m_props == null )
      {
        result = defaultValue;
      }
      else
      {
        if (!throwTypeErrorException)
        {
            String sresult = (String)m_props.get( property );
            if ( sresult == null )
            {
              result = defaultValue;
            }
            else
            {
              result = Boolean.valueOf(sresult ).booleanValue();
            }
        }
        else
        {
            
            Boolean bresult = (Boolean)m_props.get( property);
            
            if (bresult == null)
            {
             result = defaultValue;   
            }
            else
            {
                result = bresult.booleanValue();
            }
        }
        // !!! we are not dealing with the error here !!!
      }
    }
    return result;
  }

  /**
   * Same source order as getBooleanProperty. Text goes through Integer.parseInt, which throws
   * NumberFormatException on a value like "64k". Typed lookups cast to Integer, so a String such
   * as "65536" throws ClassCastException.
   */
  private int getIntProperty ( String property, int defaultValue, boolean throwTypeErrorException )
  {
    int result;
    if ( m_applet != null )
    {
      String sresult = m_applet.getParameter( property);
      if ( sresult == null )
      {
        result = defaultValue;
      }
      else
      {
        result = Integer.parseInt( sresult );
      }
    }
    else
    {
      if ( m_props == null )
      {
        result = defaultValue;
      }
      else
      {
        if (!throwTypeErrorException)
        {
            String sresult = (String)m_props.get( property);
            if ( sresult == null )
            {
              result = defaultValue;
            }
            else
            {
              result = Integer.parseInt( sresult );
            }
        }
        else
        {
            Integer Iresult = (Integer)m_props.get( property);
            
            if (Iresult == null)
            {
             result = defaultValue;   
            }
            else
            {
                result = Iresult.intValue();
            }
        }
        // !!! we are not dealing with the error here !!!
      }
    }
    return result;
  }

  /**
   * Long counterpart of getIntProperty: text goes through Long.parseLong and typed lookups cast to
   * Long, so an Integer stored under one of these keys fails the cast.
   */
  private long getLongProperty ( String property, long defaultValue, boolean throwTypeErrorException )
  {
    long result;
    if ( m_applet != null )
    {
      String sresult = m_applet.getParameter( property);
      if ( sresult == null )
      {
        result = defaultValue;
      }
      else
      {
        result = Long.parseLong( sresult );
      }
    }
    else
    {
      if ( m_props == null )
      {
        result = defaultValue;
      }
      else
      {
        if (!throwTypeErrorException)
        {
            String sresult = (String)m_props.get( property);
            if ( sresult == null )
            {
              result = defaultValue;
            }
            else
            {
              result = Long.parseLong( sresult );
            }
        }
        else
        {
        	Long Lresult = (Long)m_props.get( property);
            
            if (Lresult == null)
            {
             result = defaultValue;   
            }
            else
            {
                result = Lresult.longValue();
            }
            
        }
        // !!! we are not dealing with the error here !!!
      }
    }
    return result;
  }

  public final String getLinkType()
  {
    return m_linkType;
  }

  public final boolean getBlockingIO()
  {
    return m_useBlocking;
  }

  public String getLocalInterfaceAddress()
  {
    return m_localHost;
  }

  public int getLocalPort()
  {
    return m_localPort;
  }

  public String getRemoteInterfaceAddress()
  {
    return m_remoteHost;
  }

  public int getRemotePort()
  {
    return m_remotePort;
  }

  public int getTCPServerBackLog()
  {
    return m_backLog;
  }

  /**
   * Always false, from the constant field.
   */
  public boolean getTCPKeelAlive()
  {
    return m_tcpKeepAlive;
  }

  public boolean getTCPNoDelay()
  {
    return m_tcpNoDelay;
  }

  /**
   * Always 0, since no code assigns m_socketSoTimeout after its initializer.
   */
  public int getSocketSoTimeout()
  {
    return m_socketSoTimeout;
  }

  public int getSocketMaxSendBufferSize()
  {
    return m_socketMaxSendBufferSize;
  }
  public int getSocketMaxRcvBufferSize()
  {
    return m_socketMaxRcvBufferSize;
  }

  public final int getSocketInitialSendBufferSize()
  {
    return m_socketInitialSendBufferSize;
  }

  public final int getSocketInitialRcvBufferSize()
  {
    return m_socketInitialRcvBufferSize;
  }

  public final int getSocketMinSendBufferSize()
  {
    return m_socketMinSendBufferSize;
  }

  public final int getSocketMinRcvBufferSize()
  {
    return m_socketMinRcvBufferSize;
  }


  // TCP linger config
  // ------------------------------------
  public boolean getTCPLinger()
  {
	// Linger is always reported off, and getTCPLingerTime returns a fixed 10 that no property
	// changes.
	return false;
  }
  
  public int getTCPLingerTime()
  {
	return 10;
  }

  // ---------------------
  // HTTP specific methods
  // ---------------------

  public IHTTPCredentialsProvider getHTTPCredentialsProvider()
  {
    // Assigned only in the private constructor, so null for listening-side configs.
    return m_httpCreds;
  }
 
  public boolean getHTTPMapHostToIp()
  {
    return m_HTTPMapHostNameToIP;
  }
  
  public int getHTTPMaxMessagetSize()
  {
    return m_HTTPMaxRequestSize;
  }
  
  public int getHTTPRetryAttempts()
  {
    return m_HTTPRequestRetries;
  }

  public boolean getHTTPAllowUserInteraction()
  {
    return m_HTTPAllowInteraction;
  }
  
  public long getHTTPServerReadResponseTimeout()
  {
    return m_HTTPServerReadResponseTimeout;
  }
  
  public long getHTTPServerLinkIdleTimeout()
  {
    return m_HTTPServerIdleTimeout;
  }
  
  public long getHTTPServerConnectionIdleTimeout()
  {
	  return m_HTTPServerConnectionIdleTimeout;
  }
  
  public boolean getHTTPPipeliningEnabled()
  {
	  return m_httpPipeliningEnabled;
  }
  
  public int getHTTPConnectTimeout ()
  {
      // Both HTTP connect and close timeouts come only from SessionConfig field initializers; no
      // property overrides them.
      return m_httpConnectTimeout;
  }
  public int getHTTPCloseTimeout ()
  {
      return m_httpCloseTimeout;
  }

  public Properties getHTTPCustomHeaders()
  {
    // Returns the live Properties object, so a caller's changes to it are seen by this config.
    return m_HTTPCustomHeaders;
  }
  
  
  // -------------------------
  // HTTP Proxy specific stuff
  // -------------------------
  
  public boolean getHTTPProxyEnabled()
  {
    return m_useHTTPProxy;
  }
  
  /**
   * Tunnel mode means a proxy carries a non-HTTP link. For example, link type "tcp" with a proxy
   * host gives true, while "HTTP" or "http" gives false because the comparison ignores case.
   * Without an enabled proxy it is false.
   */
  public final boolean getHTTPProxyTunnel()
  {
    if ( (m_proxyConfig != null) && (m_useHTTPProxy))
    {
      // check whether we are in http tunnel mode or not
      if ( m_linkType.equalsIgnoreCase("http"))
      {
        return false;
      }
      else
      {
        return true;
      }
    }

    return false;
  }
  
  public final String getHTTPProxyProtocol()
  {
    // Protocol, host and port are read straight from the proxy config even when m_useHTTPProxy is
    // false, so a blank host is still returned. Null, or -1 for the port, comes back only when no
    // proxy config was given.
    if(m_proxyConfig != null)
    {
      return m_proxyConfig.getProtocol();
    }
    
    return null;
  }
  
  public String getHTTPProxyHost()
  {
    if(m_proxyConfig != null)
    {
      return m_proxyConfig.getHost();
    }

    return null;
  }
  
  public int getHTTPProxyPort()
  {
    if(m_proxyConfig != null)
    {
      return m_proxyConfig.getPort();
    }

    return -1;
  }
  
  public IHTTPCredentialsProvider getHTTPProxyCredentialsProvider()
  {
    // Null when the proxy is disabled, including for every listening-side config.
    return m_httpProxyCreds;
  }
}
