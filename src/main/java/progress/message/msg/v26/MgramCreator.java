package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramDeliveryContext;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.xa.XidImpl;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISaverOp;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.ISubject;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;

/*
 * Creates version 26 Mgrams and converts them to and from streams.
 */
public class MgramCreator extends DebugObject implements IMgramConverter 
{
	// Mgram read buffer.
	private byte[] m_buffer = null;

	// Secure entrance / exits.
	// May be NULL for non-secure connections.
	private ISecureInputStream m_sis = null;
	private ISecureOutputStream m_sos = null;

	// Client security context. May be NULL for
	// non-secure connections.
	private ClientSecurityContext m_csc = null;
	
	// Message protection
	private IMessageProtection m_mp = null;

	// listener to be notified of state changes
	private IMgramStatusListener m_listener = null;
	
        // TTE TTL converter switch
        private boolean m_isTTEttlConvert = false;

        // To track streaming mode
	private StreamUtilCounter m_counter = null;
        
	// Buffer for the encrypted message key. Allocated on the first
	// message key delivery and reused afterwards.
	// Remains null for non-secure deliver.
	private byte[] m_encryptedMessageKey = null;

  /// <summary>
  /// True to ignore security in createMgram
  /// </summary>
  private boolean m_ignoreEncryption = false;
  
	//**************************************************************************
	// Translation constants for both Native and Broker interpreters. These
	// are safe to be completely static since they never change.
	//**************************************************************************

	// this is a pattern/byte arary that is byte copied
	// when creating a guarenteed ack that at a minimum
	// is channel 0
	private static Mgram m_guarAckMgram = null;

	// StaticHeader for ACK to be copied and modified as
	// appropriate
	private static byte[] m_ackStaticHeader = null;

	// bytes created and cached for creating/sending acks
	private static byte[] m_ackDynamicHeader = null;

	// StaticHeader for window ACK to be copied and modified as
	// appropriate
	private static byte[] m_windowAckStaticHeader = null;

	// StaticHeader for split Delivery ACK to be copied and modified as
	// appropriate
	private static byte[] m_splitDeliveryAckStaticHeader = null;

	private static byte[] m_flowControlStaticHeader = null;
	private static byte[] m_flowControlDynamicHeader = null;
	private static byte[] m_flowControlPayload = null;

	// pattern for ping request
	private static Mgram m_pingRequest = null;

	// pattern for ping reply
	private static Mgram m_pingReply = null;

	// pattern for flow control operations (carbon copies)
	private static Mgram m_flowControl = null;

	// body length of a tx request
	private static int TXN_REQUEST_BODY_LENGTH = 18;

	// body length of a tx reply
	private static int TXN_REPLY_BODY_LENGTH = 10;

	private static int TXN_ACTIVE_REPLY_BODY_LENGTH = 18;
	
