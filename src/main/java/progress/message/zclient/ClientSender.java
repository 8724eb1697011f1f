/*
 * Runs one sender thread per socket that writes the mgrams queued on a connection's channels and
 * keeps the link alive. Channels are ConnectionInfo entries in m_connections, indexed by channel
 * number. threadMain waits on m_enqueuedLock until a channel reports queued mgrams or a flush,
 * monitor or async-ping deadline arrives. It then drains the channels through the dispatch list
 * into m_out, capping how many mgrams each channel sends per turn, and decides whether to flush
 * now or keep buffering. A separate PingThread sends synchronous pings and drops the socket when
 * neither a response nor other data arrives within the interval. kill waits on the enqueued and
 * dequeued flags so queued data drains before the thread stops.
 */
package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.EInterrupted;
import progress.message.client.ETimeout;
import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.strm.StreamFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.DebugState;
import progress.message.util.IDumpable;
import progress.message.util.LongHashTable;
import progress.message.util.capture.CaptureBuffer;
import progress.message.util.capture.CaptureOutputStream;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Sender thread that writes the mgrams queued on the channels of a connection
 * to the socket, and drives the monitor and ping timers.
 */
public class ClientSender extends Sender implements IErrorCodes, IDirectSender {

    /** indicates the point where the dispatch list should be upgraded **/
    private static final int CMAX_CHANNELS_IN_DEF_DISPLIST = 100;
    /** indicates the maximum number of mgrams sent from one channel within one send cycle */ 
    private int MAX_CI_SEND_PER_CYCLE = 1;

    /**
     * Set false by the ping thread just before each ping is sent, and set true by clearPing; a
     * timed-out ping drops the connection only while this is still false.
     */
    private boolean m_dataReceivedDuringPing;    
    /**
     * When true, every mgram is flushed right after it is written, and delayed flushing is turned
     * off for every cycle.
     */
    private boolean m_flushOnWrite = false;

	protected void setFlushOnWrite(boolean val ) {
		m_flushOnWrite = val;
	}
    
    /**
     * One ConnectionInfo per channel, indexed by channel number; a null slot means the channel is
     * not registered. Slot 0 holds the parent connection's entry, and its presence gates
     * registration of other channels.
     */
    private AutoVec m_connections = new AutoVec();
	private ConnectionContext m_context = null;
	
	private boolean m_connDropped;
    private IMessageProtection m_mp = null;

	private LongHashTable m_qSenderState;
    /**
     * m_pingThread is cleared when the ping thread is killed, while m_currentPingThread keeps the
     * last one created so getPingThread can still report it.
     */
    private PingThread m_pingThread = null;
    private PingThread m_currentPingThread = null;

	/**
	 * Shared by setSyncPingInterval, kill and PingThread, and used as their monitor. It holds the
	 * enabled flag and the interval in milliseconds; notifyAll on it wakes a ping thread that is
	 * waiting to be enabled.
	 */
	private PingObject m_pingObject = new PingObject(false, 0);
    private IMgramConverter m_converter;
    private ISecureOutputStream m_sos;

	/**
	 * Both intervals are in milliseconds and are compared with System.currentTimeMillis
	 * differences in threadMain; a value of zero or less turns that timer off.
	 */
	private long m_monitorInterval;
	private long m_pingInterval =0;
	/**
	 * Nonzero keep-alive caps the async ping interval in setAsyncPingInterval.
	 */
	private long m_socketKeepAlive = 0;
    
    /**
     * Version 26 is the default; its converter is built in the constructor, so setMgramVersion
     * only builds a new converter for other versions.
     */
    private byte m_mgramVersion = 26;
    /**
     * Session versions below 28 make threadMain rewrite subject and reply formats before writing.
     */
    private byte m_sessionVer = 30;
    private Connection m_parentConnection = null;

    // dispatch list implementation. This is a default impl we switch to a different implementation after we establish
    // a higher number of producers (i.e. connections)
    private ICDispatchList m_dispatchList = null;
    /**
     * Set under m_enqueuedLock by newChannel once the channel count passes the threshold; the
     * sender thread performs the switch and sets the completed flag so the switch happens only
     * once.
     */
    private boolean m_resetDispatchClass = false;
    private boolean m_resetDispatchClassCompleted = false;    

    private boolean m_isJMSConnection;
    
    private Throwable m_socketDropCause = null;
    
    /**
     * When true, threadMain wraps the socket stream in a CaptureOutputStream for every connection
     * except the admin connection, and dumpMgramHistory can then dump it.
     */
    private final boolean DIAG_MGRAM_HISTORY;    
    private CaptureBuffer m_cb;
    
    // the underlying socket stream, before any capture wrapping
    private OutputStream m_socketStream;
     
	/**
	 * Constructor for ClientSender.
	 * @param conn
	 */
	public ClientSender(Connection conn) throws IOException {
		// The thread name given to Sender is "ClientSender"; the socket stream itself is not
		// created here but at the start of threadMain.
		super("ClientSender", conn);
		
		super.debug(false);
        
        DIAG_MGRAM_HISTORY = SessionConfig.DIAG_MGRAM_HISTORY || checkDebugFlags(DebugMasks.DIAG_MSG_HIST);
        
        // Registers the parent connection as channel 0 before anything else, because newChannel
        // rejects nonzero channels while slot 0 is empty.
        m_connections.setElementAt(conn.getConnectionInfo(), 0);
		
		this.m_monitorInterval = conn.getMonitorInterval();
		this.m_socketKeepAlive = conn.getKeepAliveTimeout();
		// The async ping interval starts at the keep-alive timeout, so idle-link pings run even if
		// setAsyncPingInterval is never called.
		this.m_pingInterval = m_socketKeepAlive;
        
        m_converter = MgramFactory.getMgramConverter(m_mgramVersion);
        
        m_parentConnection = conn;

        // The default list scans m_connections directly and needs no registration; newChannel
        // arranges a switch to CDispatchListImpl once there are many channels.
        m_dispatchList = new CDefaultDispatchList(this);
	}
		
