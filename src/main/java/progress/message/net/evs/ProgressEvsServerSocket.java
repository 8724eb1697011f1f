/*
 * Adapts an EVS network link to the ProgressServerSocket interface. accept polls the link with a
 * shared result object, waiting on a selector opened at construction in non-blocking mode. It
 * wraps each accepted link in a ProgressEvsSocket that shares this listener's config. close drives
 * a non-blocking close with its own selector, falls back to a blocking close on failure, and
 * closes both selectors. EEvsIOException failures surface as the IOException they carry, or
 * wrapped in a new one.
 */
package progress.message.net.evs;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;

public class ProgressEvsServerSocket extends ProgressServerSocket
{
  static private final boolean DEBUG = false;
  static private final boolean DEBUG_UNEXPECTED = false;

  IEvsNetworkLink m_link = null;
  INetworkLinkConfig m_config = null;

  private Selector m_selector = null;
  /**
   * One result object reused by every accept call and passed to the selector wait.
   */
  private final SelectableNetworkLinkResult m_netResult = new SelectableNetworkLinkResult();
  
  public ProgressEvsServerSocket(IEvsNetworkLink link, INetworkLinkConfig cfg) throws IOException
  {
    m_link = link;
    m_config = cfg;
    // The accept selector is opened only in non-blocking mode; with blocking IO, m_selector stays
    // null.
    if ( !m_config.getBlockingIO())
      m_selector = Selector.open(); 
  }

  public ProgressSocket accept() throws IOException
  {
    try
    {
      // A null return means no connection is ready yet; the loop waits on the selector and then
      // polls the link again.
      IEvsNetworkLink newLink = m_link.accept( m_netResult);
      // wait until a link has been accepted
      while ( newLink == null )
      {
        try
        {
          try
          {
            m_netResult.select( m_selector, false);
          }
          catch ( ClosedSelectorException ex )
          {
            if ( DEBUG_UNEXPECTED)
              debug( "Unexpected close of associated selector");
            IOException ex2 = new IOException( ex.getMessage());
            ex2.initCause( ex);
            throw ex2;
          }
        }
        catch ( Throwable ex )
        {
          // If the wait fails for any reason, one more accept is tried so a connection that
          // arrived meanwhile is still returned; only when that also yields null is the failure
          // rethrown.
          newLink = m_link.accept( m_netResult);
          if ( newLink != null)
            break;
          throw ex;
        }
        newLink = m_link.accept( m_netResult);
      }
      return new ProgressEvsSocket( newLink, m_config);
    }
    catch(EEvsIOException ex)
    {
      // An IOException carried inside the EEvsIOException is rethrown as is; otherwise a new
      // IOException is thrown with the EVS exception as its cause.
      Exception ex2 = ex.getExtendedException();
      if ( ex2 != null && ex2 instanceof IOException)
        throw (IOException)ex2;
      IOException ex3 = new IOException( ex.getMessage());
      ex3.initCause( ex);
      throw ex3;
    }
  }

  public void close() throws IOException
  {
    Selector selector = null;
    SelectableNetworkLinkResult cnr = new SelectableNetworkLinkResult();

    try
    {
      // A false return means the close is still pending; the loop waits on a lazily opened
      // selector and retries until the link reports it closed.
      while ( !m_link.close( cnr, /*blocking op*/false))
      {
        if ( selector == null)
          selector = Selector.open();
        try
        {
          cnr.select( selector, /*blocking op*/false);
        }
        catch ( ClosedSelectorException ex )
        {
          if ( DEBUG_UNEXPECTED)
            debug( "Unexpected close of associated selector");
          IOException ex2 = new IOException( ex.getMessage());
          ex2.initCause( ex);
          throw ex2;
        }
      }
    }
    catch ( Throwable ex )
    {
      // revert to blocking
      cnr.blockingOps = 0;
      try
      {
        // After any failure the link gets one blocking close. If that fails too, its error is
        // thrown instead of the first one; otherwise the first failure is rethrown as an
        // IOException.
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

      if ( ex instanceof EEvsIOException)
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
      if ( selector != null)
        try { selector.close(); } catch ( IOException ex) {}
      // Both the temporary close selector and the accept selector are closed whether the close
      // succeeded or not; errors from closing them are ignored.
      if ( m_selector != null)
        try { m_selector.close(); } catch ( IOException ex) {}
    }
  }

  private final void debug( String str)
  {
    debug( str, null);
  }
  /**
   * Prints to standard output, prefixed with the link; its only callers are guarded by
   * DEBUG_UNEXPECTED, which is false.
   */
  private final void debug( String str, Throwable ex)
  {
    if ( ex != null)
      System.out.println( m_link + ": " + str + " Related Exception: " + ex.getMessage());
    else
      System.out.println( m_link + ": " + str);

    if ( ex != null)
    {
      ex.printStackTrace();
    }
  }
}