	static
	{
		// setup constant stuff
		{
			// setup the ack
			m_ackStaticHeader = StaticHeader.getDefaultByteArray();
			DynamicHeader ackDH = new DefaultDynamicHeader(null);
			// Placeholder length only; every ack builder copies this header and sets the actual
			// payload length.
			ackDH.setMessageLength(16);
			m_ackDynamicHeader = ackDH.toByteArray();
			StaticHeader.setType((byte) 3, m_ackStaticHeader);
			StaticHeader.setPriority((byte) 11, m_ackStaticHeader);

			// setup guarenteed ACK
			m_guarAckMgram = new Mgram(false);
			// setup basic static header (may be overwritten with a copy
			m_guarAckMgram.setStaticHeader(StaticHeader.getDefaultByteArray());
			// setup dynamic header stuf
			DefaultDynamicHeader dynHeader = new DefaultDynamicHeader(m_guarAckMgram);
			m_guarAckMgram.setDynamicHeader(dynHeader);
			m_guarAckMgram.setPayload(new AckPayload(m_guarAckMgram));
			m_guarAckMgram.setGuarenteed(0L);
			m_guarAckMgram.setType((byte) 3);
			m_guarAckMgram.setPriority((byte) 11);
			m_guarAckMgram.sync();

			// setup window ACK as copy of ACK
			m_windowAckStaticHeader = StaticHeader.getDefaultByteArray();
			StaticHeader.setType((byte) 33,
					m_windowAckStaticHeader);
			StaticHeader.setPriority((byte) 11,
					m_windowAckStaticHeader);
			
			// setup split Delivery ACK as copy of ACK
			m_splitDeliveryAckStaticHeader = StaticHeader.getDefaultByteArray();
			StaticHeader.setType((byte) 36,
					m_splitDeliveryAckStaticHeader);
			StaticHeader.setPriority((byte) 11,
					m_splitDeliveryAckStaticHeader);
		}

		// setup ping requests
		{
			// assumes 0 length safe body
			m_pingRequest = new Mgram(false);
			m_pingRequest.setStaticHeader(StaticHeader.getDefaultByteArray());
			DefaultDynamicHeader dynHeader = new DefaultDynamicHeader(m_pingRequest);
			m_pingRequest.setDynamicHeader(dynHeader);
			DefaultPayload payload = new DefaultPayload(m_pingRequest);
			payload.setReplyFormat(0);
			m_pingRequest.setPayload(payload);
			m_pingRequest.setType((byte) 0);
			m_pingRequest.setPriority((byte) 12);
			m_pingRequest.setRequestReplyType(Mgram.RRS_REQUEST);
			m_pingRequest.sync();

			// reply based on assumption of same length body
			m_pingReply = new Mgram(false);
			m_pingReply.setStaticHeader(StaticHeader.getDefaultByteArray());
			m_pingReply.setDynamicHeader(new DefaultDynamicHeader(m_pingReply));
			DefaultPayload replyPayload = new DefaultPayload(m_pingReply);
			replyPayload.setReplyFormat(0);
			m_pingReply.setPayload(replyPayload);
			m_pingReply.setType((byte) 0);
			m_pingReply.setPriority((byte) 12);
			m_pingReply.setRequestReplyType(Mgram.RRS_REPLY);
			m_pingReply.sync();
		}

		// flow control stuff
		{
			m_flowControl = new Mgram(false);

			// setup the flow control operation
			m_flowControlStaticHeader = StaticHeader.getDefaultByteArray();
			DynamicHeader flowControlDH = new DefaultDynamicHeader(null);
			// buildFlowControlMgram copies this header unchanged, so every flow-control mgram
			// carries message length 1.
			flowControlDH.setMessageLength(1);
			m_flowControlDynamicHeader = flowControlDH.toByteArray();
			StaticHeader.setType((byte) 6,
					m_flowControlStaticHeader);
			StaticHeader.setPriority((byte) 12,
					m_flowControlStaticHeader);
			StaticHeader.setRequestReplyType(Mgram.RRS_SEND,
					m_flowControlStaticHeader);

			FlowControlPayload payload = new FlowControlPayload(null);
			m_flowControlPayload = payload.toByteArray();
		}
		

    // Initialize broker-specific constants
    if (SessionConfig.IN_BROKER == true) {
      try {
        // The broker creator is loaded by name only when SessionConfig.IN_BROKER is true; any
        // failure is swallowed and leaves m_brokerMgramCreator null, so every broker-only builder
        // below then throws EAssertFailure. The field is declared further down without an
        // initializer; giving it one there would reset it after this block runs, because static
        // initializers run in textual order.
        m_brokerMgramCreator = (IBrokerMgramCreator)Class.forName("progress.message.msg.v26.broker.MgramCreator").newInstance();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Default constructor.
   */
  public MgramCreator() {
    super("MgramCreator");
	}

  public void initializeConverter(Hashtable v) {
		// Entries missing from the table leave these fields null, which is the non-secure case.
		// The boolean switches keep their previous value when absent, and a new counter replaces
		// the old one on every call.
		m_csc = (ClientSecurityContext)v.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
		m_sis = (ISecureInputStream)v.get(MgramConstants.SECURE_INPUT_STREAM);
		m_sos = (ISecureOutputStream)v.get(MgramConstants.SECURE_OUTPUT_STREAM);
		m_mp = (IMessageProtection)v.get(MgramConstants.MESSAGE_PROTECTION);
		m_listener = (IMgramStatusListener)v.get(MgramConstants.MGRAM_STATUS_LISTENER);
		
    Boolean tempBool = (Boolean)v.get(MgramConstants.TTE_TTL_CONVERT);
    if (tempBool != null)
      m_isTTEttlConvert = tempBool.booleanValue();

	  Boolean secobj = (Boolean)v.get(MgramConstants.IGNORE_SECURITY);
	  if (secobj != null)
		  m_ignoreEncryption = secobj.booleanValue();

    m_counter = new StreamUtilCounter(true);
	}
	
  /**
   * Extracts an IMgram object from a stream, including any embedded operation Mgrams.
   * @param in The stream.
   * @return The Mgram object.
   * @throws IOException If data is corrupt or IO exception occurs.
   */
	public IMgram createMgram(InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    return createMgram(in, false);
  }
      
  private final IMgram createMgram(InputStream in, boolean useNonSecure) throws IOException, EMgramVersionMismatch, EMgramFormatError {
		// The counter is reset before every mgram, including each embedded one read by recursion.
		// It is null until initializeConverter has run, and reading still works without it.
		if (m_counter != null) {
			m_counter.resetCounter();
		}
    
		IMgram m = null;
    if (useNonSecure == false) {
      m = Mgram.createMgram(in, m_sis, m_mp, m_csc, m_listener, m_counter, m_isTTEttlConvert);
		} else {
      m = Mgram.createMgramNonSecure(in, m_listener, m_counter, m_isTTEttlConvert);
		}
        
    // This mirrors the write side in deliver: after every mgram that supports an operation handle
    // an int count follows, then that many nested mgrams read by recursion. A count of zero or
    // less reads nothing more.
    if (m.supportsOperationHandle()) {
      // read the number of OP Mgrams
      int listLen = StreamUtil.readInt(in);
      for (int i = 0; i < listLen; i++) {
        // read the embedded Mgrams and add them to operation handle
        IMgram opMgram = createMgram(in, false);
        m.getOperationHandle().addMgram(opMgram);
      }                
    }              
    return m;
	}

	public IMgram createMgram(byte type, InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    // The public type-based read honours m_ignoreEncryption, unlike createMgram(InputStream),
    // which always uses the secure reader.
    return createMgram(type, in, m_ignoreEncryption);
  }
  
  private IMgram createMgram(byte type, InputStream in, boolean useNonSecure) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    if (m_counter != null) {
      m_counter.resetCounter();
    }
    
		IMgram m = null;
    if (useNonSecure == false) {
      m = Mgram.createMgram(type, in, m_sis, m_mp, m_csc, m_listener, m_counter, m_isTTEttlConvert);
		} else {
      m = Mgram.createMgramNonSecure(type, in, m_listener, m_counter, m_isTTEttlConvert);
    }
        
    if (m.supportsOperationHandle()) {
      // read the number of OP Mgrams
      int listLen = StreamUtil.readInt(in);
      for (int i = 0; i < listLen; i++) {
        // read the embedded Mgrams and add them to operation handle
        IMgram opMgram = createMgram((byte)-1, in, m_ignoreEncryption);
        m.getOperationHandle().addMgram(opMgram);
      }                
    }              
    return m;
  }

	private void writeMgramToNetworkStream(IMgram m, OutputStream os, MgramDeliveryContext deliveryContext)	throws IOException {
    m.writeMgramToNetworkStream(os, m_csc, m_sos, m_mp, deliveryContext);
	}
	
	/**
	 * Write an Mgram to a stream.
	 * 
	 * @param m
	 *            The Mgram.
	 * @param os
	 *            The output stream.
	 */
	public void deliver(IMgram m, OutputStream os) throws IOException {
    // Delivers with channel -1 and no delivery context, so neither protocol correction nor guar
    // format correction runs.
    deliver(m, -1, os, null);
  }
  
  /**
   * Writes a IMgram to the stream on provided channel. If channel not
   * provided it uses the channel of the mgram.
   * 
   * @param m The mgram.
   * @param os The output
   * @throws IOException Failure while writing to stream
   */
	public void deliver(IMgram m, int channel, OutputStream os, MgramDeliveryContext deliveryContext) throws IOException {
		// A null mgram is silently ignored.
		if (m == null)
			return;
    
    // Invoke optional protocol converterAdapter before anything else if requested to do so.
		if (deliveryContext != null) {
			if (deliveryContext.protocolAdapter != null 
				    && deliveryContext.protocolAdapter.makeProtocolCorrections(m, deliveryContext)) {
				// as result of having made protocol correction return collection
				// of corrected of Mgrams. Deliver each one.
				while (deliveryContext.protocolAdapter.hasCorrected() == true) {
					IMgram nextMgram = deliveryContext.protocolAdapter.getNextCorrected();
					// Corrected mgrams are delivered with a null context, so the adapter is not
					// applied to them again and guar format correction is skipped for them. The
					// original mgram is not written when corrections were made.
					deliver(nextMgram, channel, os, null);
				}
				return;
			}
		}

    if (m.getBrokerHandle().isGuarFormatIncorrect()) {
			// The wrap happens at most once per delivery context. The flag is set on the shared
			// context, and the wrapped mgram is delivered again below as an embedded mgram with
			// the same context, so without the flag it would be wrapped again on every level. With
			// a null context no correction happens at all.
			if (deliveryContext != null && deliveryContext.guarFormatCorrected == false) {
        m = buildGuarFormatMgram(m);
        deliveryContext.guarFormatCorrected = true;
      }
    }

    // Wire order is the mgram itself, then an int count of embedded mgrams, then each embedded
    // mgram in the same format, all on the same channel. A null list is written as count 0, so a
    // reader can always read a count after an mgram that supports an operation handle.
    m.writeMgramToNetworkStream(os, channel, m_csc, m_sos, m_mp, deliveryContext);
	  if (m.supportsOperationHandle()) {
      LinkedList subList = m.getOperationHandle().getMgramList();
      if (subList != null) {
        StreamUtil.writeInt(subList.size(), os);
        for (int i = 0; i < subList.size(); i++) {
          IMgram subMgram = (IMgram)subList.get(i);
          deliver(subMgram, channel, os, deliveryContext);
        }
      } else {
        StreamUtil.writeInt(0, os);
      }                
    }
	}
  
  public void secureDeliver(IMgram m, int channel, ClientSecurityContext cSC, OutputStream os, MgramDeliveryContext deliveryContext) throws IOException {
    secureDeliver(m, channel, cSC, os, false, deliveryContext);

  }
  
  private void secureDeliver(IMgram m, int channel, ClientSecurityContext cSC, OutputStream os, boolean useNonSecure, MgramDeliveryContext deliveryContext) throws IOException {
		if (m == null)
			return;
    
    // Invoke optional protocol converterAdapter before anything else if requested to do so.
		if (deliveryContext != null) {
			if (deliveryContext.protocolAdapter != null 
				    && deliveryContext.protocolAdapter.makeProtocolCorrections(m, deliveryContext)) {
				// as result of having made protocol correction return collection
				// of corrected of Mgrams. Deliver each one.
				while (deliveryContext.protocolAdapter.hasCorrected() == true) {
					IMgram nextMgram = deliveryContext.protocolAdapter.getNextCorrected();
					secureDeliver(nextMgram, channel, cSC, os, useNonSecure, null);
				}
				return;
			}
		}

		if ( m.getBrokerHandle().isGuarFormatIncorrect() )
			if ( deliveryContext != null && !deliveryContext.guarFormatCorrected )
			{
				m = buildGuarFormatMgram(m);
				// Indicate that we have corrected the format.
				deliveryContext.guarFormatCorrected = true;
			}
    
    boolean keySent = false;
    
    // Message-key security (MAC header or digest) takes the sliced message-key path, and
    // session-key security (digest or encryption) takes the session-key path. Everything else, or
    // any call with useNonSecure set, is written as a plain mgram.
    if (m.isSecure() == true && (SecurityLogic.isMKeyMacHeader(m.getSecurity()) == true || SecurityLogic.isMKeyDigest(m.getSecurity()) == true) && useNonSecure == false) {
      messageKeySlicedDelivery(m, channel, cSC, os, deliveryContext);
    } else if (m.isSecure() == true && (SecurityLogic.isSKeyDigest(m.getSecurity()) == true || SecurityLogic.isSKeyEncryption(m.getSecurity()) == true) && useNonSecure == false) {
      sessionKeySlicedDelivery(m, channel, cSC, os, deliveryContext);
    } else {
      if (useNonSecure == false) {
        m.writeMgramToNetworkStream(os, channel, cSC, m_sos, m_mp, deliveryContext);
      } else {
        // Write mgram header and payload to stream
        m.writeMgramToNetworkStreamNonSecure(os, channel, true, deliveryContext);
      }  
      // keySent is always false in this case
      deliverSecureOperationPayloads(m, channel, cSC, os, keySent, deliveryContext);
    }
  }
  
  /**
   * Encrypts the message key and writes it with the dynamic header, followed by the payload.
   */
  private void messageKeySlicedDelivery(IMgram m, int channel, ClientSecurityContext cSC, OutputStream os, MgramDeliveryContext deliveryContext) throws IOException {
    IMgramConverterHandle brokerHandle = m.getMgramConverterHandle();
    
    // Make sure pad is calculated for main mgram.
    brokerHandle.recalculatePad(m_mp);
    
    // Allocated once, sized from m_mp for the secret key length, and then reused and overwritten
    // by every message-key delivery through this converter. m_mp must be set before this path is
    // reached.
    if (m_encryptedMessageKey == null)
      m_encryptedMessageKey = new byte[m_mp.getOutputSize(m_mp.getSecretKeyLength())];
    
    // encrypt the message key
    m.getBrokerHandle().encryptMessageKey(m_encryptedMessageKey, m_mp);
    
    StaticHeader.writeToStream(os, brokerHandle.getInternalStaticHeader(), channel, true);
    
    DynamicHeader dynamicHeader = (DynamicHeader) brokerHandle.getInternalDynamicHeader();
    dynamicHeader.writeToStream(os, m_mp, m_encryptedMessageKey, null, deliveryContext);
    
    // The message-key path writes the payload with no secure stream, while the session-key path
    // below passes m_sos.
    m.writePayloadToStream(os, null);
    
    deliverSecureOperationPayloads(m, channel, cSC, os, false, deliveryContext);
  }
  
  private void deliverSecureOperationPayloads(IMgram m, int channel, ClientSecurityContext cSC, OutputStream os, boolean keySent, MgramDeliveryContext deliveryContext) throws IOException {
    if (m.supportsOperationHandle()) {
      LinkedList subList = m.getOperationHandle().getMgramList();
      if (subList != null) {
        StreamUtil.writeInt(subList.size(), os);
        for (int i = 0; i < subList.size(); i++) {
          IMgram subMgram = (IMgram)subList.get(i);
          // The keySent argument arrives in secureDeliver's useNonSecure slot. Every caller in
          // this class passes false, so embedded mgrams always go through the security selection
          // again, even when the outer mgram was written non-secure.
          secureDeliver(subMgram, channel, cSC, os, keySent, deliveryContext);
        }
      } else {
        StreamUtil.writeInt(0, os);
      }                
    }
  }
    
  private void sessionKeySlicedDelivery(IMgram m, int channel, ClientSecurityContext cSC, OutputStream os, MgramDeliveryContext deliveryContext) throws IOException {
    IMgramConverterHandle brokerHandle = m.getMgramConverterHandle();
    
    brokerHandle.recalculatePad(m_mp);
    byte[] digestedMessage = null;
    
    // A digest is only computed for session-key digest security. For session-key encryption
    // digestedMessage stays null and the dynamic header is written without one.
    if (SecurityLogic.isSKeyDigest(m.getSecurity()) == true) {
      byte[] digestKey = cSC.getDigestKey();
      digestedMessage = brokerHandle.calculateMac(digestKey, m_mp);
    }
    // write static header (Mgram header) to stream
    StaticHeader.writeToStream(os, brokerHandle.getInternalStaticHeader(), channel, true);
    
    // write dynamic header to stream.  If provided, digest will be part of the dynamic header
    brokerHandle.getInternalDynamicHeader().writeToStream(os, m_mp, null, digestedMessage, deliveryContext);
    
    // write Mgram payload
    m.writePayloadToStream(os, m_sos);
    
    // write secure operation payloads
    deliverSecureOperationPayloads(m, channel, cSC, os, false, deliveryContext);
  }
  
  public IMgram unserialize(InputStream in) throws IOException {
    return unserialize(in, false);
  }
  
  public IMgram unserialize(InputStream in, boolean useNonSecure) throws IOException {
    IMgram m = Mgram.unserialize(in, useNonSecure);
    
    // process the embedded Mgrams list
    if (m.supportsOperationHandle()) {
      int listSize = StreamUtil.readInt(in);
      for (int i = 0; i < listSize; i++) {
        // Skip Mgram type
        StreamUtil.readByte(in);
        IMgram embeddedMgram = unserialize(in, useNonSecure);
        m.getOperationHandle().addMgram(embeddedMgram);
      }
    }
    return m;
  }
  
  public void serialize(OutputStream os, IMgram m) throws IOException {
    serialize(os, m, false);    
  }
  
  public void serialize(OutputStream os, IMgram m, boolean useNonSecure) throws IOException {
    m.getBrokerHandle().serialize(os, useNonSecure);
    
    // process embedded Mgram list if present
    if (m.supportsOperationHandle()) {
      LinkedList mgramList = m.getOperationHandle().getMgramList();
      // When the list is null a count of 0 is written here.
      if (mgramList != null) {
        StreamUtil.writeInt(mgramList.size(), os);
        Iterator it = mgramList.iterator();
        while (it.hasNext()) {
          IMgram embeddedMgram = (IMgram) it.next();
          serialize(os, embeddedMgram, useNonSecure);
        }
      } else {
        StreamUtil.writeInt(0, os);
      }
    }
  }
	
	/** 
	 * Create a Mgram from an array of bytes that represents
	 * a Mgram.
	 * @param bufMgram The bytes to be converted to a Mgram.
	 * @throws EMgramVersionMismatch
	 * @throws EMgramFormatError
	 */
  public IMgram createMgram(byte[] bufMgram) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    return new Mgram(bufMgram);
  }

	public IMgram createMgram(boolean forClient) {
		return new Mgram(forClient);
	}
  
	public static IMgram buildAck(long ackID, long ackSeq, short ackSubType, int ch)
	{
    return buildAck(ackID, ackSeq, ackSubType, false, 0, false, 0, ch);
	}
	
  /**
   * Builds an ack request which has an flag for transaction included.
   * 
   * @param ackID For non-guaranteed within transaction messages this is the
   *          correlatingID for the message being acknowledged. For guaranteed
   *          within transaction messages this is the tracking number
   * @param ackSeq The sequence number for the ack.
   * @param ackSubType The subtype of ack (ACK or NACK).
   * @param isGuar The flag that indicates whether the tracking number was provided.
   * @param guarTrackingNum The guaranteed tracking number for guaranteed within transaction
   *          messages.
   * @param isRequest For requests, this indicates to acknowledge the request
   *          only and not the archived message (for split transaction type).
   * @param txSequenceNum For within transaction messages this the sequence number
   *          within the transaction.
   * @param ch The channel.
   * @return IMgram The ACK Mgram.
   */
	public static IMgram buildAck(long ackID, long ackSeq, short ackSubType, boolean isGuar, long guarTrackingNum, boolean isRequest, int txSequenceNum, int ch)
	{
    Mgram ack = null;
    AckPayload pl = null;
		byte[] ackDHBytes = null;

		// even though the other mgram may be non-secure, there
		// are not secure fields in the Ack extended DH
    ack = new Mgram(false);

		// The static templates are shared by every ack. Each builder works on fresh copies so that
		// channel, flags and length changes never leak into later acks.
		byte[] ackSHBytes = new byte[m_ackStaticHeader.length];
    System.arraycopy(m_ackStaticHeader, 0, ackSHBytes, 0, m_ackStaticHeader.length);

		// we must copy the bytes here
		ackDHBytes = new byte[m_ackDynamicHeader.length];
		System.arraycopy(m_ackDynamicHeader, 0, ackDHBytes, 0, m_ackDynamicHeader.length);

		StaticHeader.setChannel(ch, ackSHBytes);
		ack.setStaticHeader(ackSHBytes);
    ack.setDynamicHeaderCache(ackDHBytes);
		
		byte[] payload = AckPayload.createPayload(ackID, ackSeq, ackSubType, 
                                              isGuar, guarTrackingNum, isRequest, 
                                              txSequenceNum);
		
		// set the body length
		DefaultDynamicHeader.setMessageLength(payload.length, ackDHBytes);

    // if we have a guar one, we have to set the flags
    if(isGuar) {
      StaticHeader.setGuarenteed(isGuar, ackSHBytes);
    }
    
    // mark the ack as transacted
    if(isRequest) {
      StaticHeader.setTxn(isRequest, ackSHBytes);
    }
		
		ack.setPayloadCache(payload);
	
		return ack;
	}
  
  public static IMgram buildSplitDeliveryAck(long ackID, long ackSeq, short ackSubType, int ch, short nSplitDeliveryType)
  {
    return buildSplitDeliveryAck(ackID, ackSeq, ackSubType, false, 0, false, 0, ch, nSplitDeliveryType);
  }
  
  /*
   * build Split Delivery ACK
   */
  public static IMgram buildSplitDeliveryAck(long ackID, long ackSeq, short ackSubType, boolean isGuar, long guarTrackingNum, boolean isRequest, int txSequenceNum, int ch, short nSplitDeliveryType)
  {
    Mgram ack = null;
    AckPayload pl = null;
    byte[] ackDHBytes = null;

    // even though the other mgram may be non-secure, there
    // are not secure fields in the Ack extended DH
    ack = new Mgram(false);

    byte[] ackSHBytes = new byte[m_splitDeliveryAckStaticHeader.length];
    System.arraycopy(m_splitDeliveryAckStaticHeader, 0, ackSHBytes, 0, m_splitDeliveryAckStaticHeader.length);

    // we must copy the bytes here
    ackDHBytes = new byte[m_ackDynamicHeader.length];
    System.arraycopy(m_ackDynamicHeader, 0, ackDHBytes, 0, m_ackDynamicHeader.length);
    
    StaticHeader.setChannel(ch, ackSHBytes);
    ack.setStaticHeader(ackSHBytes);
    ack.setDynamicHeaderCache(ackDHBytes);
		
    byte[] payload = AckPayload.createSplitDeliveryPayload(ackID, ackSeq, ackSubType, 
                                              isGuar, guarTrackingNum, isRequest, 
                                              txSequenceNum, nSplitDeliveryType);
		
    // set the body length
    DefaultDynamicHeader.setMessageLength(payload.length, ackDHBytes);

    // if we have a guar one, we have to set the flags
    if(isGuar) {
      StaticHeader.setGuarenteed(isGuar, ackSHBytes);
    }
    
    // mark the ack as transacted
    if(isRequest) {
      StaticHeader.setTxn(isRequest, ackSHBytes);
    }
    
    ack.setPayloadCache(payload);
	
    return ack;
  }
	
  /**
   * Returns an ACK Mgram built by buildAck with its type changed to 14.
   * @param ackID
   * @param ackSeq
   * @param ackSubType
   * @param isGuar
   * @param guarTrackingNum
   * @param isRequest
   * @param txSequenceNum
   * @param ch
   * @return The ACK Mgram.
   */
	public static IMgram buildQAck(long ackID, long ackSeq, short ackSubType,
			boolean isGuar, long guarTrackingNum, boolean isRequest, int txSequenceNum, int ch) {
		IMgram ack = buildAck(ackID, ackSeq, ackSubType, isGuar, guarTrackingNum, isRequest, txSequenceNum, ch);
    // The type is changed after buildAck returns. Type 14 still maps to AckPayload in
    // getPayloadObject, so the payload reads the same way.
    ack.setType((byte) 14);
    return ack;
	}
  
	/**
   * Builds a window Ack.
   *
   * @param ackID For internally retrieved messages this is the sequence
   *          number. For externally passed messages this is the correlatingID
   * @param ackSeq The sequence number for the ack.
   * @param ackSubType The subtype of ack (ACK or NACK).
   * @param isGuar The flag that indicates whether the tracking number was provided.
   * @param guarTrackingNum The guaranteed tracking number for guaranteed messages.
   * @param isRequest
   * @param txSequenceNum
   * @param ch The channel.
   * @return IMgram The window ACK Mgram.
   */
	public static IMgram buildWindowAck(long ackID, long ackSeq,
			short ackSubType, boolean isGuar, long guarTrackingNum,
			boolean isRequest, int txSequenceNum, int ch)
	{
		Mgram ack = null;
		byte[] ackDHBytes = null;

		// even though the other mgram may be non-secure, there
		// are not secure fields in the Ack extended DH
		ack = new Mgram(false);

		byte[] ackSHBytes = new byte[m_windowAckStaticHeader.length];
    System.arraycopy(m_windowAckStaticHeader, 0, ackSHBytes, 0, m_windowAckStaticHeader.length);

		// we must copy the bytes here
		ackDHBytes = new byte[m_ackDynamicHeader.length];
		System.arraycopy(m_ackDynamicHeader, 0, ackDHBytes, 0, m_ackDynamicHeader.length);
        
		StaticHeader.setChannel(ch, ackSHBytes);
		ack.setStaticHeader(ackSHBytes);
    ack.setDynamicHeaderCache(ackDHBytes);

		byte[] payload = AckPayload.createWindowAckPayload(ackID, ackSeq, ackSubType, isGuar, guarTrackingNum, isRequest, txSequenceNum);

		// set the body length
		DefaultDynamicHeader.setMessageLength(payload.length, ackDHBytes);

    // if we have a guar one, we have to set the flags
    if(isGuar) {
      StaticHeader.setGuarenteed(isGuar, ackSHBytes);
    }
    
    // mark the ack as transacted
    if(isRequest) {
      StaticHeader.setTxn(isRequest, ackSHBytes);
    }

		ack.setPayloadCache(payload);

		return ack;
	}

  ///////////////////////////////////////////////////////////////////////////
  // IDR2 methods
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Build an AckList.
   * @return The newly created AckList instance.
   */
  public static IMgram buildAckList() {
    Mgram ack = new Mgram(false);

    ack.setStaticHeader(StaticHeader.getDefaultByteArray());
    ack.setDynamicHeader(new DefaultDynamicHeader(ack));
    ack.setPayload(new AckListPayload(ack));
    ack.setType((byte) 28);            
    ack.setPriority((byte) 11);            
    return ack;
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // IDR2 methods - END
  ///////////////////////////////////////////////////////////////////////////
  
	/**
	 * Build a Mgram to ask broker for messages
	 * 
	 * @return The GET mgram.
	 */
	public static IMgram buildQueueGetRequestMgram(boolean secure, int ch, short getRequestType,
                                                 int numOfGets, ISubject subject)
	{
		// create the object
		Mgram queueGetRequest = new Mgram(true);

		// set type
		queueGetRequest.setType((byte) 13);
      
		// set channel
		queueGetRequest.setChannel(ch);

		// set subject
		queueGetRequest.setSubject(subject, 5);

		// short request type followed by int number of gets
		byte[] queueGetRequestBuffer = new byte[6];
    int offset = 0;

		ArrayUtil.writeShort(queueGetRequestBuffer, offset, getRequestType);
    offset += 2;

		ArrayUtil.writeInt(queueGetRequestBuffer, offset, numOfGets);

		queueGetRequest.setBody(queueGetRequestBuffer);

		// Secure requests start with no message protection and attribute 0. sync runs after body
		// and security are set.
		if (secure)
		{
			queueGetRequest.setMgramSecure(null);
      queueGetRequest.setSecurityAttribute((byte) 0);
		}

		queueGetRequest.sync();

		return queueGetRequest;
	}

	/**
	 * Build a Mgram to ask broker to create a remote receiver
	 * 
	 * @return The open remote receiver Mgram.
	 */
	public static IMgram buildQueueOpenRemoteReceiverMgram(boolean secure, int ch, ISubject subject, String remoteReceiverID)
	{
		// create the object
		Mgram queueRemoteOp = new Mgram(true);

		// set type
		queueRemoteOp.setType((byte) 30);

		// set channel
		queueRemoteOp.setChannel(ch);

		// set subject
		queueRemoteOp.setSubject(subject, 5);

		// set arg-less route limit
		queueRemoteOp.setRouteLimit(1);

		ByteArrayOutputStream remoteOpBufferBA = null;

		// construct the payload with the remote receiver ID
		remoteOpBufferBA = new ByteArrayOutputStream();
		try
		{
			// A null receiver ID is sent as an empty string. A write failure is only printed,
			// leaving the body with whatever was written.
			StreamUtil.writeUTF(remoteReceiverID != null ? remoteReceiverID : "", remoteOpBufferBA);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// get the byte array for creating the object
		byte queueRemoteOpBuffer[] = remoteOpBufferBA.toByteArray();

		queueRemoteOp.setBody(queueRemoteOpBuffer);

		// if we're in secure mode be sure to set the
		// security bit and initial attributes to null
		// (or none)
		if (secure)
		{
			queueRemoteOp.setMgramSecure(null);
      queueRemoteOp.setSecurityAttribute((byte) 0);
		}

		// must sync the object (locks all but the DHCache)
		queueRemoteOp.sync();

		return queueRemoteOp;
	}

	/**
	 * Build a Mgram to ask broker to release a remote receiver
	 * 
	 * @param secure Is the message secure.
	 * @param ch The channel ID.   
	 * @param subject The subject.
	 * @param remoteReceiverID The remote receiver ID
	 * @return The close remote receiver Mgram.
	 */
	public static IMgram buildQueueCloseRemoteReceiverMgram(boolean secure, int ch, ISubject subject, String remoteReceiverID)
	{
		// create the object
		Mgram queueRemoteOp = new Mgram(true);

		// set type
		queueRemoteOp.setType((byte) 31);

		// set channel
		queueRemoteOp.setChannel(ch);

		// set subject
		queueRemoteOp.setSubject(subject, 5);

		// set arg-less route limit
		queueRemoteOp.setRouteLimit(1);

		ByteArrayOutputStream remoteOpBufferBA = null;

		// construct the payload with the remote receiver ID
		remoteOpBufferBA = new ByteArrayOutputStream();
		try
		{
			StreamUtil.writeUTF(remoteReceiverID != null ? remoteReceiverID : "", remoteOpBufferBA);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// get the byte array for creating the object
		byte queueRemoteOpBuffer[] = remoteOpBufferBA.toByteArray();

		queueRemoteOp.setBody(queueRemoteOpBuffer);

		// if we're in secure mode be sure to set the
		// security bit and initial attributes to null
		// (or none)
		if (secure)
		{
			queueRemoteOp.setMgramSecure(null);
      queueRemoteOp.setSecurityAttribute((byte) 0);
		}

		// must sync the object (locks all but the DHCache)
		queueRemoteOp.sync();

		return queueRemoteOp;
	}

	/**
	 * Build a Ping request
	 * 
	 * @param routeUUID
	 * @param ch
	 * @return Ping request
	 */
	public static IMgram buildPingRequest(byte[] routeUUID, int ch) {
		IMgram m = null;
		try {
			// Cloned so that setting the channel and body does not alter the shared template.
			m = (IMgram) m_pingRequest.clone();
		} catch (CloneNotSupportedException e) {
			// ok to ignore it
		}
		m.setChannel(ch);
		m.setBody(routeUUID);
		return m;
	}

	/**
	 * Build a Ping reply
	 * 
	 * @param request
	 *            the ping request
	 * @return Ping reply
	 */
	public static IMgram buildPingReply(IMgram request) {
		IMgram m = null;
		try {
			m = (IMgram) m_pingReply.clone();
		} catch (CloneNotSupportedException e) {
			// ok to ignore it
		}
		m.setChannel(request.getChannel());
		// The reply echoes the request's raw body and channel; the template differs from the
		// request only in request/reply type (3 instead of 2).
		m.setBody(request.getRawBody());
		return m;
	}
	
	/**
	 * Creates a disconnect request.
	 */
	public static IMgram buildDisconnectRequest(int ch, boolean queue) {
		// create the Mgram
		Mgram tempMgram = new Mgram(true);
		tempMgram.setType((byte) 7);
		tempMgram.setPriority((byte) 0);
		tempMgram.setRequestReplyType(Mgram.RRS_REQUEST);
		tempMgram.setChannel(ch);
		tempMgram.setReplyFormat(0);

		byte[] body = new byte[1];
		// A one-byte body: 1 when queue is true, otherwise 0.
		body[0] = (byte) (queue ? 1 : 0);

		tempMgram.setBody(body);

		return tempMgram;
	}
      
  public static IMgram buildFlowControlMgram(byte minPriority, int ch) {

	  Mgram m = new Mgram(false);
		
	  byte[] payload = new byte[m_flowControlPayload.length];
	  System.arraycopy(m_flowControlPayload, 0, payload, 0, m_flowControlPayload.length);
	  byte[] dHeader = new byte[m_flowControlDynamicHeader.length];
	  System.arraycopy(m_flowControlDynamicHeader, 0, dHeader, 0, m_flowControlDynamicHeader.length);
	  byte[] sHeader = new byte[m_flowControlStaticHeader.length];
	  System.arraycopy(m_flowControlStaticHeader, 0, sHeader, 0, m_flowControlStaticHeader.length);
	  
	  // Only the minimum priority and the channel differ between flow-control mgrams; all three
	  // parts are copied from the static templates first so those templates stay unchanged.
	  FlowControlPayload.setMinPriority(minPriority, payload);
	  StaticHeader.setChannel(ch, sHeader);
	  
	  m.setStaticHeader(sHeader);
	  m.setDynamicHeaderCache(dHeader);
	  m.setPayloadCache(payload);
	  
	  return m;
  }
	

	/**
	 * Create the first version Mgram, sent by the client to its hosting server
	 * with a protocol version
	 * 
	 * @param ch
	 *            the channel, prefered
	 * @param protocolVersion
	 *            the protocol version of the client
	 */
	public static IMgram buildVersionMgram(int ch, byte protocolVersion) {
		Mgram vmg = new Mgram(true);
		vmg.setType((byte) 4);
		vmg.setVersion(protocolVersion);
		vmg.setChannel(ch);
    vmg.setPostV22();
		return vmg;
	}
  
  /**
   * Create the first version Mgram, sent by the client to its hosting server with a protocol version and the session version.
   */
  public static IMgram buildVersionMgram(int ch, byte protocolVersion, byte sessionVer) {
    Mgram vmg = new Mgram(true);
    vmg.setType((byte) 4);
    vmg.setVersion(protocolVersion);
    vmg.setChannel(ch);
    vmg.setPostV22();
    vmg.setSessionVer(sessionVer);
    
    return vmg;
  }

  /**
   * Create the mgram sent by the client to its hosting server with protocol version, session version, and streaming chunk size/flags.
   */
  public static IMgram buildVersionMgram(int ch, byte protocolVersion, byte sessionVer, byte streamVer, byte streamFlags) {
    Mgram vmg = new Mgram(true);
    vmg.setType((byte) 4);
    vmg.setVersion(protocolVersion);
    vmg.setChannel(ch);
    vmg.setPostV22();
    vmg.setSessionVer(sessionVer);

    vmg.setStreamVersion(streamVer);
    vmg.setStreamFlags(streamFlags);

    return vmg;
  }

	public static IMgram buildConnectMgram(byte[] body, int ch) {
		Mgram cMgram = new Mgram(true);
		cMgram.setType((byte) 1);
		cMgram.setRequestReplyType(Mgram.RRS_SEND);
		cMgram.setChannel(ch);

		cMgram.setBody(body);

		return cMgram;
	}
  
  /**
   * Create a error Mgram that corresponds to original one.
   */
  public static IMgram buildErrorMgram(int errCode, int errInfo, IMgram in, int ch) {
    Mgram m = new Mgram(false);
    
    m.setStaticHeader(StaticHeader.getDefaultByteArray());
    m.setDynamicHeader(new DefaultDynamicHeader(m));
    m.setPayload(new ErrorPayload(m));
    
    // The ID is copied only when there is an original mgram carrying one. Type -1 makes
    // getPayloadObject build an ErrorPayload when this is read back.
    if (in != null && in.hasID()) {
      m.setID(in.getID());
    }    
    
    // Set type
    m.setType((byte) -1);
    m.setChannel(ch);
    
    m.getErrorHandle().setErrCode(errCode);
    m.getErrorHandle().setErrInfo(errInfo);
    
    return m;
  }
    
	/**
	 * Build a Mgram to commit a single message.
	 * 
	 * @param xa Chained bit.
	 * @param tid The transaction ID.
	 * @param tr Tracking number.
	 * @param sid Session ID.
	 * @param ch The channel number.
	 * @return The commit Mgram.
	 */
	public static IMgram buildTxnRequest(boolean xa, int tid, int tr, long sid, int ch) {
    return buildGenericTxnRequest(MgramConstants.TX_REQUEST_COMMIT_SUBTYPE, false, xa, tid, tr, sid, ch, null, -1, false, -1, null);
  }

	/**
	 * Build a Mgram to commit a transaction.
	 * 
	 * @param xa Chained bit.
	 * @param xonce The indication of the first/last message in the transaction.
	 * @param tid The transaction ID.
	 * @param tr The tracking number.
	 * @param sid The session ID.
	 * @param ch The channel number.
	 * @return The commit Mgram.
	 */
	public static IMgram buildCommitTxnRequest(boolean xonce, boolean xa, int tid, int tr, long sid, int ch) {
    return buildGenericTxnRequest(MgramConstants.TX_REQUEST_COMMIT_SUBTYPE, xonce, xa, tid, tr, sid, ch, null, -1, false, -1, null);
  }
  
  /**
   * Build a Mgram to "no dup" commit a transaction.
   *
   * @param xa Chained bit.
   * @param xonce The indication of the first/last message in the transaction.
   * @param tid The transaction ID.
   * @param tr The tracking number.
   * @param sid The session ID.
   * @param ch The channel number.
	 * @param transactionId The transaction ID.
	 * @param lifespan How long to keep the ID for.
   * @return The commit Mgram.
   */
  public static IMgram buildNoDupCommitTxnRequest(boolean xonce, boolean xa, int tid, int tr,
      long sid, int ch, String transactionId, long lifespan) {
    return buildGenericTxnRequest(MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE, xonce, xa, tid, 
        tr, sid, ch, transactionId, lifespan, false, -1, null);
  }
  
  /**
   * Build a Mgram to "no dup" commit a transaction with a channel operation. 
   */
  public static IMgram buildNoDupChannelCommitTxnRequest(boolean xa, boolean xonce, int tid, int tr,
                                                  long sid, int channel, String id, long lifespan, int channelState, String channelID) {
    return buildGenericTxnRequest(MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE, xa, xonce,
                                  tid, tr, sid, channel, id, lifespan, true, channelState, channelID);
  }
    
  /**
   * Build a Mgram to "no dup" delete a duplicate channel record
   */
  public IMgram buildNoDupChannelDeleteTxnRequest(boolean xa, int tr, long sid, int channel, String id, String channelID) {
    return buildGenericTxnRequest(MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE, xa, false, -1, 
                                  tr, sid, channel, id, 0, true, -1, channelID);
  }
    
  /**
   * Build a Mgram to "no dup" update a duplicate channel record
   */
  public IMgram buildNoDupChannelUpdateTxnRequest(boolean xa, int tr, long sid, int channel, String id, long lifespan, int channelState, String channelID) {
    return buildGenericTxnRequest(MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE, xa, false, -1, 
                                  tr, sid, channel, id, lifespan, true, channelState, channelID);
  }
  
	/**
	 * Build a Mgram to begin a transaction.
	 * 
	 * @param xa The chained bit.
	 * @param tr The tracking number.
	 * @param sid The session ID.
	 * @param ch The channel.
	 * @return The begin Mgram.
	 */
	public static IMgram buildBeginTxnRequest(boolean xa, int tr, long sid, int ch) {
    return buildGenericTxnRequest(MgramConstants.TX_REQUEST_BEGIN_SUBTYPE, xa, false, -1, tr, 
                                  sid, ch, null, -1, false, -1, null);
  }
 
	/**
	 * Build a Mgram to abort a transaction.
	 * 
	 * @param fullTXAbort Indicator that we are aborting the transaction.
	 * @param xa Chained bit.
	 * @param tid The transaction ID.
	 * @param tr The tracking number.
	 * @param sid The session ID.
	 * @param ch The channel.
	 * @return The abort Mgram.
	 */
	public static IMgram buildAbortTxnRequest(boolean fullTXAbort, boolean xa, int tid, int tr, long sid, int ch) {
    return buildGenericTxnRequest(MgramConstants.TX_REQUEST_ABORT_SUBTYPE, fullTXAbort, xa, tid, tr, sid, ch, null, -1, false, -1, null);
  }
	
  /**
   *  Build a Generic Txn Request with transactionID and lifespan.
   *	txnType = MgramConstants.TX_REQUEST_*
   */
  public static IMgram buildGenericTxnRequest(short txnType, boolean xonce, boolean xa, int tid, int replyTracking, long clientID, int ch, String transactionID, long lifespan, boolean live, int channelState, String channelID) {
    Mgram m = null;
    ITXNRequestHandle txnHandle = null;
    
    // Step 1.  Create MGram. It is secure.
    m = new Mgram(true); 

    // Step 2.  Set the header fields
    m.setType((byte) 8);
    m.setRequestReplyType(Mgram.RRS_SEND);
    m.setPriority((byte) 0);
    m.setChannel(ch);

    // Step 3.  Set the request fields through the TXNRequestHandle
    m.setPayload(new TXNRequestPayload(m));
    txnHandle = m.getTXNRequestHandle();

    txnHandle.setType(txnType);
    txnHandle.setXonce(xonce);
    txnHandle.setChained(xa);
    txnHandle.setTID(tid);
    txnHandle.setReplyTracking(replyTracking);
    txnHandle.setClientId(clientID);
    txnHandle.setTransactionId(transactionID);
    txnHandle.setLifespan(lifespan);
    txnHandle.setChannelState(channelState);
    txnHandle.setChannelID(channelID);
    
    // Step 4.  Calculate paddings according to ISecure and set them to internal structures
    m.sync();

    return m;
  }

  /**
	 * Build a Mgram for getting response of a done transaction.
	 * 
   * @param status The status of transaction instance in respect to the request mgram.
   * @param sid The transaction ID.
	 * @param tr The tracking number.
	 * @param ch The channel.
	 * @return The transaction reply Mgram.
	 */
	public static IMgram buildTxnReply(short status, int sid, int tr, int ch) 
  {
		Mgram tempMgram = new Mgram(true);

		tempMgram.setType((byte) 8);
		tempMgram.setRequestReplyType(Mgram.RRS_REPLY);
		tempMgram.setPriority((byte) 10);
		tempMgram.setChannel(ch);

		// Layout: status short at 0-1, tr int at 2-5, sid int at 6-9, for 10 bytes in total. tr
		// precedes sid on the wire despite the parameter order. No sync is called, unlike the
		// request builders.
		byte[] body = new byte[TXN_REPLY_BODY_LENGTH];
    int offset = 0;
		ArrayUtil.writeShort(body, offset, status);
    offset += 2;

		ArrayUtil.writeInt(body, offset, tr);
    offset += 4;

		ArrayUtil.writeInt(body, offset, sid);
    offset += 4;

		tempMgram.setBody(body);

		return tempMgram;
	}
  
  /**
   * Build a Mgram for get a Transaction in progress response.
   * 
   * @param sid The transaction ID.
   * @param tr The tracking number.
   * @param clientID Client ID.
   * @param ch The channel.
   * @return The transaction reply Mgram.
   */
  public static IMgram buildTxnActiveReply(long clientID, int sid, int tr, int ch)
  {
    Mgram tempMgram = new Mgram(true);

    tempMgram.setType((byte) 8);
    tempMgram.setRequestReplyType(Mgram.RRS_REPLY);
    tempMgram.setPriority((byte) 10);
    tempMgram.setChannel(ch);

    // Layout: status short 13 at 0-1, tr int at 2-5, clientID long at 6-13, sid int at 14-17, for
    // 18 bytes in total.
    byte[] body = new byte[TXN_ACTIVE_REPLY_BODY_LENGTH];
    int offset = 0;
    ArrayUtil.writeShort(body, offset, (short) 13);
    offset += 2;

    ArrayUtil.writeInt(body, offset, tr);
    offset += 4;

    ArrayUtil.writeLong(body, offset, clientID);
    offset += 8;

    ArrayUtil.writeInt(body, offset, sid);
    offset += 4;
    
    tempMgram.setBody(body);

    return tempMgram;
  }
  
  /**
	 * Build a Mgram to do extended XA operation.
   * 
   * @param xonce The indication of the first/last message in the transaction.
	 * @param xa Chained bit.
	 * @param tid The transaction ID.
	 * @param tr The tracking number.
	 * @param cid The client ID.
	 * @param ch The channel number.
	 * @param xid The XID for the transaction.
	 * @param xaOp The XA operation to perform.
	 * @return The XA operation Mgram.
	 */
  public IMgram buildExtendedTxnRequest(boolean xonce, boolean xa, int tid, int tr, long cid, int ch, XidImpl xid, int xaOp) {
		// Step 1.  Create MGram. It is secure.
    Mgram m = new Mgram(true); 

    // Step 2.  Set the header fields
    m.setType((byte) 26);
    m.setRequestReplyType(Mgram.RRS_SEND);
    m.setPriority((byte) 0);
    m.setChannel(ch);

    // Step 3.  Set input parameters
    m.setPayload(new ExtendedTXNRequestPayload(m));
    IExtendedTXNRequestHandle txnHandle = m.getExtendedTXNRequestHandle();

    txnHandle.setOp(xaOp);
    txnHandle.setXonce(xonce);
    txnHandle.setChained(xa);
    txnHandle.setTID(tid);
    txnHandle.setReplyTracking(tr);
    txnHandle.setClientId(cid);
    txnHandle.setXid(xid);
    
    // Step 4.  Calculate paddings according to ISecure and set them to internal structures
    m.sync();

    return m;
  }
  
  /** 
   * Builds GR convert mgram. This mgram is only build in the Broker
   * and called directly to create the mgram within the broker.
   */
  public static IMgram buildGRConvertMgram(long destCID, long cookie, int ch, long trackingNum) {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildGRConvertMgram(destCID, cookie, ch, trackingNum);
    } else {
      // Broker-only. Outside the broker the creator is not loaded and this throws.
      throw new EAssertFailure("Cannot create GR convert mgram without broker");
    }
  }

  /**
   * Builds a Failover Status Notification Mgram
   */
  public IMgram buildFailoverStatusNotification(int clientState, String[] localURLs, String[] standbyURLs) {
    Mgram result;
    
    // Step 1.  Create MGram.
    result = new Mgram(true); 
    
    // Step 2.  Set the header fields
    result.setType((byte) 21);
    result.setPriority((byte) 10);
    // The default channel
    result.setChannel(0);		
    result.setRouteLimit(1);
    // The notification is never secured
    result.setMgramNonSecure();
        
    result.setPayload(new FailoverStatusNotificationPayload(result));
    IFailoverStatusNotificationHandle failoverHandle = result.getFailoverStatusNotificationHandle();
    
    failoverHandle.setState(clientState);
    failoverHandle.setLocalURLs(localURLs);
    failoverHandle.setStandbyURLs(standbyURLs);	
    
    // Step 3.  Calculate paddings according to ISecure and set them to internal structures
    result.sync();
    
    return result;
  }
	
  public static IMgram buildBatchMgram(IMgram scatteredMgram) {
    Mgram m = new Mgram(false);

    m.setStaticHeader(StaticHeader.getDefaultByteArray());
    m.setDynamicHeader(new DefaultDynamicHeader(m));

    BatchPayload pl = new BatchPayload(m);
    m.setPayload(pl);
        
    // Set type
    m.setType((byte) 27);
    pl.setFirstMgram(scatteredMgram);
    return m;
  }
  
  /**
   * Build a Txn batch mgram.
   * 
   * @param scatteredMgram The mgram to batch up.
   * @param tid The batch tid.
   * @return The mgram.
   */
  public static IMgram buildTxnBatchMgram(IMgram scatteredMgram, int tid) {
    Mgram m = new Mgram(false);

    m.setStaticHeader(StaticHeader.getDefaultByteArray());
    m.setDynamicHeader(new DefaultDynamicHeader(m));

    BatchPayload pl = new BatchPayload(m);
    m.setPayload(pl);
        
    // Set type
    m.setType((byte) 27);
    pl.setFirstMgram(scatteredMgram);
    pl.setTid(tid);
    return m;
  }
  
  /**
   * Builds an Operation mgram (mgram of type 25)
   * with a given op subtype
   */
  public static IMgram buildOperationMgram(int opType) {
    Mgram m = new Mgram(true);
    m.setType((byte) 25);            
    
    m.getOperationHandle().setOperationType(opType);
    
    return m;
  }
  
  /**
   *  Build a non-secure IDR ACK mgram
	 */
	public static IMgram buildIDRAckMgram() {
		Mgram m = new Mgram(true);
    m.setType((byte) 23);
    m.setPriority((byte) 12);
    m.setRouteLimit(1);  
    m.setMgramNonSecure();
    
    m.setPayload(new IDRPayload(m)); 
    
    // Built with Mgram(true) but then marked non-secure, as the IDR and connection-sync builders
    // also are.
    m.getIDRHandle().setSubType((byte) 3);  
    m.sync();
    
    return m;
	}
  
	/**
	 * Build a list of IDR mgrams. All changes are packed into a single
	 * mgram which is the only element of the list.
	 */
  public static List buildIDRMgramList(boolean initiate, boolean validConsumerInfo,
                                       boolean senderHasDoubt,
                                       List dnrPubSub, List dnrPTP, 
                                       List ugaPubSub, List ugaPTP, 
                                       List preq, List prep) {
    Vector list = new Vector();
    // Subtype 1 when initiating, otherwise 2. setMore(false) because all changes go into this one
    // mgram, which is the list's only element.
    int subType = initiate ? 1 : 2;

    Mgram m = new Mgram(true);
    m.setType((byte) 23);
    m.setPriority((byte) 12);
    m.setRouteLimit(1);  
    m.setMgramNonSecure();

    m.setPayload(new IDRPayload(m)); 

    IIDRHandle idrHandle = m.getIDRHandle();
    idrHandle.setSubType((byte)subType);
    idrHandle.setMore(false);
    idrHandle.setSenderHasDoubt(senderHasDoubt);
    idrHandle.setResponseRequired(validConsumerInfo);
    idrHandle.setDNRPTP(dnrPTP);
    idrHandle.setDNRPubSub(dnrPubSub);
    idrHandle.setUGAPTP(ugaPTP);
    idrHandle.setUGAPubSub(ugaPubSub);
    idrHandle.setPREP(prep);
    idrHandle.setPREQ(preq);

    m.sync();
    list.add(m);
    return list;
  }

  /**
   * Build an Connection Sync mgram with the specified connection data.
   *
   * @param connectionSyncList The connection sync data.
   * @return The connection sync mgram.
   */
  public static IMgram buildConnectionSyncMgram(AutoVec connectionSyncList) {
    Mgram m = new Mgram(true);
    m.setType((byte) 32);
    m.setPriority((byte) 12);
    m.setRouteLimit(1);
    m.setMgramNonSecure();

    m.setPayload(new ConnectionSyncPayload(m));

    m.getConnectionSyncHandle().setConnectionSyncData(connectionSyncList);

    m.sync();

    return (IMgram)m;
  }

  /**
   * Builds the mgram that will be sent to inform the consumer
   * that the first mesage in the queue is the message specified.
   */
  public static IMgram buildFirstMessageNotification(long sequenceNum) {
    IMgram m = MgramCreator.buildOperationMgram(1); 
    try {
      ObjectOutput oo = m.getPayloadOutputStreamHandle();
      // An IOException here is only printed; the mgram is still returned, possibly without its
      // payload.
      oo.writeLong(sequenceNum);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return m;
  }
 
  /**
   * Builds a mgram that will signal successful completion of non-durable consumer delivery.
   */
  public static IMgram buildDeliveryFinished(long consumerID) {
    IMgram m = MgramCreator.buildOperationMgram(21);
    try {
      ObjectOutput oo = m.getPayloadOutputStreamHandle();
      oo.writeLong(consumerID);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return m;
  }

  /**
   * Builds the mgram that will be sent to inform the consumer
   * that the last message in the queue is the message specified.
   */
  public static IMgram buildLastMessageNotification(long sequenceNum) {
    IMgram m = MgramCreator.buildOperationMgram(2); 
    try {
      ObjectOutput oo = m.getPayloadOutputStreamHandle();
      oo.writeLong(sequenceNum);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return m;
  }
  
  /**
   * Builds an OP mgram that encapsulates both the other mgram, and what index it has on the
   * queue
   */
  public static IMgram buildSingleTargetMessage(long queueIndex, IMgram m) {
    IMgram opmgram = MgramCreator.buildOperationMgram(3); 
    
    try {
      ObjectOutput oo = opmgram.getPayloadOutputStreamHandle();
      oo.writeLong(queueIndex);
      opmgram.getOperationHandle().addMgram(m);
      // The wrapper takes priority, discardability and TTE from the wrapped mgram so queueing
      // treats it like the message it carries.
      opmgram.setPriority(m.getPriority());
      opmgram.setDiscardable(m.isDiscardable());
      opmgram.setTTE(m.getTTE());
    } catch (IOException e) {
      e.printStackTrace();
    }
      
    return opmgram;
  }
  
  public static IMgram buildRejectionAck(IMgram origMsg, int reason, String reasonMgs, int channel) {
    IMgram opmgram = buildOperationMgram(30);
    opmgram.setChannel(channel);
    opmgram.setPriority((byte) 11);
    try {
      // Payload layout: a boolean flag telling whether a reason string follows, the optional UTF
      // string, then the int reason code.
      ObjectOutput oo = opmgram.getPayloadOutputStreamHandle();
      if (reasonMgs != null){
        oo.writeBoolean(true);
        oo.writeUTF(reasonMgs);
      } else {
        oo.writeBoolean(false);
      }
      oo.writeInt(reason);
    } catch (IOException e) {
      e.printStackTrace();
    }
 
    opmgram.getOperationHandle().addMgram(origMsg);
    // The operation mgram takes the original's protection and rebuilds its attributes from the
    // original's public attributes. An invalid combination is rethrown as the unchecked
    // EAssertFailure.
    if (origMsg.isSecure()) {
      opmgram.setMgramSecure(origMsg.getMessageProtection());
      try
      {
        opmgram.setSecurityAttribute(SecurityLogic.AttribsFromPublic(
                                     (byte) 4, 
                                     SecurityLogic.getPubAttr(origMsg.getSecurity())));
      }
      catch (ESecurityInvalidLogistics e)
      {
        throw new EAssertFailure(e.getMessage());
      }
    }
    return opmgram;
  }

  public static IMgram buildDiagnosticOpMgram(short op, int channel) {
    IMgram opmgram = buildOperationMgram(31);
    opmgram.setChannel(channel);
    opmgram.setPriority((byte) 11);
    try {
      ObjectOutput oo = opmgram.getPayloadOutputStreamHandle();
      oo.writeInt(op);
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    return opmgram;
  }
  
  /**
   * Builds an OP mgram that encapsulates the other mgram together with its
   * load balancing targets
   */
  public static IMgram buildLBSTargetMessage(IMgram m, FastVector targets) {
    // targets layout is m_data[0] = Integer id count n, m_data[1..n] = Long ids, and m_data[n+1 ..
    // m_count-1] = Strings. A count of 1 selects operation type 13; any other count selects 14.
    int op = ((Integer)targets.m_data[0]).intValue();
    IMgram opmgram = MgramCreator.buildOperationMgram(op == 1 ? 13 : 14);
    DataOutput oo = opmgram.getPayloadOutputStreamHandle();
 
    opmgram.setRouteLimit(m.getRouteLimit());
    opmgram.setPriority(m.getPriority());
    opmgram.setDiscardable(m.isDiscardable());
    opmgram.setTTE(m.getTTE());
    if(m.isGuarenteed()) {
      opmgram.setGuarenteed(m.getGuarenteedTrackingNum());
    }

    if (m.isSecure()) {
      opmgram.setMgramSecure(m.getMessageProtection());
      try
      {
        opmgram.setSecurityAttribute(SecurityLogic.AttribsFromPublic(
                                     (byte) 4, 
                                     SecurityLogic.getPubAttr(m.getSecurity())));
      }
      catch (ESecurityInvalidLogistics e)
      {
        throw new EAssertFailure(e.getMessage());
      }
    }
   
    try {
      // Payload layout is a version byte 1, an int id count, that many longs, an int string count,
      // and that many UTF strings. unmarshalLBSTargetMessage reads exactly this.
      oo.writeByte(1);
 
      // first encode the number of target ids
      oo.writeInt(op);


      // next encode the IIDs
      for(int i = 1; i <= op; i++) {
        oo.writeLong(((Long)targets.m_data[i]).longValue());
      }
      // Skips the count slot as well as the ids. Example: m_data = [2, 10L, 11L, "a"], m_count 4
      // gives op 2, ids 10 and 11, then op becomes 3, len = 4 - 3 = 1, and the one string "a" is
      // written.
      int len = targets.m_count - ++op;
      oo.writeInt(len);
     
      for(int i = op; i < targets.m_count; i++) {
        oo.writeUTF((String)targets.m_data[i]);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
      
    opmgram.getOperationHandle().addMgram(m);
    return opmgram;
  }
  
  public FastVector unmarshalLBSTargetMessage(IMgram m) {
    FastVector resultList =  new FastVector();
    DataInput oi = m.getPayloadInputStreamHandle();
    int iid = -1, pid = -1;
        
    try {
      // skip the version byte
      oi.readByte();
        
      int len = oi.readInt();
      resultList.addElement(new Integer(len));
      for(int i = 0; i < len; i++) {
        long targetID = oi.readLong();
        resultList.addElement(new Long(targetID));
      }
       
      len = oi.readInt();
      for(int i = 0; i < len; i++) {
        resultList.addElement(oi.readUTF());
      }
      return resultList;
    } catch (IOException e) {
      progress.message.zclient.SessionConfig.logMessage(e, progress.message.zclient.SessionConfig.getLevelWarning());
    } 
    
    return null;
  }
  
  public static IMgram buildGuarFormatMgram(IMgram guar) {
	// deliver and secureDeliver use this when the broker handle reports an incorrect guar format.
	// The original mgram rides inside an operation mgram of type 25.
	IMgram mgram = MgramCreator.buildOperationMgram(25);
	
    // carry over the delivery guarantee of the wrapped mgram
    if(!guar.isGuarenteed())
      mgram.setReliable();
    else
      mgram.setGuarenteed(guar.getGuarenteedTrackingNum());

    mgram.getOperationHandle().addMgram(guar);
    return mgram;
  }
    
  public static IMgram buildLBSTargetMessage(IMgram m, int op, byte buffer[], int len) {
    IMgram opmgram = MgramCreator.buildOperationMgram(op);
    DataOutput oo = opmgram.getPayloadOutputStreamHandle();
 
    opmgram.setRouteLimit(m.getRouteLimit());
    opmgram.setPriority(m.getPriority());
    opmgram.setDiscardable(m.isDiscardable());
    opmgram.setTTE(m.getTTE());
    if(m.isGuarenteed()) {
      opmgram.setGuarenteed(m.getGuarenteedTrackingNum());
    }
		      
    if (m.isSecure()) {
      opmgram.setMgramSecure(m.getMessageProtection());
      try
      {
        opmgram.setSecurityAttribute(SecurityLogic.AttribsFromPublic(
                                     (byte) 4, 
                                     SecurityLogic.getPubAttr(m.getSecurity())));
      }
      catch (ESecurityInvalidLogistics e)
      {
        throw new EAssertFailure(e.getMessage());
      }
    }
	          
    try {
      // The caller's first len bytes of buffer form the whole payload, and op is used directly as
      // the operation type.
      oo.write(buffer, 0, len);
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    opmgram.getOperationHandle().addMgram(m);
    return opmgram;
  }
  
 
  /**
   * Hook-ups to broker
   */
  private static IBrokerMgramCreator m_brokerMgramCreator;
  
  public static IMgram buildDisconnectReply(int ch, boolean kill) {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildDisconnectReply(ch, kill);      
    } else {
      throw new EAssertFailure("Cannot create DisconnectReply without broker");
    }
  }
  
  public static IMgram buildTxnEOFMarker() {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildTxnEOFMarker();
    } else {
      throw new EAssertFailure("Cannot create TxnEOFMarker without broker");
    }  
  }
  
  public static IMgram buildTxnSavePointMarker() {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildTxnSavePointMarker();
    } else {
      throw new EAssertFailure("Cannot create TxnSavePointMarker without broker");
    }  
  }
  

	/**
	 *  Remote restore phase synchronizations
	 */
	public static IMgram buildRemoteRestorePhasesDoneMgram(long consumerID) {
    IMgram m = MgramCreator.buildOperationMgram(20);
    
    try {
      ObjectOutput oo = m.getPayloadOutputStreamHandle();
      oo.writeLong(consumerID);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return m;
  }

  public static IMgram buildResumeMgram(int bufferChannel, byte[] ctrlInfo, int sz, boolean synchronous) {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildResumeMgram(bufferChannel, ctrlInfo, sz, synchronous);
    } else {
      throw new EAssertFailure("Cannot create Resume without broker");
    }
  }
  public static IMgram buildBlockMgram(int bufferChannel, byte[] ctrlInfo, int sz, boolean synchronous) {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildBlockMgram(bufferChannel, ctrlInfo, sz, synchronous);
    } else {
      throw new EAssertFailure("Cannot create Block without broker");
    }
  }
  public static final IMgram buildPTPFlowControlMgram(int channel, String target, ISubject subj, boolean resume, byte minPriority) {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildPTPFlowControlMgram(channel, target, subj, resume, minPriority);
    } else {
      throw new EAssertFailure("Cannot create PTPFLowControl without broker");
    }
  }

  public static IMgram buildNack(long correlatingID, int channel) {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildNack(correlatingID, channel);
    } else {
      throw new EAssertFailure("Cannot create Nack without broker");
    }
  }
  public static IMgram buildRouteRequest(int tid, int replyTracking, long cleintID, int channel, byte [] groupName) 
  {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildRouteRequest(tid, replyTracking, cleintID, channel, groupName);
    } else {
      throw new EAssertFailure("Cannot create Route Request without broker");
    }
  }

  /**
   * Builds an IBConveret Mgram
   */
  public static IMgram buildIBConvertMgram(long consumerID, int queueChannel) {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildIBConvertMgram(consumerID, queueChannel);
    } else {
      throw new EAssertFailure("Cannot create IB Convert without broker");
    }
  }
  
  /**
   * Builds a State Event Mgram
   */
  public static IMgram buildStateEventMgram(IStateEvent stateEvent, boolean secure) {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildStateEventMgram(stateEvent, secure);
    } else {
      throw new EAssertFailure("Cannot create StateEvent without broker");
    }
  }

  /**
   * Builds an Database Mgram
   */
  public static IMgram buildDatabaseMgram(ISaverOp saverOp) {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildDatabaseMgram(saverOp);
    } else {
      throw new EAssertFailure("Cannot create DatabaseMgram without broker");
    }
  }