    public void setMgramVersion(byte version) throws EUnsupportedMgramException {
        if (version != 26) {
            m_converter = MgramFactory.getMgramConverter(version);
        } 
        
        m_mgramVersion = version;
    }
    
    public void setSessionVer(byte version) {
        m_sessionVer = version;
    }
    
    
    /**
     * Method convertStream.
     * @throws IOException
     */
    public void convertStream(byte compressFlavor, byte encryptFlavor) throws IOException {
        // Needs threadMain to have created m_socketStream and a context to have been set. The raw
        // socket stream is passed, not the capture wrapper held in m_out.
        if ( DEBUG ) {
            debug( "ClientSender : about to call convertToSegmentedStream " + m_out );
            
        }
        // Holding m_out's monitor keeps this from overlapping an mgram delivery, which threadMain
        // performs under the same monitor.
        synchronized (m_out) {
            StreamFactory.setupSegmentedStream(
                    m_socketStream,
                    compressFlavor,
                    encryptFlavor,
                    m_context.getSocket(), 
                    m_parentConnection.getMaxSendBufferSize(), 
                    m_parentConnection.getMinSendBufferSize(),
                    m_parentConnection.getInitialSendBufferSize());
        }
    }

    public byte getMgramVersion() {
        return m_mgramVersion;
    }

    /**
     * Method newChannel.
     * Registers the channel's ConnectionInfo with this sender.
     * @param conn
     * @param channel
     */
    public synchronized void newChannel(Connection conn, int channel) {
        final int numConnections;
        synchronized (m_connections) {
            // If there is no Connection 0 then
            // this must be someone else with a stale FD.
            if (channel != 0 && m_connections.elementAt(0) == null) {
                return;
            }
            m_connections.setElementAt(conn.getConnectionInfo(), channel);
            numConnections = m_connections.numElements();
        }
        
        // With the threshold of 100, registering the 101st channel triggers the switch. The flag
        // only requests it; the sender thread does the actual swap at its next wakeup, which
        // notifySender prompts.
        if (numConnections > CMAX_CHANNELS_IN_DEF_DISPLIST) {
            // we notify the sender that the dispatch list implementation is required to be upgraded (once)
            // subsequent calls will do nothing
            synchronized (m_enqueuedLock) {
                // Only the first crossing sets the flag and wakes the sender; later registrations
                // find it set and do nothing.
                if (!m_resetDispatchClass) {
                    m_resetDispatchClass = true;
                    notifySender();
                }
            }
        }        
        
        // Discards any per-channel sender state left under this channel number.
        if ( m_qSenderState != null ) {
            m_qSenderState.remove( channel );
        }
	}

    public IMessageProtection getMessageProtection() {
        return m_mp;
    }

	/**
	 * Method removeChannel.
	 * @param channel
	 */
	void removeChannel(int channel) {
		// Clears the slot first, then tells the dispatch list to forget the entry. The default
		// list's remove does nothing, because it finds channels by scanning slots and the cleared
		// slot is skipped.
		ConnectionInfo ci =
			(ConnectionInfo) m_connections.elementAt(channel);
		m_connections.setElementAt(null, channel);
		if (ci != null) {
            m_dispatchList.remove(ci);		    
		}
	}
    
    public synchronized boolean kill(boolean block, int channel, boolean interruptable) {
        boolean rtnVal = false;
        try {
            // Delegates with calledFromValidate false. The wrapper passes the interruptable flag
            // through but catches InterruptedException and returns false, so callers of this form
            // never see the interruption.
            rtnVal = kill(block, channel, false, interruptable);
        } catch (InterruptedException e) {
            // not thrown, the inner call is not interruptable
        }
        return rtnVal;
    }

	// Release resources and kill this thread gracefully
	public synchronized boolean kill(boolean block, int channel, boolean calledFromValidate, boolean interruptable) throws InterruptedException {
		// Returns true while other channels remain registered. Once the last channel is removed it
		// stops the ping thread, optionally waits for queued data to be written, interrupts the
		// sender thread and returns false.
		boolean interuptSeen = false;
		if (DEBUG) debug("stop sending on channel " + channel);
		removeChannel(channel);
		if ( m_connections.numElements() == 0 ) {
		    synchronized ( m_pingObject ) {
		        // kill the ping thread
		        m_pingObject.enabled( false );
		        // The ping thread is left running when the parent connection reports it as the
		        // recovery-initiating thread. The ping object is disabled either way.
		        if ( m_pingThread != null && ! m_parentConnection.isRecoveryInitiatingThread(m_pingThread.getThread()) ) {
		            m_pingThread.kill();
		            m_pingThread = null;
		        }
		    }            
		    
            // The same check for this sender: it returns false without waiting or interrupting.
            if (m_parentConnection.isRecoveryInitiatingThread(this)) {
                return false;    
            }
            if ( block ) {
                // make sure all data gets sent before killing thread
                synchronized( m_enqueuedLock ) {
                    // Waits in 60-second slices until the sender consumes the enqueued flag.
                    // isAlive is rechecked so a dead sender cannot hang the caller. An interrupt
                    // ends the wait only when interruptable is true; otherwise it is swallowed and
                    // the loop continues.
                    while ( !interuptSeen && m_msgEnqueued && isAlive() ) {
                        try {
                            m_enqueuedLock.wait( 60000L );
                        } catch ( InterruptedException e ) {
                            if (interruptable) {
                                interuptSeen = true;
                            }
                        }                    
                    }
                }
                // wait for the data to be drained from the connection                
                synchronized( m_dequeuedLock ) {
                    // Then waits for m_allDequeued, which the sender sets after it writes and
                    // possibly flushes a cycle, and also in its finally block on exit.
                    while ( !interuptSeen && !m_allDequeued && isAlive() ) {
                        try {
                            m_dequeuedLock.wait( 60000L );
                        } catch ( InterruptedException e ) {
                            if (interruptable) {
                                interuptSeen = true;
                            }
                        }
                    }
                }
            }
                
            if ( DEBUG )
                debug( "thread exiting" );

            // Interrupting the sender ends threadMain through the InterruptedException thrown from
            // its wait.
            interrupt();
				
            // The interruption is reported only after the sender has been interrupted, so the
            // thread stops even when the caller sees the exception.
            if (interuptSeen) {
                throw new InterruptedException();
            }
            return false;
		}
		return true;
    }
    
