/*
 * Wraps an EVS network link as a ProgressSocket. Construction only stores the link and config.
 * startTransportHandshake runs connect, which keeps calling the link's connect and waits on a
 * temporary selector while the link reports blocked operations. The stream getters create EVS
 * streams over the link on first use and layer a re-buffered stream on later calls, keeping the
 * newest in fields that close shuts after the link. EVS errors are unwrapped to the IOException
 * they carry, or wrapped otherwise.
 */
package progress.message.net.evs;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.strm.EvsInputStream;
import com.bradetec.blackbird.evs.nio.nwlink.strm.EvsOutputStream;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

import progress.message.net.ProgressSocket;

public class ProgressEvsSocket extends ProgressSocket
{
  static private final boolean DEBUG = false;

  IEvsNetworkLink m_link = null;
  INetworkLinkConfig m_config = null;

  private EvsInputStream   m_is;
  private EvsOutputStream  m_os;

  public ProgressEvsSocket(IEvsNetworkLink link, INetworkLinkConfig cfg) throws IOException
  {
    m_link = link;
    m_config = cfg;
  }

  final void connect() throws IOException
  {
    Selector selector = null;
    try
    {
      SelectableNetworkLinkResult netResult = new SelectableNetworkLinkResult();

      // Each false return means the connect is still in progress. When blockingOps is zero,
      // connect is called again at once; otherwise the loop waits on a selector opened on first
      // need.
      while ( ! m_link.connect( netResult))
      {
        if ( netResult.blockingOps != 0)
        {
          if ( selector == null)
            selector = Selector.open();

          try
          {
            netResult.select( selector, /*blocking op*/false);
          }
          catch ( ClosedSelectorException ex )
          {
            IOException ex2 = new IOException( ex.getMessage());
            ex2.initCause( ex);
            throw ex2;
          }
        }
      }
    }
    catch(EEvsIOException eioeex)
    {
      Exception ex = eioeex.getExtendedException();
      if ( ex != null && ex instanceof IOException)
      {
        if (DEBUG)
              debug( "ProgressEvsSocket.connect(...)" + "Throwing " + ex.getClass().toString() + " with message " + ex.getMessage());
        
        throw (IOException)ex;
      }
      if (DEBUG)
            debug( "ProgressEvsSocket.connect(...)" + "Throwing " + eioeex.getClass().toString() + " with message " + eioeex.getMessage());
      // EVS failures that carry no IOException surface as ConnectException, so callers see a
      // connect failure rather than a generic IOException.
      IOException ex2 = new ConnectException( eioeex.getMessage());
      ex2.initCause( eioeex);
      throw ex2;
    }
    finally
    {
      // The temporary selector is closed on every exit path, success or failure.
      if ( selector != null)
        selector.close();
    }
  }

  public InputStream getInputStream(int bufferSize, int minSize, int maxSize) throws IOException
  {
    // The first call binds a stream to the link. Later calls replace m_is with a buffered stream
    // built from the current one with the new sizes, so each call returns a different object and
    // close acts on the latest.
    if ( m_is == null)
      m_is = new EvsInputStream( m_link, bufferSize, minSize, maxSize);
    else
      m_is = m_is.createBufferedStream( bufferSize, minSize, maxSize);
    return m_is;
  }

  public OutputStream getOutputStream(int bufferSize, int minSize, int maxSize) throws IOException
  {
    if ( m_os == null)
      m_os = new EvsOutputStream( m_link, bufferSize, minSize, maxSize);
    else
      m_os = m_os.createBufferedStream( bufferSize, minSize, maxSize);
    return m_os;
  }

  public InputStream getInputStream() throws IOException
  {
	// Passes 0 for buffer, minimum and maximum size; a second call still wraps the existing
	// stream.
	return getInputStream(0, 0, 0);
  }

  public OutputStream getOutputStream() throws IOException
  {
	return getOutputStream(0, 0, 0);
  }

  public long getKeepAliveTimeout()
  {
    return m_link.getKeepAlive();
  }

  // performs the connect that the constructor leaves out
  public void startTransportHandshake() throws IOException
  {
      connect();
  }
  
  /**
   * Synchronized so that concurrent close calls run one after another.
   */
  public synchronized void close() throws IOException
  {
    Selector selector = null;
    SelectableNetworkLinkResult cnr = new SelectableNetworkLinkResult();

    try
    {
      // Non-blocking close attempts repeat until the link reports done; a selector is opened and
      // waited on only while the link reports blocked operations.
      while ( !m_link.close( cnr, /*blocking op*/false))
      {
        if ( cnr.blockingOps != 0)
        {
          if ( selector == null)
            selector = Selector.open();

          try
          {
            cnr.select( selector, /*blocking op*/false);
          }
          catch ( ClosedSelectorException ex)
          {
            IOException ex2 = new IOException( ex.getMessage());
            ex2.initCause( ex);
            throw ex2;
          }
        }
      }
    }
    catch ( Throwable ex )
    {
      // revert to blocking
      cnr.blockingOps = 0;
      try
      {
        // On any failure the link gets a blocking close. That close's own error takes precedence;
        // otherwise the first failure is rethrown as an IOException.
        m_link.close( cnr, /*blocking op*/true);
      }
      catch(EEvsIOException ex2)
      {
        Exception ex3 = ex2.getExtendedException();
        if ( ex3 != null && ex3 instanceof IOException)
          throw (IOException)ex3;

        IOException ex4 = new IOException( ex2.getMessage());
        ex4.initCause( ex2);
        throw ex4;
      }

      if ( ex != null && ex instanceof IOException)
        throw (IOException)ex;

      if( ex instanceof EEvsIOException)
      {
        Exception ex2 = ((EEvsIOException)ex).getExtendedException();
        if ( ex2 != null && ex2 instanceof IOException)
          throw (IOException)ex2;
      }

      IOException ex2 = new IOException( ex.getMessage());
      ex2.initCause( ex);
      throw ex2;
    }
    finally
    {
      // The selector, output stream and input stream are closed in that order, each in its own try
      // so one failure does not skip the rest; all errors here are dropped.
      try {if ( selector != null) selector.close();}                catch ( Throwable ignored) {}
      try {if ( m_os != null) m_os.close();}                        catch ( Throwable ignored) {}
      try {if ( m_is != null) m_is.close();}                        catch ( Throwable     ex) {}
   }
  }

  public int getPort() {
      return m_link.getPort();
  }
  
  public InetAddress getInetAddress() {
      return m_link.getInetAddress();
  }
  
  
  public void setSoTimeout(int millis) throws IOException
  {
    // no-op
  }
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer(256);
    
    // Built from the config, not the link. accept passes the listener's config to every socket it
    // accepts, so for those sockets this shows the config's remote address and port rather than
    // the peer's.
    sb.append(m_config.getLinkType().toLowerCase());
    sb.append("://");
    sb.append( m_config.getRemoteInterfaceAddress());
    sb.append(':');
    sb.append(m_config.getRemotePort());
    
    return sb.toString();
  }
  
  /**
   * Prints to standard output with this socket's toString appended; the calls in connect are
   * guarded by DEBUG, which is false.
   */
  protected final void debug(String msg, Throwable ex)
  {
    if (ex != null)
    {
      System.out.println(msg + ", Related Exception: " + ex.getMessage() + " (EvsSocket: " + this + " ) ");
      ex.printStackTrace();
    }
    else
    {
      System.out.println(msg + " (EvsSocket: " + this  + " )");
    }
  }
  
  protected final void debug(String msg)
  {
    this.debug(msg, null);
  }

}
