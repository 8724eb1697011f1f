package progress.message.zclient;

import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.crypto.Cipher;

import progress.message.client.EChecksumValidationFailed;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.strm.StreamFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.EAssertFailure;
import progress.message.util.IDumpable;
import progress.message.util.capture.CaptureBuffer;
import progress.message.util.capture.CaptureInputStream;
import progress.message.zclient.xonce.MgramTrace;

/**
 * This file implements client listeners. The ClientListener is the object
 * associated with the thread/listen that runs on the tcp reader stream. There
 * is one of these objects per tcp connection.  This closely interacts with
 * the connection object.  If a connection terminates, then all connections
 * associated with the stream should be terminated.
 *
 */

public final class ClientListener extends Listener implements
    IErrorCodes
{
  private static byte[] s_versionReply = null;

  private boolean m_pingStarted = false;
  private ClientConnectHandshaker m_handshaker = null;

  /**
   * The connection context which is associated with this connection.
   */
  private ConnectionContext m_context = null;

  /**
   * The connections that are associated with this Listener.
   */
  private AutoVec m_connections = null;

  /**
   * The MessageSorters that are associated with this Listener.
   */
  private AutoVec m_msgSorters = null;

  /**
   * Message Protection object.  Used for encrypting, decrypting, signing,
   * and verifying messages.
   */
  private IMessageProtection m_mp = null;

  private IPluggableCipherSuite m_pluggableCipherSuite = null;

  byte[] m_sessionKey = null;
  byte[] m_digestKey = null;

  /**
   * The version of the session layer protocol spoken by the broker at
   * the other end of this socket.
   */
  private byte m_brokerSessionVer = (byte)30;

  /**
   * Wraps the socket stream for use by the reader thread.
   */
  private InputStream m_is = null;

  /**
   * The raw, unadorned socket stream
   */
  private InputStream m_socketStream = null;

  /**
   * An optional layer between the stream and the raw socket stream that
   * provides the means to decrypt and verify messages.  It is equivalent
   * to one of the encryption/decryption filter streams wrapping the
   * socket stream.
   */
  private ISecureInputStream m_sis = null;

  /**
   * All incoming mgrams have their history tracked iff this is true.
   */
  private final boolean DIAG_MGRAM_HISTORY;

  private CaptureBuffer m_cb = null;

  /**
   * Allows the thread/listener to know what was the last mgram that was
   * processed when we are dumping mgram history on exceptions.
   */
  private IMgram m_mgram = null;

  /**
   * Allows conversion of all mgrams read from the input stream to a consistent
   * format.
   */
  private IMgramConverter m_converter = null;

  /**
   * C'tor restricted for use only by Connection objects, which ensure that
   * the connection's state is properly set when it invokes this.
   */
  ClientListener(Connection conn) throws IOException
  {
    // Lets the listener thread pick a name for itself.
    super(  "ClientListener", conn);
    if (DEBUG) debug("constructing");

    // Did we set these from special flags?  If so, then we always setup
    // listener input stream capturing.
    DIAG_MGRAM_HISTORY = SessionConfig.DIAG_MGRAM_HISTORY ||
      checkDebugFlags( DebugMasks.DIAG_MSG_HIST );

    m_connections = new AutoVec();
    m_msgSorters = new AutoVec();
    m_connections.setElementAt(conn, 0);
    m_msgSorters.setElementAt( conn.getMsgSorter(), 0);

    if (DEBUG) debug("constructor completed");

    m_mgram = null;
  }

  /**
   * The channel number indexes both vectors. Slot 0 always holds the primary connection set by the
   * constructor.
   */
  public void newChannel(Connection conn, int chan)
  {
    m_connections.setElementAt(conn, chan);
    m_msgSorters.setElementAt(conn.getMsgSorter(), chan);
  }

  void removeChannel(int chan)
  {
    m_connections.setElementAt(null, chan);
    m_msgSorters.setElementAt(null, chan);
  }

  public byte getBrokerSessionVer() { return m_brokerSessionVer; }

  public void setConnectionContext(ConnectionContext ctx)
  {
    m_context = ctx;
  }

  /**
   * Overrides ThreadStart.threadMain
   */
  public void threadMain() throws Exception
  {
    listenerLoop();
  }

  /**
   * This code has the loop that runs in the client to listen for data coming
   * from the server.
   */
  private final void listenerLoop() throws Exception
  {
    boolean badEndOfThread = false;
    Connection conn = (Connection)m_connections.elementAt(0);
    ISocket stream = m_context.getSocket();

    if (DEBUG) debug("Listener thread starting ");

    try
    {
      // The read timeout bounds the whole handshake. It is reset to 0 only after the first ping
      // request has arrived.
      stream.setSoTimeout( SessionConfig.CONNECT_RESPONSE_TIMEOUT );

      // Application IDs containing "$CONNECTION$" get a version mgram that carries stream version
      // 1 and stream flags 1.
      boolean isJMSApp = conn.getApplicationId().indexOf("$CONNECTION$") >= 0;

      m_is = m_socketStream =
        StreamFactory.getListenerInputStream( stream,
                                              conn.getMaxRcvBufferSize(),
                                              conn.getMinRcvBufferSize(),
                                              conn.getInitialRcvBufferSize(),
                                              isJMSApp
                                            );

      // Capture is never set up for the admin connection. A non-null m_cb is what makes
      // createMgram annotate each mgram it reads.
      if ((DIAG_MGRAM_HISTORY) && (conn != Connection.getAdminConnection()))
      {
        m_is = new CaptureInputStream(m_socketStream, SessionConfig.LISTENER_CAPTURE_BUFFER_SIZE);
        m_cb = ((CaptureInputStream)m_is).getCaptureBuffer();
      }

      // Send a version mgram to the broker to initialize the negotiation.

      if (isJMSApp)
      {
        IMgram mgram = MgramFactory.getMgramFactory().buildVersionMgram(0);
        byte streamVersion = 1;
        byte streamFlags = (byte)1;

        mgram.setStreamVersion(streamVersion);
        mgram.setStreamFlags(streamFlags);

        m_context.getClientSender().send( mgram );

        if (DEBUG)
        {
          debug("ClientListener: Sent version mgram for jms appid" +
              " appid= " + conn.getApplicationId() + " " +
              m_is +
              " streamVersion= " + streamVersion +
              " streamFlags= " + streamFlags);
        }
      }
      else
      {
        m_context.getClientSender().send( MgramFactory.getMgramFactory().buildVersionMgram(0) );

        if (DEBUG)
          debug("ClientListener: Sent version mgram for non jms appid= " +
              conn.getApplicationId() + " " + m_is );
      }

      // Blindly assume that we're going to receive a VERSION mgram.
      try
      {

        // The first mgram is read through the factory because m_converter does not exist until
        // handleVersion has run.
        IMgram versionMgram = MgramFactory.getMgramFactory().createMgram( m_is );

        if (CALLBACK) callback("ClientListener", 0,
                               new Object[] {conn, versionMgram});

        // resolve the version we're supposed to use and initialize the
        // converter.  Note that this will throw an exception if we get
        // a version that we don't know what to do with.  NOTE THAT
        // THIS REQUIRES THAT THE FIRST MGRAM THAT WE RECEIVE BE A
        // VERSION MGRAM.

        try
        {
          // Sets m_converter and the sender's mgram version. On a mismatch the failure is reported
          // with code -15 and the version that was received.
          handleVersion(versionMgram);
        }
        catch ( EMgramVersionMismatch vm )
        {
          cleanup( conn );
          conn.connectFailure(-15,
                              versionMgram.getVersion(), stream, vm);
          return;
        }

        // Here, try to get the session layer protocol version to use on
        // the connection.  If the broker sends us a version we don't
        // support, fall back to the highest one we do support.

        byte bSessionVer = versionMgram.getSessionVersion();
        if (DEBUG) debug("Incoming sessionVer = " + bSessionVer );
        boolean bvalid = false;

        for (int i = SessionConfig.SUPPORTED_CLIENT_SESSION_VERS.length - 1;
             i > -1;
             i--)
        {
          if (bSessionVer == SessionConfig.SUPPORTED_CLIENT_SESSION_VERS[i])
          {
            bvalid = true;
            break;
          }

        }
        // Fault tolerance requires an incoming session version of at least 27. This is checked
        // against the broker's raw value, before any fallback is applied.
        if (conn.isFaultToleranceEnabled() && bSessionVer < 27)
        {
            cleanup( conn );
            conn.connectFailure(-36, 0,
                    stream, null);
            return;
        }

        // An unknown session version falls back to the last entry of
        // SUPPORTED_CLIENT_SESSION_VERS.
        if (!bvalid)
        {
          m_brokerSessionVer =
            SessionConfig.SUPPORTED_CLIENT_SESSION_VERS[SessionConfig.SUPPORTED_CLIENT_SESSION_VERS.length-1];
        }
        else
        {
          m_brokerSessionVer = bSessionVer;
        }

        // The sender must use the negotiated session version before the client hello is built and
        // sent.
        m_context.getClientSender().setSessionVer(m_brokerSessionVer);

        if (DEBUG) {
          debug("Proposed sessionVer = " + m_brokerSessionVer);
        }

        /////////////////////////////////////////////////////////////////////////
        // Now, get the incoming stream parameters and setup our sender
        // stream.
        if (versionMgram.hasStreamVersion())
        {
          byte streamVersion = versionMgram.getStreamVersion();
          byte streamFlags = versionMgram.getStreamFlags();

          if (DEBUG) {
            debug("ClientListener: Have version response: " +
                  "hasStreamVersion " +
                  " streamVersion= " + streamVersion +
                  " streamFlags= " + streamFlags);
          }

          // Takes this stream and prepares it for use by the rest of the
          // system.

          StreamFactory.setupSegmentedStream(m_socketStream,
            streamVersion, streamFlags,
            m_context.getSocket(), conn.getMaxRcvBufferSize(), conn.getMinRcvBufferSize(),
            conn.getInitialRcvBufferSize());

            m_context.getClientSender().convertStream(streamVersion, streamFlags);

          if (DEBUG) {
            debug("ClientListener: Converted to segmented stream " +
                  " streamVersion= " + streamVersion +
                  " streamFlags= " + streamFlags);
          }
        }
        else
        {
          // Setup the input stream with no parms
          StreamFactory.setupSegmentedStream(m_socketStream,
            (byte)0, (byte)0,
            m_context.getSocket(), conn.getMaxRcvBufferSize(), conn.getMinRcvBufferSize(),
            conn.getInitialRcvBufferSize());

          // Setup the output stream with no parms
            m_context.getClientSender().convertStream((byte)0, (byte)0);
        }
      }
      catch ( EMgramVersionMismatch vm )
      {
        if (DEBUG) debug("received garbage from the broker");
        cleanup( conn );

        conn.connectFailure(-5, 0, stream, vm);
        return;

      }

      // Load balancing applies only to a fresh connect, never while recovering.
      boolean useloadbalancing =
                                 conn.isLoadBalancingEnabled()
                                 && !conn.inRecoveryState();
      boolean tryFailoverLogon = conn.isFaultToleranceEnabled();
      boolean tryResume = conn.inRecoveryState();
      IMgram mgram;
      if ( useloadbalancing || tryFailoverLogon || tryResume)
      {
        String preferences = null;
        ClientData cdata = conn.getClientData();
        ClientConnectParms ccp = null;
        // Connect parms are sent only to brokers at session version 27 or higher. They are cloned
        // so that the resume settings do not change the connection's own parms.
        if (m_brokerSessionVer >= 27)
        {
          ccp =
          (ClientConnectParms)conn.getClientConnectParms().clone();
          if (tryResume)
          {
            ccp.setResumeSocketId(conn.getLastSocketId());
            ccp.setClientResumeSeqNr(0L);
          }
        }
        if (useloadbalancing && cdata != null)
        {
          preferences = cdata.getClientPreferences();
        }
        mgram =
          ClientConnectHandshaker.buildClientHello(m_brokerSessionVer,
                                                   tryFailoverLogon,
                                                   useloadbalancing,
                                                   tryResume,
                                                   preferences,
                                                   ccp);

      }
      else
      {
        mgram = ClientConnectHandshaker.buildClientHello(m_brokerSessionVer);
      }


      m_context.getClientSender().send(mgram);

      Object connectResult = null;

      connectResult =
        connectLoop();

      // At this point, we've gotten everything we need for security.
      m_pluggableCipherSuite = m_handshaker.getClientSideCipherSuiteInfo();

      // Redirects are tested before the cast to ConnectData. In both cases the redirect host is
      // set before connectFailure reports the error.
      if (connectResult instanceof FailoverRedirectData)
      {
        FailoverRedirectData frdata = (FailoverRedirectData)connectResult;
        cleanup( conn );
        //propagate failover redirect exception and set redirect host
        conn.setRedirectedHost(frdata.getNewBrokerURL());
        conn.connectFailure(-37, 0, stream, null);
        return;
      }

      if (connectResult instanceof RedirectData)
      {
        RedirectData rdata = (RedirectData)connectResult;
        cleanup( conn );
        //propagate redirect exception and set redirect host
        conn.setRedirectedHost(rdata.getNewBrokerURL());
        conn.connectFailure(-34, 0, stream, null);
        return;
      }

      //
      // OK, we've been authenticated so set up the new security context
      //
      ConnectData data = (ConnectData) connectResult;
      ClientSecurityContext ctx = data.getSecurityContext();

      conn.setSocketId(data.getSocketId());
      conn.setLastSocketId( data.getSocketId());

      if ( ctx.isSecurityEnabled() && ( m_pluggableCipherSuite == null ) )
      {
        throw new EInvalidCipherSuiteException("Unable to get client side cipher suite information");
      }

      if (ctx.isQopSecurityEnabled())
      {
        try
        {
          m_mp = AbstractCipherSuite.getNewMessageProtectionInstance( m_pluggableCipherSuite );

          // Both keys are derived from the handshake's master secret. They are kept in fields so
          // that setupSecurity can hand them to other security contexts later.
          byte[] masterKey = m_handshaker.m_masterSecret;

          m_sessionKey = m_mp.generateSessionKey(masterKey, m_handshaker.m_keyBits);
          m_digestKey = m_mp.generateDigestKey(masterKey);

          ctx.setSessionKey(m_sessionKey);
          ctx.setDigestKey(m_digestKey);

          // This instance only decrypts incoming data. The sender receives its own separate
          // protection instance.
          m_mp.init(Cipher.DECRYPT_MODE, m_sessionKey);

          if ( m_pluggableCipherSuite.isSonicCipherSuite() )
            m_context.getClientSender().setupSecurity( AbstractCipherSuite.getNewMessageProtectionInstance(), m_sessionKey );
          else
          {
            m_context.getClientSender().setupSecurity( AbstractCipherSuite.getNewMessageProtectionInstance( m_pluggableCipherSuite ), m_sessionKey );
          }

          Class cls = null;
          byte[] buffer = null;
          // Only the Sonic suite gets a buffer of IO_SECURITY_BUFFER_SIZE; the pluggable stream is
          // given null. Any loading or initialization failure becomes an EAssertFailure.
          if (m_mp.isSonicCipherSuite())
          {
            cls = Class.forName("progress.message.crypto.SecureInputStream");
            buffer = new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE];
          }
          else cls = Class.forName("com.bradetec.security.pcs.PluggableSecureInputStream");
          m_sis = (ISecureInputStream)cls.newInstance();

          // m_is itself is not replaced. m_sis reaches the converter through the props that
          // mainLoop builds.
          m_sis.initSecureInputStream(m_is, m_mp, buffer);
        }
        catch (Exception e)
        {
          throw new EAssertFailure(e);
        }
      }

      IMgram mnx;

      // The first mgram after the handshake must be a ping request (type 0). Anything else is
      // reported as an unexpected mgram.
      mnx = createMgram();

      if (CALLBACK) callback("ClientListener", 0,
                               new Object[] {conn, mnx});

      if ((debugFlags & 1) > 0)
      {
        synchronized (SessionConfig.getLog())
        {
          debug("RECEIVED Mgram:");

          mnx.dump();
        }
      }

      // The handshake must be followed by a ping request.
      if (mnx.getType() != 0 || !mnx.isRequest())
        throw new EUnexpectedMgram(mnx);

      stream.setSoTimeout(0);

      conn.connectSuccess( ctx );
      m_handshaker = null;
    }
    catch ( EClientErrorMgramReceived ce )
    {
      IMgram reply = ce.getMgram();
      cleanup( conn );
      conn.connectFailure(reply.getErrorHandle().getErrCode(),
                          reply.getErrorHandle().getErrInfo(), stream, ce);
      return;
    }
    catch ( EInauthenticBroker ec )
    {
      cleanup( conn );
      conn.connectFailure(-26, 0, stream, ec);
      return;
    }
    catch ( EInauthenticClient bc )
    {
      cleanup( conn );
      conn.connectFailure(-25, 0, stream, bc);
      return;
    }
    catch ( EMgramVersionMismatch vm)
    {
      if (DEBUG) debug("got mgram version mismatch");
      cleanup( conn );
      conn.connectFailure(-15, vm.getVersion(), stream,
                          vm);
      return;
    }
    catch ( EUnexpectedMgram um)
    {
      if (DEBUG) debug("got unexpected mgram");
      cleanup( conn );
      conn.connectFailure(-19, 0, stream, um );
      return;
    }
    catch (EMgramFormatError fe)
    {
      if (DEBUG) debug("got mgram format error");
      cleanup( conn );
      conn.connectFailure(-20, 0, stream, fe);
      return;
    }
    catch ( EChecksumValidationFailed ce)
    {
      if (DEBUG) debug("got ChecksumValidationFailed " + ce);
      cleanup( conn );
      conn.connectFailure(-5, 0, stream, ce);
      return;
    }
    catch ( IOException ioe )
    {
      cleanup( conn );
      conn.connectFailure(-5, 0, stream, ioe );
      return;
    }
    catch ( Exception ex )
    {
      SessionConfig.logMessage(ex, SessionConfig.getLevelWarning());
      cleanup( conn );
      conn.connectFailure(-22, 0, stream, ex);
      throw ex;
    }
    catch ( Error ex )
    {
      cleanup( conn );
      conn.connectFailure(-22, 0, stream, ex);
      throw ex;
    }

    // mainLoop is reached only after a successful connect, because every failure above returns or
    // throws first.
    try
    {
      mainLoop();
    }
    catch (IOException e)
    {
      // if the broker blows up, this exception gets thrown.  We've disconnected now
      // from the broker.  Treat it as an unexpected disconnect.

      if (DEBUG)
      {
        SessionConfig.logMessage("caught " + e, SessionConfig.getLevelWarning());
      }

      cleanupAll( true, e );

      if (DEBUG)
        SessionConfig.logMessage("cleanup done, thread exiting", SessionConfig.getLevelInfo());
    }
    catch (InterruptedException e1)
    {
      // Somebody interrupted the thread.
      if (DEBUG) SessionConfig.logMessage("interrupted ", e1, SessionConfig.getLevelWarning());

      cleanupAll( true, e1 );
    }
    catch (Exception e2)
    {
      if (DEBUG)
	    {
        SessionConfig.logMessage(e2, SessionConfig.getLevelWarning());
	    }

      cleanupAll( true, e2 );
      throw e2;
    }
    catch (Error e3)
    {
      if (DEBUG)
	    {
    		SessionConfig.logMessage(e3, SessionConfig.getLevelWarning());
	    }

      if (e3 instanceof ThreadDeath)
      {
        // On ThreadDeath no cleanup runs at all, and the finally block is skipped through this
        // flag.
        badEndOfThread = true;
      }
      else
      {
        cleanupAll( true, e3 );
      }
      throw e3;
    }
    finally
    {
      // This runs after every path except ThreadDeath, including after a catch has already called
      // cleanupAll(true). By then cleanup has nulled each channel slot, so this second pass finds
      // no connections and never calls socketDropped.
      if (!badEndOfThread)
      {
           cleanupAll( false, null );
      }
    }
  }

  private void initializeConverter( byte version )
       throws EUnsupportedMgramException
  {
    m_converter = MgramFactory.getMgramConverter(version);

    m_context.getClientSender().setMgramVersion( version );
  }

  /**
   * Outside the broker only version 26 is accepted. Inside the broker any version from 24 up that
   * has a converter is accepted. For example, version 26 with session version 25 becomes 25, which
   * is then rejected outside the broker.
   */
  private void handleVersion( IMgram msg ) throws EMgramVersionMismatch
  {
    byte version = msg.getVersion();

    // A version 26 mgram with session version 25 is treated as version 25.
    if ( (version == 26) &&
         (msg.getSessionVersion() == 25) )
        version --;

    // if we are not in the broker, we can only accept the correct version of mgram
    if (!SessionConfig.IN_BROKER &&
            (version != 26))
        throw new EMgramVersionMismatch(version);

    if ( version >= 24 )
    {
      try
      {
        initializeConverter(version);
      }
      catch(EUnsupportedMgramException emgram)
      {
        throw new EMgramVersionMismatch(version);
      }
    }
    else
      throw new EMgramVersionMismatch(version);
  }

  private synchronized boolean cleanup( Connection conn )
  {
    return cleanup (conn, false);
  }

  /**
   * Kills the sender side of this channel and frees its slot. The socket is closed only when kill
   * returns false. Callers in mainLoop quit their loop on false.
   */
  private synchronized boolean cleanup( Connection conn, boolean reconnectClient )
  {
    int chan = conn.getChannel();

    boolean bRet = m_context.getClientSender().kill( false, chan, reconnectClient);

    removeChannel(chan);

    try { if(!bRet) m_context.getSocket().close(); }
    catch(Exception e) {}

    return bRet;
  }

  /**
   * Cleans up all the connections of this listener in one go.
   */
  private void cleanupAll( boolean connAbort, Throwable eh )
  {
    cleanupAll( connAbort, -5, 0, eh);
  }

  private void cleanupAll( boolean connAbort, int errCh, int errNo, Throwable eh )
  {
    synchronized( m_connections )
    {
      // Iterate over a snapshot that keeps the same indices, because cleanup calls removeChannel
      // and nulls slots in m_connections while the loop runs.
      AutoVec temp = new AutoVec();
      for(int i=0; i<m_connections.size(); i++)
      {
        Object c = m_connections.elementAt(i);
        if (c != null)
        {
          temp.setElementAt( c, i);
        }
      }

      Enumeration ehE = temp.elements();
      // The primary connection is read before any cleanup clears slot 0. Only when aborting with a
      // primary present are all connections marked reconnectable, and socketDropped is then
      // reported once, on the primary alone.
      Connection primeConn = (Connection)m_connections.elementAt(0);
      // Compute flag indicating whether to mark all other conns reconnectable.
      // -- only if the primary/control conn is marked reconnectable
      //
      while(ehE.hasMoreElements())
      {
        Connection temp1 = (Connection)ehE.nextElement();

        if (temp1 ==null) continue;
        boolean reconnectClient = connAbort && primeConn != null;

        cleanup( temp1, reconnectClient );
      }
      if (connAbort && primeConn != null)
        primeConn.socketDropped(errCh, errNo, m_context, eh);
    }
  }

  private Object connectLoop() throws EClientErrorMgramReceived,
                                      EInauthenticClient,
                                      EIntegrityCompromised,
                                      EMgramVersionMismatch,
                                      EUnexpectedMgram,
                                      EMgramFormatError,
                                      IOException
  {
    Connection conn = (Connection)m_connections.elementAt(0);

    m_handshaker = new ClientConnectHandshaker(conn);
    
    m_handshaker.setAuthenticationSPIEnabled(conn.isAuthenticationSPIEnabled());

    // Brokers at session version 25 or higher first send a type 21 failover status. The admin
    // connection skips this phase. Types other than 0, -1 and 21 are ignored while waiting.
    boolean isReconnecting = (m_brokerSessionVer >= 25) && (conn != Connection.getAdminConnection());

    if (isReconnecting) {
      boolean done = false;
      while (!done)
      {
        IMgram mnx = createMgram();
        if (CALLBACK) callback("ClientListener", 0,
                               new Object[] {conn, mnx});
        switch (mnx.getType())
        {
        case 0:
          handlePing(mnx, conn);
          break;

        case -1:
          throw new EClientErrorMgramReceived(mnx);

        case 21:
          ConnectionFailoverStateManager connfailrmgr = conn.getConnectionFailoverStateManager();
          connfailrmgr.update(mnx.getFailoverStatusNotificationHandle());

          ConnectionFailoverStatus confailstat = connfailrmgr.getConnectionFailoverStatus();
          String standbyURL [];

          // When standby connects are not allowed and the local state is not 1, 2 or 3, the client
          // is redirected to the first standby URL.
          if (!conn.standbyBrokerConnectAllowed() &&
              (confailstat.getLocalState() != 2) &&
              (confailstat.getLocalState() != 3) &&
              (confailstat.getLocalState() != 1))
          {
            //redirect to the first url in the standbyURL list
            standbyURL = confailstat.getStandbyURLs();
            FailoverRedirectData frdata = new
              FailoverRedirectData(standbyURL[0]);
            return frdata;
          }
          done = true;
          break;
        }
      }
    }
    // With load balancing, wait for a type 1 mgram, ignoring others besides pings. A non-null
    // m_newBrokerURL means redirect instead of connecting here.
    if (conn.isLoadBalancingEnabled()) {

      boolean done = false;
      while (!done)
      {
        IMgram mnx = createMgram();

        if (CALLBACK) callback("ClientListener", 0,
                               new Object[] {conn, mnx});

        switch (mnx.getType())
        {
          case 0:
            handlePing(mnx, conn);
            break;

          case 1:
            m_handshaker.handleConnectMgram(mnx);
            String newBrokerURL = m_handshaker.m_newBrokerURL;

            if (newBrokerURL != null)
            {
              RedirectData rdata = new RedirectData(newBrokerURL);
              return rdata;
            }
            done = true;
        }
      }
    }

    // The connect request goes out only after the redirect phases. The loop below ends only on a
    // success mgram that arrives after the handshaker is done.
    m_handshaker.connectClient(true,  /* ct */
                               false /* mw */);

    for (;;)
    {
      IMgram mnx = createMgram();

      if (CALLBACK) callback("ClientListener", 0,
                             new Object[] {conn, mnx});

      switch (mnx.getType())
      {
      case 1:
        //the connect mgram should have a handshake component we can use
        if (!m_handshaker.isDone())
        {
          m_handshaker.handleConnectMgram(mnx);
        }
        else
        {
          if (ClientConnectHandshaker.isConnectSuccessMgram(mnx))
          {
              ConnectData data = m_handshaker.decodeSuccessMgram(mnx,
              m_brokerSessionVer );
            conn.setBrokerConnectParms(m_handshaker.getBrokerConnectParms());
            return data;
          }
          throw new EUnexpectedMgram(mnx);
        }
        break;

      case 0:
        handlePing(mnx, conn);
        break;

      case -1:
        throw new EClientErrorMgramReceived(mnx);

      default:
          throw new EUnexpectedMgram(mnx);
      }
    }
  }

  private Envelope m_tempEnv = null;

  private final IMgram createMgram()
    throws EMgramVersionMismatch, IOException, EMgramFormatError
  {
    // Requires handleVersion to have set m_converter. Annotations are added only when capturing is
    // active.
    IMgram mgram = m_converter.createMgram(m_is);
    if (m_cb != null)
      m_cb.annotate( MgramTrace.diagnosticString("", (Connection)m_connections.elementAt(0), mgram) );
    return mgram;
  }

  /**
   * mainLoop does nothing but consume messages from the socket for as
   * long, as it takes....
   */
  private void mainLoop()
    throws IOException, InterruptedException, EMgramFormatError
  {
    boolean quit = false;
    Connection conn = null;

    Hashtable props = new Hashtable();
    if (m_sis != null)
      props.put(MgramConstants.SECURE_INPUT_STREAM, m_sis);

    if (m_mp != null)
      props.put(MgramConstants.MESSAGE_PROTECTION, m_mp);

    ClientSecurityContext ctx = ( ( Connection )m_connections.elementAt(0) ).getSecurityContext();

    if( ctx != null )
    {
      props.put( MgramConstants.CLIENT_SECURITY_CONTEXT, ctx );
    }

    //ALWAYS pass on props, just to set some flags
    {
      // Set on every connection, whether or not security props are present.
      props.put(MgramConstants.TTE_TTL_CONVERT, Boolean.valueOf(true));
    }

    m_converter.initializeConverter(props);

    while(!quit)
    {
      try
      {
        // Cleared first so that, if the read throws, m_mgram does not point at the previous mgram.
        m_mgram = null;

        m_mgram = createMgram();
        // The channel number indexes m_connections. A null slot is a channel already removed by
        // removeChannel.
        conn = (Connection) m_connections.elementAt(m_mgram.getChannel());

        if (conn == null)
        {// Got a mgram for an old channel, Just drop it
          continue;
        }

        // Once pinging has started, any incoming mgram on a live channel clears the sender's
        // pending ping.
        if ( m_pingStarted )
          conn.getClientSender().clearPing( );

        if (CALLBACK) callback("ClientListener", 0,
                                 new Object[] {conn, m_mgram});

        switch( m_mgram.getType() )
        {

          case 0:
            handlePing(m_mgram, conn);
            break;

          case 3:
          case 14:
          case 20:
	    conn.ackReceived(m_mgram);
  	    break;

          case 6:
            conn.flowControlMgramReceived(m_mgram);
            break;

          case 2:
          case 12:
            handleNormal( m_mgram, conn );
            // The reference is dropped once the mgram has been dispatched.
            m_mgram = null;
            break;

          case -1:
            if (DIAG_MGRAM_HISTORY)
              dumpSenderHistory();
            throw new EClientErrorMgramReceived(m_mgram);

          case 1:
            throw new EUnexpectedMgram(m_mgram);

          case 7:
            if ( ! m_mgram.isReply() )
             throw new EUnexpectedMgram( m_mgram );
            conn.disconnectReply();
            break;

          case 18:
          case 19:
          case 37:
            conn.getConnectionInfo().getPTPFlowControlHandler().handlePTPFlowControlMgram(m_mgram);
            break;

          case 33:
            conn.windowAckReceived(m_mgram);
            break;

          case 5:
          case 16:
          case 22:
            conn.pauseIfMark();
            break;

          case 23:
            conn.idrReceived(m_mgram);
            break;

          case 8:
            if( !m_mgram.isReply() )
              throw new EUnexpectedMgram( m_mgram );

            conn.txnReplyReceived( m_mgram );
            break;

          case 32:
            conn.connectionSyncReceived(m_mgram);
            break;

          case 25:
            handleOperation( m_mgram, conn );
            m_mgram = null;
            break;

          case 27:
            handleBatch( m_mgram );
            break;

          default:
            throw new EUnexpectedMgram( m_mgram );
        }
      }
      catch (EIntegrityCompromised eic)
      {
        if (DEBUG)
        {
          SessionConfig.logMessage(eic, SessionConfig.getLevelWarning());
        }

        // No diagnostic request is sent here. Only this channel gets an error mgram and is
        // dropped.
        handleMgramCorruption( false );

        conn.getClientSender().send
          ( MgramFactory.getMgramFactory().buildErrorMgram( -3, 0, null,
                                           conn.getChannel() ) );

        // quit becomes true only when the sender kill returns false, which is also when the socket
        // was closed.
        quit = !cleanup( conn );
        conn.connectionDropped( -3, 0);
      }
      catch ( EMgramFormatError mfe )
      {
        // More serious error where the stream is broken so we break out of the loop.
        // We better also dump the stream in some way so that we know what we were
        // receiving at the time of the exception showing
        handleMgramCorruption( true );
        // Leaves mainLoop, and listenerLoop's handlers then clean up every connection.
        throw mfe;
      }
      catch ( EClientErrorMgramReceived ceme )
      {
        if (DEBUG)
        {
          SessionConfig.logMessage(ceme, SessionConfig.getLevelWarning());
        }

        // An error on channel 0 takes down every connection. Codes -19 and -20 are passed on as
        // -5.
        if ( conn.getChannel() == 0 )
        {
          int errCh = ceme.getMgram().getErrorHandle().getErrCode();
          if(errCh == -19 ||
             errCh == -20)
            errCh = -5;
          cleanupAll( true, errCh, 0, ceme );
          quit = true;
          continue;
        }

        quit = !cleanup( conn );
        conn.connectionDropped( -20, 0);
      }
      catch ( EUnexpectedMgram uem )
      {
        if (DEBUG)
        {
          SessionConfig.logMessage(uem, SessionConfig.getLevelWarning());
        }

        handleMgramCorruption( true );

        quit = !cleanup( conn );
        conn.connectionDropped( -20, 0);
      }
      catch (EChecksumValidationFailed cvf) {
        if (DEBUG)
        {
          SessionConfig.logMessage(cvf, SessionConfig.getLevelWarning());
        }

        handleMgramCorruption( true );
        // A checksum failure ends the loop and drops all connections.
        cleanupAll( true, -5, 0, cvf);
        quit = true;
        if (DEBUG) debug("ERR_CHECKSUM_VALIDATION_FAILED; exiting");
      }
    }
  }

  private void handleNormal( IMgram mgram, Connection conn  )
    throws EMgramFormatError, InterruptedException, ESecurityGeneralException
  {
    // The channel indexes m_msgSorters in the same way as m_connections.
    MessageSorter msgSorter = (MessageSorter)m_msgSorters.elementAt(mgram.getChannel());

    try
    {
      // m_tempEnv holds the envelope only while it is being dispatched.
      m_tempEnv = new Envelope( mgram, true, conn, m_mp );

      m_tempEnv.setAckCommitListener(conn.getConnectionInfo());
      msgSorter.dispatchRemoteEnv( m_tempEnv );

      m_tempEnv = null;
    }
    catch (UTFDataFormatException udfe)
    {
      throw new EMgramFormatError( prAccessor.getString("STR002"));
    }
  }

  private void handleBatch(IMgram mgram)
    throws EMgramFormatError, InterruptedException, IOException
  {
    if (CALLBACK)
    {
      callback("Batch received", 1,null);
    }

    // Make sure we properly closed this batch.
    mgram.getBatchHandle().syncBatch();

    LinkedList list = mgram.getOperationHandle().getMgramList();
    boolean atomicBatch = mgram.getBatchHandle().isAtomic();

    // An empty or missing list dispatches nothing.
    if( (list == null) || (list.size() == 0) )
      return;

    // Pull off the last mgram of the batch due to the guar/rel semantics of
    // batches.  All smgrams of an atomic batch must be reliable delivery,
    // while only the last mgram may be guaranteed, and they must share
    // the same tracking number, hence...
    Iterator it = list.iterator();
    IMgram lastMgram = (IMgram)list.getLast();
    int totalLength = 0;
    Connection conn = (Connection)m_connections.elementAt(mgram.getChannel());
    MessageSorter msgSorter = (MessageSorter)m_msgSorters.elementAt(mgram.getChannel());

    //Hold on to the JMSXUserID if present
    String userID = null;
    // The batch's JMSXUserID, if present, is copied into every sub-mgram.
    if (mgram.hasSidebandData())
    {
      userID = (String)mgram.getSidebandData().getProperties().get("JMSXUserID");
    }

    while( it.hasNext() )
    {
      IMgram smgram = (IMgram)it.next();

      if (userID != null)
        copyJMSXUserIDIfNecessary(userID, mgram, smgram);

      if( smgram != lastMgram )
      {
        if( atomicBatch )
          smgram.setReliable();

        Envelope env = new Envelope( smgram, true, conn, m_mp, 0);
        // calc and set total batch payload size
        totalLength += env.trueLength();
        env.setAckCommitListener(conn.getConnectionInfo());

        msgSorter.dispatchRemoteEnv( env );
      }
      else
      {
        // Only the last sub-mgram of an atomic, guaranteed batch takes the batch's guaranteed
        // tracking number. Every earlier one was forced to reliable above, so the whole batch
        // shares one tracking number.
        if( atomicBatch && mgram.isGuarenteed())
          smgram.setGuarenteed( mgram.getGuarenteedTrackingNum() );

        Envelope env = new Envelope( smgram, true, conn, m_mp );
        // use total batch payload as len
        totalLength += env.length();
        // The last envelope reports the whole batch's size. Earlier sub-mgrams add their
        // trueLength and the last adds its own length. For example, 100 and 200 followed by a last
        // of 50 give an overridden length of 350.
        env.overrideLength(totalLength);
        env.setAckCommitListener(conn.getConnectionInfo());
        msgSorter.dispatchRemoteEnv( env );
      }
    }
    m_mgram = null;
  }


  private void copyJMSXUserIDIfNecessary( String UserID, IMgram mgram, IMgram smgram)
  {
    if (UserID == null)
      return;

    // The properties table is fetched, updated and set back, so sub-mgrams without sideband data
    // get it created first.
    smgram.createSidebandDataIfNeeded();
    Hashtable ht = smgram.getSidebandData().getProperties();
    ht.put(  "JMSXUserID", UserID);
    smgram.getSidebandData().setProperties(ht);

    if (DEBUG) {
      debug("copyJMSXUserIDIfNecessary: copy userID for SubMgram, subject = " +
            mgram.getSubject() + " userid= " + UserID);
    }
  }

  private void handleOperation( IMgram mgram, Connection conn )
                                       throws EMgramFormatError, InterruptedException, ESecurityGeneralException
  {
    switch( mgram.getOperationHandle().getOperationType() )
    {
      case 25:

        IMgram embeddedMgram = (IMgram)mgram.getOperationHandle().getMgramList().getFirst();

        if( embeddedMgram != null )
        {
          // The wrapped mgram takes the wrapper's guaranteed tracking number, or becomes reliable
          // otherwise.
          if( mgram.isGuarenteed() )
            embeddedMgram.setGuarenteed( mgram.getGuarenteedTrackingNum() );
          else
            embeddedMgram.setReliable();
          //only wrap around 1 mgram
          handleNormal( embeddedMgram, conn);
        }
        else
          throw new EAssertFailure("Missing embedded mgram in WRAPPED_GUAR_FORMAT_MGRAM");

        break;

      case 26:
        Connection target = (Connection)m_connections.elementAt(mgram.getChannel());

        // A QoP update for a channel with no connection is ignored.
        if( target != null )
          target.getQopCache().handleUpdate( mgram );

        break;

      case 30:

        try
        {
          Connection rejectionConnection = (Connection)m_connections.elementAt(mgram.getChannel());

          if (rejectionConnection != null)
          {
            Envelope env = new Envelope( (IMgram)mgram.getOperationHandle()
                                                      .getMgramList()
                                                      .getFirst(), true, conn, m_mp );

            // The payload layout is a presence flag, an optional UTF message, then an int error
            // code. A short or truncated payload becomes a format error.
            ObjectInput objectInput = mgram.getPayloadInputStreamHandle();
            String errMsg = "";

            if(objectInput.readBoolean())
              errMsg = objectInput.readUTF();

            int errCode = objectInput.readInt();

            rejectionConnection.handleRejection( env, errCode, errMsg );
          }
        }
        catch ( UTFDataFormatException udfe )
        {
          throw new EMgramFormatError( prAccessor.getString("STR002"));
        }
        catch ( IOException ioe )
        {
          EMgramFormatError eMgram = new EMgramFormatError( prAccessor.getString("STR074"));
          eMgram.initCause(ioe);
          throw eMgram;
        }

        break;

      case 31:

        ObjectInput objectInput = mgram.getPayloadInputStreamHandle();
        int opcode = -1;

        try
        {
          // The diagnostic payload starts with a short opcode. Only opcode 0 dumps the sender
          // history; any other opcode is just logged.
          opcode = objectInput.readShort();
        }
        catch( IOException ioe )
        {
          EMgramFormatError eMgram = new EMgramFormatError( prAccessor.getString("STR074"));
          eMgram.initCause(ioe);
          throw eMgram;
        }

        switch( opcode )
        {
        case 0:
          Connection connection = (Connection)m_connections.elementAt(0);
          String applicationId = (connection != null) ?
            connection.getApplicationId() : "???";
          SessionConfig.logMessage("Received request to dump sender mgram history for " +
                                   applicationId, SessionConfig.WARNING);
          dumpSenderHistory();
          break;
        default:
          SessionConfig.logMessage("Received unrecognized diagnositc mgram operation: " + opcode, SessionConfig.WARNING );
        }
        break;

      default:
        throw new EAssertFailure( "Unknown Operation Type: " + mgram.getOperationHandle().getOperationType() );
    }
  }


   private void handlePing( IMgram mgram, Connection conn ) throws EUnexpectedMgram
   {
     if ( mgram.isRequest() )
     {
       conn.getClientSender().send( MgramFactory.getMgramFactory().buildPingReply( mgram ) );
     }
     else if ( mgram.isReply() )
     {
       // The ping reply's raw body starts with an 8-byte tracking number that identifies the job
       // waiting for it.
       long trackNum = ArrayUtil.readLong( mgram.getRawBody(), 0 );

       if (DEBUG) debug("ping response tracking number is " + trackNum);

       // The job is removed only so it can be inspected. Only a Publication is completed by the
       // ping reply; any other job is put back under the same tracking number.
       Job zombie = conn.removeJob( trackNum );

       // If I get an "invalid" ping return
       if ( zombie == null ) {
         // A reply whose tracking number matches no job is ignored.
         return;
       }


       if ( zombie instanceof Publication )
       {
         // We can't throw a client error exception here...we
         // have to set the status of the pub.
         zombie.setStatus( Job.DONE );
       }
       else
       {
         // Add the job back, since we removed it.
         conn.addJob( trackNum, zombie );
       }
     }
     else
     {
       throw new EUnexpectedMgram( mgram );
     }
   }

   public void setupSecurity( ClientSecurityContext ctx, int sessionVer )
   {
     try
     {
       // The keys stay null unless the handshake enabled QoP security.
       ctx.setSessionKey( m_sessionKey );
       ctx.setDigestKey(  m_digestKey );
     }
     catch( Exception e )
     {
       throw new EAssertFailure( e );
     }
   }

   public void setPingState(boolean pingstarted)
   {
           m_pingStarted = pingstarted;
   }

  /*****************************************************************************
   * In the event of an corrupted mgram/stream, this method is called to collect
   * diagnostic data: the history of mgrams read from the input stream and,
   * optionally, the broker's sender history.
   */
  private final void handleMgramCorruption( boolean bSendDiagnosticMgram )
  {
    // Diagnostics run only when DIAG_MGRAM_HISTORY is set. The dump request is sent only when
    // bSendDiagnosticMgram is true.
    if( DIAG_MGRAM_HISTORY )
    {
      dumpMgramHistory();
      if( bSendDiagnosticMgram )
      {
        Connection conn = (Connection)m_connections.elementAt(0);
        if (conn != null && m_brokerSessionVer >= 30)
        {
        // Send a diagnostic dump request to the broker, then wait
        // one second to give the broker time to handle it.
        conn.getClientSender().send(
          MgramFactory.getMgramFactory().buildDiagnosticOpMgram(
            (short)0, 0) );
        // The interrupt flag is set again so the interruption is not lost to callers.
        try { Thread.currentThread(); Thread.sleep(1000); }
        catch( InterruptedException ign ) { Thread.currentThread().interrupt(); }
        }
      }
    }
  }

  private final void dumpMgramHistory()
  {
    if (m_is instanceof IDumpable)
    {
      StringBuffer buff = new StringBuffer();

      buff.append("Listener History Dump\n");

      Connection conn = (Connection)m_connections.elementAt(0);

      if (conn != null)
      {
        ClientSecurityContext ctx = conn.getSecurityContext();
        if (ctx != null)
          ctx.dump(buff);
      }

      ((IDumpable)m_is).dump(buff);

      SessionConfig.logMessage( buff.toString(), SessionConfig.SEVERE );
    }
    else
    {
      SessionConfig.logMessage(
       "Listener input stream is not dumpable: " + m_is, SessionConfig.SEVERE );
    }
  }

  private final void dumpSenderHistory()
  {
    ClientSender cs = m_context.getClientSender();
    if( cs != null )
      cs.dumpMgramHistory();
  }
}