    /**
     * Marks that data arrived during the current ping, which keeps a ping timeout from dropping
     * the connection.
     */
    void clearPing() {
        m_dataReceivedDuringPing = true;
    }
    
    /**
     * Requires m_out to exist, so it must run after threadMain has created the stream. The secure
     * stream class is chosen by reflection from the cipher suite, and only the first class named
     * gets an encryption buffer. The protection object and secure stream are then handed to the
     * converter through a Hashtable.
     */
    void setupSecurity( IMessageProtection mp, byte[] iv )
        throws ClassNotFoundException, IllegalAccessException,
        InstantiationException{
        m_mp = mp;
        m_mp.init( 1, iv );
        byte[] encBuf = (m_mp.isSonicCipherSuite() ? 
            new byte[ SessionConfig.IO_SECURITY_BUFFER_SIZE ] : null);
        m_sos = (ISecureOutputStream)Class.forName(
                m_mp.isSonicCipherSuite() ?
                "progress.message.crypto.SecureOutputStream" :
                "com.bradetec.security.pcs.PluggableSecureOutputStream").
                newInstance();
        m_sos.initSecureOutputStream( m_out, m_mp, encBuf );
        
        Hashtable h = new Hashtable();
        h.put(MgramConstants.MESSAGE_PROTECTION, m_mp);
        h.put(MgramConstants.SECURE_OUTPUT_STREAM, m_sos);
        m_converter.initializeConverter(h);
    }
   

	/**
	 * The interval arrives in seconds. With a keep-alive of 30000 ms and an interval of 60, the
	 * result is min(60000, 30000) = 30000. When a keep-alive is set and the interval is zero or
	 * less, the previous value stays. Without a keep-alive, zero or less turns async pings off.
	 */
	void setAsyncPingInterval(long interval) {
	    if ( m_socketKeepAlive > 0 ) {
	        if ( interval > 0 ) {
	            m_pingInterval = Math.min( interval*1000, m_socketKeepAlive);
	        }
        } else {
	        m_pingInterval = interval*1000;
	    }
        // wake ClientSender thread so it gets the new ping interval         
        synchronized (m_enqueuedLock) {
            m_enqueuedLock.notifyAll();            
        }
	}

	void setSyncPingInterval(long interval) {
	    // The ping thread is created lazily and starts at once. It blocks until the ping object is
	    // enabled, so the order of creating and enabling does not matter while this monitor is
	    // held.
	    ConnectionContext context = m_context;
        synchronized ( m_pingObject ) {
            ConnectionInfo ci2 = (ConnectionInfo)m_connections.elementAt( 0 );
            // Nothing is set up once channel 0 is gone, for example after cleanupAll.
            if ( ci2 == null ) {
               return;
            }
  
	        if ( m_pingThread == null ) {
	            m_pingThread = new PingThread(
	                    m_pingObject,
	                    "Ping Thread for " + context.toString());
	            m_currentPingThread = m_pingThread;
	        }
	        // Zero or less disables pinging and tells the client listener. Otherwise the interval
	        // is converted from seconds to milliseconds.
	        if ( interval <= 0 ) {
	            // turn ping off
	            m_pingObject.enabled( false );
	            context.getClientListener().setPingState( false );	            
	        } else {
	            m_pingObject.enabled(true);
	            m_pingObject.setPingInterval( interval*1000 );
	            context.getClientListener().setPingState( true );
	        }
            // wake the ping thread so it picks up the new state
            m_pingObject.notifyAll();
        } 
        
    }

    Thread getPingThread() {
        if ( m_currentPingThread != null ) {
            return m_currentPingThread.getThread();
        }
        return null;
    }
    
	/**
	 * Read and written only while holding its own monitor, except for the initial values set in
	 * the field initializer.
	 */
	private class PingObject {
	    boolean m_state;
	    long m_interval;

	    PingObject( boolean b, long l ) {
	        m_state = b;
	        m_interval = l;
	    }
	    
	    void enabled( boolean b ) {
 	        m_state = b;
	    }
	    
	    boolean isEnabled() {
	        return m_state;
	    }

	    void setPingInterval( long l ) {
			m_interval = l;
		}
		
	    long interval() {
	        return m_interval;
	    }
	}
	/**
	 * Each instance owns one daemon thread, started from the constructor, so the JVM can exit
	 * while it waits. stayAlive is volatile because kill runs on another thread.
	 */
	private class PingThread implements Runnable {
		boolean DEBUG = false;
		volatile boolean stayAlive = true;
		Thread m_thread = null;
		PingObject m_ping = null;
		
		PingThread(PingObject ping, String threadName) {
			m_ping = ping;
			m_thread = new Thread(this, threadName);
			m_thread.setDaemon(true);
			m_thread.start();
		}

		Thread getThread() {
		    return m_thread;
		}
			
