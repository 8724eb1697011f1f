package progress.message.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.Principal;
import java.util.Hashtable;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;

import progress.message.net.evs.EVSNetworkLinkConfig;
import progress.message.net.evs.ProgressEvsSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.zclient.SessionConfig;

/**
 * Makes the socket a connection talks to its broker through, by protocol: a TCP socket for "tcp",
 * the same over TLS for "ssl" (the JDK's default SSL socket factory), and for "http" a
 * ProgressEvsSocket over an EVS HTTP client link (the HTTP tunnel, through the proxy if one is
 * set). The socket is connected by its startProgressHandshake(), a TCP one within the connect
 * timeout given in seconds (0: none).
 */
public class ProgressSocketFactory
{
  public static final int TCP = 0;
  public static final int SSL = 1;
  public static final int HTTP = 2;

  private static final ProgressSocketFactory[] s_factories =
    { new ProgressSocketFactory(TCP), new ProgressSocketFactory(SSL), new ProgressSocketFactory(HTTP) };

  private final int m_type;

  private ProgressSocketFactory(int type)
  {
    m_type = type;
  }

  /** The socket type for a protocol name as Connection.parseHost gives it; -1 if there is none. */
  public static int getType(String protocol)
  {
    if (protocol.equalsIgnoreCase("tcp"))
      return TCP;
    if (protocol.equalsIgnoreCase("ssl"))
      return SSL;
    if (protocol.equalsIgnoreCase("http"))
      return HTTP;
    return -1;
  }

  /** Fails with an IOException for a protocol that has no socket here (e.g. "https"). */
  public static ProgressSocketFactory getFactory(int type) throws IOException
  {
    if (type < 0 || type >= s_factories.length)
      throw new IOException("no socket factory for protocol type " + type);
    return s_factories[type];
  }

  /**
   * @param principal      the connection's user (not used by the TCP and SSL sockets)
   * @param props          the connection's properties (a Hashtable or an Applet), or null
   * @param proxyConfig    the HTTP proxy, for HTTP sockets only
   * @param connectTimeout in seconds, 0 for none
   */
  public ISocket createProgressSocket(Principal principal, String host, int port, Object props,
                                      IHttpProxyConfig proxyConfig, long connectTimeout)
    throws IOException
  {
    if (m_type != HTTP)
      return new TcpSocket(host, port, connectTimeout * 1000L, m_type == SSL);

    // The link type is passed as the literal "http": EVSNetworkLinkConfig compares it with ==.
    EVSNetworkLinkConfig cfg = (props instanceof java.applet.Applet)
      ? new EVSNetworkLinkConfig("http", host, port, (java.applet.Applet)props, proxyConfig)
      : new EVSNetworkLinkConfig("http", host, port, (Hashtable)props, proxyConfig);
    try
    {
      IEvsNetworkLink link = EvsNetworkLinkFactory.create("http", 1, null, cfg);
      return new ProgressEvsSocket(link, cfg);
    }
    catch (EEvsIOException e)
    {
      if (e.getExtendedException() instanceof IOException)
        throw (IOException)e.getExtendedException();
      IOException ex = new IOException(e.getMessage());
      ex.initCause(e);
      throw ex;
    }
  }

  /**
   * A plain (or TLS) socket to host:port. The stream sizes of getInputStream/getOutputStream are
   * buffer sizes; 0 or less gives the current stream unbuffered.
   */
  public static class TcpSocket implements ISocket
  {
    private final String m_host;
    private final int m_port;
    private final long m_connectTimeoutMillis;
    private final boolean m_ssl;
    private Socket m_socket;
    private InputStream m_is;
    private OutputStream m_os;

    TcpSocket(String host, int port, long connectTimeoutMillis, boolean ssl)
    {
      m_host = host;
      m_port = port;
      m_connectTimeoutMillis = connectTimeoutMillis;
      m_ssl = ssl;
    }

    /** A socket that is already connected, e.g. one a server accepted. */
    public TcpSocket(Socket socket)
    {
      this(socket.getInetAddress().getHostAddress(), socket.getPort(), 0, false);
      m_socket = socket;
    }

    public synchronized void startProgressHandshake() throws IOException
    {
      if (m_socket != null)
        return;
      Socket s = m_ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
      try
      {
        if (m_ssl)
        {
          SSLSocket ss = (SSLSocket)s;
          SSLParameters params = ss.getSSLParameters();
          params.setEndpointIdentificationAlgorithm("HTTPS");
          ss.setSSLParameters(params);
        }
        s.setTcpNoDelay(SessionConfig.TCP_NODELAY);
        s.connect(new InetSocketAddress(m_host, m_port), (int)Math.min(m_connectTimeoutMillis, Integer.MAX_VALUE));
      }
      catch (SocketTimeoutException e)
      {
        s.close();
        ESocketConnectTimeout ex = new ESocketConnectTimeout(m_host + ":" + m_port + " " + e.getMessage());
        ex.initCause(e);
        throw ex;
      }
      catch (IOException e)
      {
        s.close();
        throw e;
      }
      m_socket = s;
    }

    private Socket connected() throws IOException
    {
      if (m_socket == null)
        throw new IOException("not connected: " + m_host + ":" + m_port);
      return m_socket;
    }

    public synchronized InputStream getInputStream(int bufferSize, int minSize, int maxSize) throws IOException
    {
      // A later call wraps the current stream, so bytes it has buffered are not lost.
      InputStream in = (m_is != null) ? m_is : connected().getInputStream();
      m_is = (bufferSize > 0) ? new BufferedInputStream(in, bufferSize) : in;
      return m_is;
    }

    public synchronized OutputStream getOutputStream(int bufferSize, int minSize, int maxSize) throws IOException
    {
      OutputStream out = (m_os != null) ? m_os : connected().getOutputStream();
      m_os = (bufferSize > 0) ? new BufferedOutputStream(out, bufferSize) : out;
      return m_os;
    }

    public InputStream getInputStream() throws IOException
    {
      return getInputStream(0, 0, 0);
    }

    public OutputStream getOutputStream() throws IOException
    {
      return getOutputStream(0, 0, 0);
    }

    /** A TCP socket has no keep-alive interval of its own. */
    public long getKeepAliveTimeout()
    {
      return 0L;
    }

    public void setSoTimeout(int millis) throws IOException
    {
      connected().setSoTimeout(millis);
    }

    public int getPort()
    {
      return m_port;
    }

    public InetAddress getInetAddress()
    {
      return m_socket == null ? null : m_socket.getInetAddress();
    }

    public synchronized void close() throws IOException
    {
      if (m_socket != null)
        m_socket.close();
    }

    public String toString()
    {
      return (m_ssl ? "ssl://" : "tcp://") + m_host + ":" + m_port;
    }
  }
}