  public static IMgram buildReplicatedMgram(IMgram msg, boolean secure) {
    if (m_brokerMgramCreator != null) {
      return m_brokerMgramCreator.buildReplicatedMgram(msg, secure);
    } else {
      throw new EAssertFailure("Cannot create ReplicatedMgram without broker");
    }
  }
    
  public static ISidebandData buildSidebandData() {
    return new SidebandData();
  }

  /**
   * Construct a payload object of the given type and associate it with the 
   * given Mgram.  Returns null for version mgrams (type 4).
   */
	public static Payload getPayloadObject(byte type, Mgram m) {
    Payload p = null;

    switch(type) {
      // Version mgrams get no payload object, and the broker is not consulted for them. For every
      // other type the result is never null: the local table comes first, then the broker, then
      // DefaultPayload.
      case 4:
        return null;
      case 3:
      case 14:
      case 33:
      case 36:
        p = new AckPayload(m);
        break;

			case 6:
				p = new FlowControlPayload(m);
        break;

      case 21:
        p = new FailoverStatusNotificationPayload(m);
        break;
      case 27:
        p = new BatchPayload(m);
        break;
      case 23:
        p = new IDRPayload(m);
        break;
      case 28:
        p = new AckListPayload(m);
        break;
      case 32:
        p = new ConnectionSyncPayload(m);
	break;
      case 37:
        p = new PTPFlowControlPayload(m);
        break;
      case 8:
        // Replies of types 8 and 26 have no payload class here and fall through to the broker or
        // DefaultPayload.
        if (m.isReply() == false) {
          p = new TXNRequestPayload(m);
        } else {
          p = null;
        }
        break;
      case 26:
        if (m.isReply() == false) {
          p = new ExtendedTXNRequestPayload(m);
        } else {
          p = null;
        }
        break;
      case -1:
        p = new ErrorPayload(m);
        break;
      case 18:
      case 19:
        p = new QueueFlowControlPayload(m);
        break;
      case 20:
        p = new NackPayload(m);
        break;
      default:
        p = null;
    }

    // if there was no match above, try the broker
    if (p == null && m_brokerMgramCreator != null) {
      p = m_brokerMgramCreator.getPayloadObject(type, m);             
    }
    
    // if there was still no match, use the default
    if (p == null) {
      p = new DefaultPayload(m);
    }
      
    return p;
  }

  /**
   * Matches the v26 package this converter belongs to.
   */
  public byte getVersion() {
    return (byte)26;
  }
}