		public void run() {
			Publication job;
			long trackingNum;
			if ( DEBUG ) {
				System.out.println( "starting the ping thread ..." );
			}

            // The ping thread exits at once when channel 0 is already gone, and pings are sent
            // through channel 0's connection.
            ConnectionInfo ci2 = (ConnectionInfo)m_connections.elementAt( 0 );
			if ( ci2 == null ) {
               return;
            }
			
			Connection parent_conn = ci2.getConnection();
			m_context.getClientListener().setPingState( true );
			try {
				while ( stayAlive ) {
					long interval;
					
					// The loop ends when m_connections reports a size of zero.
					if ( m_connections.size() == 0 ) break;
					
					// Blocks while pinging is disabled; setSyncPingInterval notifies this monitor.
					// The interval is copied under the lock, so a change applies from the next
					// ping on.
					synchronized (m_ping) {
						for ( ;; ) {
							if ( m_ping.isEnabled() ) {

								break;
							}
							m_ping.wait();
							// continue till we're enabled
						}
						// snapshot the interval
						interval = m_ping.interval();
					}
					if ( DEBUG ) {
						System.out.println( "pinging the broker" );
					}
	
					// A Publication job is registered under a fresh tracking number, and the same
					// number is written as 8 bytes into the ping body. The ping response is
					// awaited by joining on that job.
					trackingNum = parent_conn.genPubTrackingNum();
					
					if ( DEBUG ) {
						System.out.println( "ping tracking number is "+trackingNum );
					}
					
					job = new Publication( parent_conn, null );
					
					parent_conn.addJob( trackingNum, job);
					
					byte[] body = new byte[8];
					ArrayUtil.writeLong( body, 0, trackingNum );
					
					// reset the variable before we send out PING request
					m_dataReceivedDuringPing = false;
					
					// Goes through send, so the ping is queued on channel 0's ConnectionInfo and
					// written by the sender thread like any other mgram.
					send( MgramFactory.getMgramFactory().buildPingRequest(
						body, 0 ) );

					if ( DEBUG ) {

						System.out.println( "waiting for ping response from the broker allow "+interval+" ms" );
					}	

					// the next ping is due one interval after this one was sent
					long deathWaitTime = System.currentTimeMillis()+interval;
					
					try {
                        // Waits up to one interval and throws ETimeout when no response completes
                        // the job in time.
                        job.joinMillis(interval);
                        if ( DEBUG ) {
                        	System.out.println( "received ping response from the broker" );
                        }							
					} catch ( ETimeout e1 ) {
					    if ( DEBUG ) {
					        System.out.println( "ping request timed out after "+interval+" milliseconds" );					            						        
					    }
                        // only drop the connection if no data was received while waiting for the pong
                        if ( !m_dataReceivedDuringPing )
                        {
                            // Stops this thread, records the cause and runs cleanupAll, which
                            // closes the socket and reports the drop on channel 0.
                            kill();
                            Thread.currentThread();
                            // Clears the interrupt flag that kill just set on this thread, so
                            // cleanupAll does not run with it set.
                            Thread.interrupted();
                            m_socketDropCause = e1;
                            cleanupAll();
                            return;
                        }							
					} catch (EInterrupted e) {
						// Removes the job so it is not left registered, then ends the thread
						// through the InterruptedException handler below.
						parent_conn.removeJob(trackingNum);
					    throw new InterruptedException();
					} catch ( Exception e ) {
						if ( DEBUG ) {
					    	SessionConfig.logMessage(e, SessionConfig.getLevelWarning() );
						}
							
					} 
			    
					// make sure we sleep until the start of the next ping request ... 
					long waitTime = deathWaitTime-System.currentTimeMillis();
					// Keeps pings about one interval apart. With a 30000 ms interval and a
					// response after 2000 ms, the thread sleeps about 28000 ms. After a timeout
					// that was excused by received data, waitTime is near zero and the next ping
					// follows at once.
					if ( waitTime > 0 ) {
						Thread.sleep( waitTime );
					}
				}	
			} catch (InterruptedException e) {
			    if ( DEBUG ) {
			        SessionConfig.logMessage(e, SessionConfig.getLevelInfo() );
			    }
			} finally {
				// The listener's ping state is cleared on every exit path, including the timeout
				// return.
				m_context.getClientListener().setPingState(false);
			}
		}

		synchronized void kill() {
			// Idempotent: only the first call interrupts the thread, which breaks it out of wait,
			// join or sleep.
			if ( stayAlive == true ) {
				stayAlive = false;
				m_thread.interrupt();
			}
		}
	}

	public IMgram ack(long trackingNum, IMgram mgram) {		
		// Routes the ack to the ConnectionInfo of the mgram's channel. The methods below follow
		// the same pattern and return null, false or nothing for an unregistered channel.
		ConnectionInfo ci =
			(ConnectionInfo) m_connections.elementAt( 
										mgram.getChannel() );
                                        
       // if the channel doesn't exist, then return null              
       if (ci == null) {return null;}                           			
		
        return ci.ack(trackingNum, mgram);
	}

	public boolean isAsyncDelivery(long trackingNum, IMgram mgram) {
		int channel = mgram.getChannel();
		ConnectionInfo ci =
			(ConnectionInfo) m_connections.elementAt(channel);
                                        
		//if the channel doesn't exist, then return false
		if ( ci == null) {return false;}
		
		return ci.isAsyncDelivery(trackingNum);
	}	

	public void notifyBlockedSenders(int channel) {
		ConnectionInfo ci =
			(ConnectionInfo) m_connections.elementAt(channel);
                        
		//if the channel doesn't exist, then return
		if ( ci == null) {return;}
		
		ci.notifyBlockedSenders();
	}
    
    public PayloadWrapper removeNackedMsg(long trackingNumber, IMgram mgram) {
        int channel = mgram.getChannel();
        ConnectionInfo ci =
            (ConnectionInfo) m_connections.elementAt(channel);
                        
        //if the channel doesn't exist, then return null
        if ( ci == null) {
            return null;
        }
		
        return ci.removeNackedMsg(trackingNumber);
    }

	public void setMinSendPriority(int prio, int channel) {
		ConnectionInfo ci =
			(ConnectionInfo) m_connections.elementAt(channel);
                        
                        //if the channel doesn't exist, then return
                        if ( ci == null) {return;}
                        
		// After the priority changes, the channel is offered to the sender again so the new
		// threshold is applied in its next cycle.
		ci.setMinSendPriority(prio);
		notifyMsgEnqueued(ci);
	}
    
	/**
	 * Method sendDirect.
	 * @param mgram
	 */
	public void sendDirect(IMgram mgram) {
		// Takes the same queued path as send; nothing is written to the socket on the caller's
		// thread.
		send(mgram);
	}

	/**
	 * Method send.
	 * @param mgram
	 */
	public void send(IMgram mgram) {
		// Queues the mgram on its channel's ConnectionInfo. An mgram for an unregistered channel
		// is dropped silently.
		ConnectionInfo ci =
			(ConnectionInfo) m_connections.elementAt(
											mgram.getChannel());
                                        
                        //if the channel doesn't exist, then return
                        if ( ci == null) {return;}
                        
		ci.send(mgram);
		return;
	}

	public void notifyMsgEnqueued(IDispatchable ci) {
		notifyMsgEnqueued(ci, false);
	}

	public void notifyMsgEnqueued(IDispatchable ci, boolean canDelayFlush) {		
        synchronized( m_enqueuedLock ) {
			// One caller that needs an immediate flush clears the shared permission. It stays
			// cleared for the rest of the cycle, until threadMain resets it.
			if (!canDelayFlush || m_flushOnWrite) {
				m_canDelayFlush = false;
			}
            // Setting the flag under the lock before notifyAll ensures the sender, which tests the
            // flag in a loop under the same lock, cannot miss the wakeup.
            m_msgEnqueued = true;
            
            if (ci != null) {
                // With the default list this is a no-op, because that list scans every channel
                // slot.
                m_dispatchList.addDispatchable(ci);                
            }
            
            m_enqueuedLock.notifyAll();                    
        }
	}
	
	/**
	 * Runs on the sender thread while it holds m_enqueuedLock, so no notifyMsgEnqueued can add to
	 * the old list during the copy. Pending entries are moved in dispatch order, and the
	 * per-channel cap rises from 1 to 10.
	 */
	private void switchDispatchList() throws IOException {
	    // switch IDispatchlist impl to CDispatchListImpl        
        final ICDispatchList cdl = new CDispatchListImpl();        
        IDispatchable id = m_dispatchList.startDispatch();        
        while (id != null) {
            cdl.addDispatchable(id);
            // Passing false means the default list never restarts its scan, so the copy ends after
            // one pass over the slots.
            id = m_dispatchList.getNextDispatchable(id, false);
        }
        
        m_dispatchList.removeAll();
        m_dispatchList = cdl;
        MAX_CI_SEND_PER_CYCLE = 10;
        if (checkDebugFlags(64)) {
            debug("Switched DispatchList to " + m_dispatchList.getClass().getName() + " MAX_CI_SEND_PER_CYCLE= " + MAX_CI_SEND_PER_CYCLE);
        }        
    }

    /**
     * Runs the monitor of every JMS session channel.
     */
    private void monitor() {
        // Only channels whose application id marks a JMS session are monitored; empty slots are
        // skipped.
        for (int i = 0; i < m_connections.size(); i++) {
            ConnectionInfo ci = (ConnectionInfo)m_connections.elementAt(i);
            if ( ci != null && SessionConfig.isJMSSession( ci.getConnection().getApplicationId() ) ) {
                ci.monitor();
            }
        }
    }
    
	public void setConnectionContext( ConnectionContext context ) {
	    m_context = context;
	}

	// Sends the queued mgrams of all channels, flushing the stream as needed,
	// and runs the monitor and ping timers
	public void threadMain() {
		ConnectionInfo ci;
		IMgram mgram;
		int sentCount;
		
		if (DEBUG) debug("thread starting");
		
		try {
			ConnectionContext context = m_context;
			
            // A "$CONNECTION$" marker in the application id marks a JMS connection, which is
            // passed to the stream factory.
            m_isJMSConnection = m_parentConnection.getApplicationId().indexOf( "$CONNECTION$" ) >= 0;

			// m_socketStream keeps the unwrapped stream for convertStream even when m_out is later
			// replaced by the capture wrapper.
			m_out = m_socketStream = 
                StreamFactory.getSenderOutputStream(
                    context.getSocket(), 
                    m_parentConnection.getMaxSendBufferSize(), 
                    m_parentConnection.getMinSendBufferSize(),
                    m_parentConnection.getInitialSendBufferSize(),
                    m_isJMSConnection);
            
            if ( DEBUG ) {
                debug( "ClientSender: created OutputStream " + m_out );
            }
            
            if ( DIAG_MGRAM_HISTORY && m_parentConnection != Connection.getAdminConnection() ) {
                CaptureOutputStream cos = new CaptureOutputStream(m_socketStream, SessionConfig.SENDER_CAPTURE_BUFFER_SIZE);
                m_cb = cos.getCaptureBuffer();
                m_out = cos;
            }

			// monitorDue starts true, so the first cycle runs the monitor. Both due times start
			// now, so the first ping and the next monitor come one interval later.
			boolean flushDue = false; // the send delay expired with buffered data
			boolean dataToFlush = false; // Flag indicating if data needs to be flushed
			long firstWriteTime = 0; // time of the first write since the last flush
    		boolean monitorDue = true;
    		boolean pingDue = false;
    		long monitorDueTime = System.currentTimeMillis();
    		long pingDueTime = monitorDueTime;
            
			while ( true ) {
                boolean canDelayFlush;
				
                synchronized (m_enqueuedLock) {	
					// This wait loop is entered only when nothing is enqueued; otherwise the cycle
					// goes straight to dispatch.
					while ( !m_msgEnqueued ) {        
                        flushDue = false;

                        // With unflushed data and a send delay, the thread waits at most the
                        // delay. It flushes if nothing new arrived and breaks either way, skipping
                        // the timer checks for this pass.
                        if (dataToFlush && SessionConfig.CLIENT_SEND_DELAY > 0) {
                            m_enqueuedLock.wait(SessionConfig.CLIENT_SEND_DELAY);
                            // no messages enqueued, so time to flush.
                            if (!m_msgEnqueued) {
                                flushDue = true;
                            }
                            break;
                        }

                        // if we don't need to do a timeout, sit and wait
                        if (m_monitorInterval <= 0 && m_pingInterval <= 0) {
                            m_enqueuedLock.wait();
                            continue;
                        }
                                
                        long waitDelay;
                        if (m_monitorInterval <= 0) {
                            // Each delay is the time left until the next due point. For example, a
                            // 10000 ms monitor last run 4000 ms ago leaves 6000 ms, and a 30000 ms
                            // ping last due 1000 ms ago leaves 29000 ms, so the thread waits 6000
                            // ms.
                            waitDelay = pingDueTime + m_pingInterval - System.currentTimeMillis();
                        } else if (m_pingInterval <= 0) {
                            waitDelay = monitorDueTime + m_monitorInterval - System.currentTimeMillis();
                        } else {
                            // figure out which one is closer and wait for that
                            long monDelay = monitorDueTime + m_monitorInterval - System.currentTimeMillis();
                            waitDelay = Math.min(pingDueTime + m_pingInterval - System.currentTimeMillis(), monDelay);
                        }
                                
                        // A delay of zero or less means a timer is already overdue, so the wait is
                        // skipped.
                        if (waitDelay > 0) {
                            m_enqueuedLock.wait(waitDelay);
                        }

                        long now = System.currentTimeMillis();                            
                            
                        if (m_monitorInterval > 0 && now - monitorDueTime >= m_monitorInterval) {
                            monitorDue = true;
                        }
                                
                        if (m_pingInterval > 0) {
                            long pingElapsed = now - pingDueTime;
                            // Outgoing traffic pushes the ping deadline forward, so async pings
                            // are sent only on a link that has been idle for a whole interval.
                            if (m_msgEnqueued) {
                                pingDueTime = now;
                            }
                            if (pingElapsed >= m_pingInterval && ! m_msgEnqueued) {
                                pingDue = true;
                            }
                        }

                        // Breaks with timers due even when nothing is enqueued; the dispatch pass
                        // then finds no mgrams.
                        if (monitorDue || pingDue) {
                            break;
                        }
                    }

					// Snapshots whether this cycle may delay its flush, then resets the shared
					// permission for the next cycle: true unless flush-on-write is set.
					canDelayFlush = m_canDelayFlush;
					// or flush on write in if needed
					if (m_flushOnWrite) {
						m_canDelayFlush = false;
					}
					else {
						m_canDelayFlush = true;
					}
					// Consumes the enqueued flag. m_allDequeued goes false so kill's drain wait
					// knows a cycle is in progress.
					m_msgEnqueued = false;
					synchronized(m_dequeuedLock) {
						m_allDequeued = false;
					}

					// The dispatch list is swapped here, under m_enqueuedLock and before
					// dispatching, so the new list starts with every pending entry.
					if (m_resetDispatchClass && !m_resetDispatchClassCompleted) {
					    switchDispatchList();
					    m_resetDispatchClassCompleted = true;
					}
				
					// Wakes kill callers waiting for the enqueued flag to clear.
					m_enqueuedLock.notifyAll();
				}
				
				// The flush requested by the send-delay timeout happens outside the lock.
				if (flushDue) {
					flushDue = false;
					m_out.flush();
					dataToFlush = false;
					firstWriteTime = 0;
				}
			
				if (monitorDue) {
	    			monitor();
	    		}
				if (pingDue) {
					// Async pings have an empty body and are written straight to the stream under
					// m_out's lock, bypassing the channel queues. They are flushed immediately
					// together with any data already buffered.
					mgram =
						MgramFactory.getMgramFactory().buildPingRequest(
								new byte[0],
								0);
					mgram.setRequestReplySend();
					synchronized (m_out) {
	                    m_converter.deliver(mgram, m_out);
	                    if (m_cb != null) {
	                        m_cb.annotate(MgramTrace.diagnosticString(null, m_parentConnection, mgram));
	                    }
						m_out.flush();
						dataToFlush = false;
						firstWriteTime = 0;
					}
    			}

                boolean sentSome = false;
                boolean reenqueue = false;
                // reenqueue tells the list that the channel hit its cap. The default list restarts
                // from slot 0 after the last channel if any channel was re-enqueued. Example with
                // a cap of 1, one channel and 3 mgrams: three restarted passes each send one
                // mgram, then a fourth finds none and the loop ends.
                for (IDispatchable id = m_dispatchList.startDispatch(); id != null; id = m_dispatchList.getNextDispatchable(id, reenqueue)) {
                	sentCount = 0;
                    ci = (ConnectionInfo)id;
                    reenqueue = false;

                    // limit the # of msgs to send per channel per scheduling
                    // to avoid the situation where a high output channel
                    // monopolizes the cpu and other channels get slowed down.
                    while ((mgram = ci.getNextMgram()) != null) { 		
                        // older session versions need the short prefixed subject and reply formats
                        if (m_sessionVer < 28) {              
                            // Subject formats 4 and 5 become format 3 on a copy made by
                            // protectedClone, so the queued mgram keeps its formats.
                            boolean cloned = false;
                            if (mgram.hasSubject()) {
                                switch(mgram.getSubjectFormat()) {
                                    case 4: 
                                    case 5:
                                        try {
                                            mgram = (IMgram)mgram.protectedClone();
                                            cloned = true;
                                        } catch (CloneNotSupportedException e1) {
                                        }
                                        mgram.setSubject(mgram.getSubject(), 3);
                                        break;
                                    default:
                                        break;
                                }
                                // For requests, a reply format of 4 or more becomes 3, reusing the
                                // copy when the subject already caused one.
                                if (mgram.isRequest() && mgram.getReplyFormat() >= 4) {
                                    if (!cloned) {
                                        try {
                                            mgram = (IMgram)mgram.protectedClone(); 
                                        } catch (CloneNotSupportedException e1) {
                                        }
                                    }
                                    mgram.setReplyFormat(3);
                                }
                            }
                        }

                        // Optional hook that gets the channel's connection and each mgram before
                        // it is written.
                        if (CALLBACK) {                            
                            Connection pc = ci.getConnection();
                            callback("ClientSender", 0, new Object[]{pc, mgram});
                        }
                        
                        // look up the channels security context
                        ClientSecurityContext csc = ci.getConnection().getSecurityContext();
                        
                        // Writes under m_out's monitor, which convertStream and dumpMgramHistory
                        // also hold. Secure mgrams are encoded with the channel's own security
                        // context, not the parent connection's.
                        synchronized (m_out) {
                            if (mgram.isSecure()) {
                                m_converter.secureDeliver(mgram, -1, csc, m_out, null);
                            } else {
                                m_converter.deliver(mgram, -1, m_out, null);
                            }

                            if (m_cb != null) {
                                m_cb.annotate(MgramTrace.diagnosticString(null, m_parentConnection, mgram));
                            }
                        }
                        sentCount++;
                        sentSome = true;
                        if (m_flushOnWrite) {
                        	m_out.flush();
                        }
                        // Hitting the cap ends this channel's turn and asks the list to come back
                        // to it. With the default cap of 1, channels take turns one mgram at a
                        // time.
                        if (sentCount == MAX_CI_SEND_PER_CYCLE) {
                            reenqueue = true;
                            break;
                        }
                    }	                	    
                }
                // firstWriteTime marks the start of the send-delay window and is cleared by each
                // flush.
                if (sentSome && firstWriteTime == 0) {
                    firstWriteTime = System.currentTimeMillis();
                }
                dataToFlush |= sentSome;

                boolean doFlush = false;
                // With flush-on-write, every mgram was already flushed, so this is skipped. With
                // no send delay, any buffered data is flushed. With a delay of 5 ms and a first
                // write at t=100, a pass at t=103 keeps buffering if allowed, while at t=106 it
                // flushes. A pass that sent nothing flushes leftovers at once.
                if (!m_flushOnWrite) {
                    doFlush = dataToFlush;
                    if (SessionConfig.CLIENT_SEND_DELAY > 0 && dataToFlush) {
                        if (!sentSome) {
                            doFlush = true;
                        } else if (System.currentTimeMillis() - firstWriteTime <= SessionConfig.CLIENT_SEND_DELAY) {
                            // still within the send delay, keep buffering if allowed
                            synchronized (m_enqueuedLock) {
                                // Both the snapshot taken at the start of the cycle and the
                                // current value must allow delay. A notify during this cycle that
                                // requested an immediate flush clears the current value.
                                if (canDelayFlush && m_canDelayFlush) {
                                    doFlush = false;
                                }
                            }
                        }
                    }
                }
                if (doFlush) {
                    if (DEBUG) debug("flushing buffered output");
                    m_out.flush();
                    dataToFlush = false;
                    firstWriteTime = 0;
                }
                    
                // Signals kill's drain wait that this cycle's output is written.
                synchronized(m_dequeuedLock) {
                    m_allDequeued = true;
                    m_dequeuedLock.notifyAll();
                }
                
                // Due times are reset only after the action ran, so the next interval counts from
                // now.
                if (pingDue) {
                    pingDue = false;
                    pingDueTime = System.currentTimeMillis();
                }
                if (monitorDue) {
                    monitorDueTime = System.currentTimeMillis();
                    monitorDue = false;
                }
   			} // end while (true)
		} 
		catch ( IOException e ) {
            if (SessionConfig.DEBUG) {
				SessionConfig.logMessage( e.toString(), SessionConfig.getLevelWarning() );  
			}				
			if (DEBUG) debug("caught " + e);		
			// An IOException ends the thread without rethrowing; the drop cause is recorded for
			// the socketDropped report that cleanupAll sends.
			m_socketDropCause = e;
			m_connDropped = true;
            return;             
		} 
		catch ( InterruptedException e ) {
            if (SessionConfig.DEBUG) {
                SessionConfig.logMessage(e.toString(), SessionConfig.getLevelWarning());        
            }            
            
            if (DEBUG) debug("caught " + e);			
            m_socketDropCause = e;
            m_connDropped = true;
		} catch (Error e) {
		    // Errors and runtime exceptions record the cause too, but are rethrown after the
		    // finally block has cleaned up.
		    m_socketDropCause = e;
		    m_connDropped = true;
		    throw e;
		} catch (RuntimeException e) {
		    m_socketDropCause = e;
		    m_connDropped = true;			    
		    throw e;
		} finally {
			synchronized (m_enqueuedLock) {
                // On any exit, pending dispatch state is cleared and both lock flags are set to
                // their idle values. This wakes every kill waiter so none waits for a thread that
                // has ended.
                m_dispatchList.removeAll();
    			m_msgEnqueued = false;		
                m_enqueuedLock.notifyAll(); 
            }
			synchronized (m_dequeuedLock) {
				m_allDequeued = true;
				m_dequeuedLock.notifyAll();
			}
			
			cleanupAll();
		}
	}

	private void cleanupAll() {
		// Works on a snapshot of the non-null slots, so the table can be cleared while it is
		// enumerated. The socket is closed when the count reaches zero, and channel 0 is told of
		// the drop only after the lock on m_connections is released.
		ConnectionInfo connInfo0 = null;
		
		synchronized (m_connections) {
			// take all the channels in one shot 
			// and do the socket dropped outside
			// of synch on m_connections
			connInfo0 = (ConnectionInfo)m_connections.elementAt( 0 );

			AutoVec temp = new AutoVec();
			for ( int i = 0; i < m_connections.size(); i++ ) {
				Object element = m_connections.elementAt( i );
				if ( element != null ) {
					temp.setElementAt( element, i );
				}
			}
			
			for ( Enumeration e = temp.elements(); e.hasMoreElements(); ) {
				ConnectionInfo current = (ConnectionInfo)e.nextElement();
				if ( current == null ) {
					continue;
				}
				// The slot is cleared by the connection's own channel number, not by its position
				// in the snapshot.
				int channel = current.getConnection().getChannel();

				m_connections.setElementAt( null, channel );
				if ( m_connections.numElements() == 0 ) {
				    // close the socket once the last channel is gone
				    try {
				        m_context.getSocket().close();
                    } catch (Exception ex) {
                        // Ignore 
                    }
				}
			}
            
		}

		// send the socket drop message last.
		if ( connInfo0 != null ) {
			connInfo0.getConnection().socketDropped(
				-5, 0, m_context, m_socketDropCause );
		}
	}

	public final void dumpMgramHistory() {
		// Only a dumpable stream, such as the capture wrapper, can be dumped. The security context
		// dump comes first, then the stream dump under m_out's lock, all logged as one SEVERE
		// message.
		if (m_out instanceof IDumpable) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Sender History Dump:\n");
			buffer.append("CSC:\n");
			Connection parent = m_parentConnection;
			if (parent != null) {
				ClientSecurityContext csc = parent.getSecurityContext();
				if (csc != null) {
					csc.dump(buffer);
				}
			}
			synchronized (m_out) {
				((IDumpable) m_out).dump(buffer);
			}
			SessionConfig.logMessage(buffer.toString(), SessionConfig.SEVERE);
		} else {
			SessionConfig.logMessage("Sender output not dumpable: " + m_out, SessionConfig.SEVERE);
		}
	}
	
	
	// Default dispatch list that walks the channels of the sender in index order
	static class CDefaultDispatchList extends DebugObject implements ICDispatchList {

	    // diag variables
	    private long m_numStartDispatch;
	    private long m_loops;
	    
	    // fields for looping
	    /** holds index to the next channel to check when findNextDispatchable is called next **/
    	private int m_nextIndx;
    	/** holds how many channels we re-enqueued **/
    	private int m_reenqueued;
    	
    	// this is for debugging only
	    private String m_ident;
	    /**
	     * Back-reference used to read the sender's m_connections table directly.
	     */
	    private final ClientSender sender;
	    
	    public CDefaultDispatchList(ClientSender parent, String ident) {
	        super((DebugState.GLOBAL_DEBUG_ON ? ("CDefaultDispatchList " + ident) : null));
	        sender = parent;
	        if (DEBUG && ident == null) {
	            debugName("CDefaultDispatchList " + hashCode());	            
	        }
	        if (DEBUG) {
	            debug("Constructed");
	        }
	    }
	    
	    public CDefaultDispatchList(ClientSender parent) {
	        this(parent, null);
	    }
	    
        /**
         * This list keeps no membership of its own. Add, remove and removeAll do nothing, and each
         * dispatch scans every channel slot, so any registered channel is visited whether or not
         * it queued anything.
         */
        public final boolean addDispatchable(IDispatchable d) {
            return true;
        }
                           
        public final int getSize() {
            // Reports the slot count of the channel table, empty slots included.
            return sender.m_connections.size();
        }
        
        public final void remove(IDispatchable d) {
        }
        
        public final void removeAll() {
        }
        
        public final IDispatchable startDispatch() {
            IDispatchable id = startLoop();
            if (DEBUG) {
                startDispatchCtr();
            }
            return id;
        }

        private IDispatchable startLoop() {
            // Each new scan starts at slot 0 with no re-enqueued channels counted.
            m_nextIndx = 0;
            m_reenqueued = 0;
            if (DEBUG) {
                loopCtr();
            }
            return findNextDispatchable();
        }
        
        private IDispatchable findNextDispatchable() {
            // look through the channels and find the next one in use
            IDispatchable ci = null;
            // Skips null slots and leaves m_nextIndx just past the slot returned. It returns null
            // once the end of the table is reached.
            while ( m_nextIndx < sender.m_connections.size() ) {
                ci = (IDispatchable)sender.m_connections.elementAt( m_nextIndx );
                m_nextIndx++;
                if ( ci != null ) {
                    break;
                }
            }
            return ci;
        }
        
        public final IDispatchable getNextDispatchable(IDispatchable id, boolean reenqueue) {
            IDispatchable ci = null;
        	if (reenqueue) {
                m_reenqueued++;
            }
            // look for next CI.
            ci = findNextDispatchable();
            // At the end of a scan, a new scan from slot 0 starts only when some channel was
            // re-enqueued during this one. A scan with no re-enqueues ends the dispatch.
            if (ci == null && m_reenqueued > 0)  {
                ci = startLoop();  
            }
        	
        	return ci;
        }	        
    
        final void setIdent(String ident) {
            debugName("CDefaultDispatchList " + ident);
        }
        
        private void startDispatchCtr() {
            m_numStartDispatch++;
            printCounts();
        }
        
        private void loopCtr() {
            m_loops++;
            printCounts();
        }
        
        private void printCounts() {
            // Called only under DEBUG. After every 100000 dispatch starts it logs how many scans
            // those starts needed, then resets both counters.
            if (m_numStartDispatch == 100000) {
                debug("Num cycles= " + m_numStartDispatch + "; numloops= " + m_loops);
                m_numStartDispatch = 0;
                m_loops = 0;
            }
        }
	} // end class CDefaultDispatchList	    
}
