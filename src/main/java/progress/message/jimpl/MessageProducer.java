/*
 * Sends JMS messages to queues and topics through a Session. The constructor converts the
 * application destination to the internal form, checks a queue with the broker, and registers the
 * producer with the session. Every send overload goes to internalPublish for a Topic and to
 * internalSend otherwise. Both paths work on a clone or copy of the message, set its headers, pick
 * blocking and async flags from a delivery-mode table, call the session's send, and copy the
 * resulting headers back to the caller's message. Producer defaults come from the setters, and
 * m_closing, set by close, makes later calls fail.
 */
package progress.message.jimpl;

import java.io.IOException;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;
import progress.message.jclient.Constants;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.DestinationFactory;
import progress.message.jclient.MultipartMessage;
import progress.message.util.DraDestUtil;
import progress.message.util.jclient.MessageUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.SessionConfig;

/**
 * A producer built with a destination is bound and accepts only the send overloads without a
 * destination; an unbound one accepts only the overloads that name one.
 */
public class MessageProducer implements javax.jms.MessageProducer  {
  static final int DEFAULT_PRIORITY = javax.jms.Message.DEFAULT_PRIORITY;

  Session			m_jsession = null;
  /**
   * Returned by getDestination and used by the destination-less sends; null marks an unbound
   * producer.
   */
  javax.jms.Destination 	m_appDest = null;
  /**
   * Internal form of the destination, used here only to decide whether the constructor checks a
   * queue with the broker.
   */
  Destination 		        m_dest = null;
  /**
   * These three defaults feed the send overloads that take no explicit mode, priority or time to
   * live.
   */
  long 				m_timeToLive = javax.jms.Message.DEFAULT_TIME_TO_LIVE;
  int 				m_deliveryMode = javax.jms.DeliveryMode.NON_PERSISTENT;
  int 				m_priority = DEFAULT_PRIORITY; 
  boolean 			m_disableMessageID = false; 
  boolean 			m_disableTimestamp = false; 
  /**
   * Read from the connection at construction; in internalPublish it decides blocking and async for
   * NON_PERSISTENT and PERSISTENT when no async delivery mode is configured.
   */
  protected boolean             m_isSecure = false;
  /**
   * Set by close; each accessor and both internal send paths test it together with the session's
   * closing state.
   */
  boolean                       m_closing = false;
  

  /**
   * The broker ID and prefix are cached once at construction and used to build every message ID;
   * the queue path passes the prefix, the topic path passes null.
   */
  private long 			m_brokerID;
  private String                m_brokerMIDPrefix;
  /**
   * Only when this is true does setDeliveryMode check DISCARDABLE against the destination type.
   */
  private boolean		m_isBound = true;
    /**
     * True only when the connection reports the upgrade and is fault tolerant; then the three
     * non-persistent modes are rewritten to NON_PERSISTENT_REPLICATED before each send.
     */
    protected final boolean   m_NPReplUpgrade;

  /*
   * @throws InvalidDestinationException
   */
  public MessageProducer(Session jsession,
                         javax.jms.Destination dest) throws JMSException {
    m_jsession = jsession;
    m_isSecure = m_jsession.m_jconnection.isSecure();
    m_NPReplUpgrade = m_jsession.m_jconnection.
      getNPReplUpgrade() && m_jsession.m_jconnection.
      isFaultTolerant();
    m_appDest = dest;

    // if dest is specified, save original then clone dest and set
    // destination so others can inspect it
    if (m_appDest != null) {
      // For a MultiTopic, m_appDest is replaced by the object protectedClone returns, so
      // getDestination returns that object and not the caller's.
      m_dest = (Destination)DestinationFactory.createSonicDestination(m_appDest);
      if (m_dest instanceof MultiTopic) {
	m_dest = ((MultiTopic)m_dest).protectedClone();
	m_appDest = m_dest;
      }
      m_isBound = true;
    } else
      m_isBound = false;

    // These values are not read again from the connection; later sends reuse them.
    m_brokerID = m_jsession.m_jconnection.getBrokerID();
    m_brokerMIDPrefix = m_jsession.m_jconnection.getBrokerMIDPrefix();

    // If makeOpenRequest throws, addProducer never runs and the session never holds this producer.
    if (m_dest instanceof javax.jms.Queue) /* see if it exists */
      makeOpenRequest();
    m_jsession.addProducer(this);
  }

  public void setDisableMessageID(boolean disableMessageID) throws JMSException { 
      // Each accessor throws the session's closed exception once either the producer or its
      // session is closing.
      if (isClosing() || m_jsession.isClosing()) {
          throw m_jsession.getJMSObjectClosedException();
      }
      m_disableMessageID = disableMessageID; 
  }

  public boolean getDisableMessageID() throws JMSException { 
      if (isClosing() || m_jsession.isClosing()) {
          throw m_jsession.getJMSObjectClosedException();
      }
      return m_disableMessageID; 
  }

  public void setDisableMessageTimestamp(boolean disableTimestamp) throws JMSException { 
     if (isClosing() || m_jsession.isClosing()) {
          throw m_jsession.getJMSObjectClosedException();
     }
     m_disableTimestamp = disableTimestamp; 
  }

  public boolean getDisableMessageTimestamp() throws JMSException { 
      if (isClosing() || m_jsession.isClosing()) {
          throw m_jsession.getJMSObjectClosedException();
      }
      return m_disableTimestamp; 
  }

  public final void setDeliveryMode(int deliveryMode) throws JMSException { 
      // Spec says only 2 values are supports, but we support DISCARDABLE
      if (m_isBound) {
	if (deliveryMode == DeliveryMode.DISCARDABLE) {
	  if (m_appDest instanceof javax.jms.Queue)
	    throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
	  if (m_appDest instanceof javax.jms.Topic) {
	    if (m_jsession.getTransactedFlag() == true)
	      throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
	  }
	}
      }
      if (isClosing() || m_jsession.isClosing()) {
          throw m_jsession.getJMSObjectClosedException();
     }
      m_deliveryMode = deliveryMode; 
  }

  public int getDeliveryMode() throws JMSException { 
      if (isClosing() || m_jsession.isClosing()) {
          throw m_jsession.getJMSObjectClosedException();
      }
      return m_deliveryMode; 
  }

  public int getPriority() throws JMSException { 
      if (isClosing() || m_jsession.isClosing()) {
          throw m_jsession.getJMSObjectClosedException();
      }
      return m_priority; 
  }

  public void setTimeToLive(long timeToLive) throws JMSException { 
      if (isClosing() || m_jsession.isClosing()) {
          throw m_jsession.getJMSObjectClosedException();
      }
      m_timeToLive = timeToLive; 
  }

  public long getTimeToLive() throws JMSException { 
      if (isClosing() || m_jsession.isClosing()) {
          throw m_jsession.getJMSObjectClosedException();
      }
      return m_timeToLive; 
  }
    
  public void close() throws JMSException { 
      m_closing = true;
      m_jsession.removeProducer(this);
  }
 
  /**
   * Package-level view of the flag that close sets.
   */
  boolean isClosing() {
      return m_closing;
  }

  public final void internalSend(javax.jms.Queue dest,
				   javax.jms.Message appMsg,
				   int deliveryMode,
				   int priority,
                                   long timeToLive) throws JMSException {
    // internalSend validates, clones or copies the message, sets routing, reply-to, ID, mode,
    // priority and type, marshals, optionally prepares a channel, sets expiration, sends, then
    // copies headers back.
    if ((this.isClosing()) || (m_jsession.isClosing()) ) {
        throw m_jsession.getJMSObjectClosedException();
    }
    if (dest == null) {
      // A null queue gives UnsupportedOperationException here, while internalPublish gives
      // InvalidDestinationException for a null topic.
      throw new UnsupportedOperationException(prAccessor.getString("DEST_Q_NULL"));
    }

    Destination destination = (Destination)DestinationFactory.createSonicDestination(dest);
    destination.validateForSend(appMsg);

    int pri   = priority;


    // If this is one of our messages then we don't have to do the extra work on the
    // message so we use the message as is and set its properties BUT if it is not 
    // one of ours we have to do a set of our properties.
    Message zmessage;
    // A Sonic message is cloned and a foreign JMS message is copied by MessageUtil. All header
    // changes go to zmessage, and the caller's message changes only in the copy-back at the end.
    boolean sonicMsg = (appMsg instanceof Message);

    if (sonicMsg) {
      zmessage = (Message)((Message)appMsg).protectedClone();
    } else {
      zmessage = MessageUtil.copyMessage(appMsg, m_jsession);
    }

    
    // Begin set header fields
    if (pri == MessageProducer.DEFAULT_PRIORITY)
      pri = javax.jms.Message.DEFAULT_PRIORITY;

    // After the default mapping, e.g. 10 or -1 throws and 0 to 9 pass.
    if (pri < 0 || pri > 9)
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"), null);
    

    zmessage.m_zenvelope.setPtp((byte)12);
    // Reply-to is read before setJMSDestination changes the message, and is passed to
    // adjustJMSReplyTo once destination and default routing are set.
    javax.jms.Destination replyTo = zmessage.getReplyTo(true, true);

    zmessage.setJMSDestination(dest); // this sets ptp/pubsub in protocol
    setDefaultRoutingForURLDestination(zmessage, dest);
    zmessage.validateUndeliveredDestination(dest, m_jsession.getJconnection().getRoutingNodeName());
    zmessage.adjustJMSReplyTo(dest, m_jsession, replyTo);

    // A fresh ID from broker ID, the connection's next ID and the prefix is stamped only when IDs
    // are enabled; otherwise the message keeps whatever ID it already carried.
    if (!m_disableMessageID) {
      try {
        zmessage.setJMSMessageID(null);  // clear old msg id
        zmessage.setMessageID(m_brokerID,
                              m_jsession.m_jconnection.getNextMessageID(),
                              m_brokerMIDPrefix);
      } catch (EGeneralException e) {
	throw JMSExceptionUtil.createJMSException(e);
      } catch (IOException e) {
	throw JMSExceptionUtil.createJMSException(e);
      }
    }

    // Clear redelivery count header if present... 
    zmessage.setJMSRedelivered(false);

    // Example: with the upgrade on, NON_PERSISTENT becomes NON_PERSISTENT_REPLICATED, while
    // PERSISTENT and DISCARDABLE pass unchanged.
    if (m_NPReplUpgrade && (
            deliveryMode == javax.jms.DeliveryMode.NON_PERSISTENT ||
            deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC ||
            deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC)) {
        deliveryMode = DeliveryMode.NON_PERSISTENT_REPLICATED;
    }

    zmessage.setJMSDeliveryMode(deliveryMode);
    zmessage.setJMSPriority(pri);

    if (zmessage instanceof MultipartMessage) {
      zmessage.setExtendedType("x-sonicmq-multipart");
    } else {
      zmessage.setExtendedType(null);
    }
    zmessage.m_zenvelope.getMgram().getRoutingHandle().setGSAPublication(false);
    // Drops any delivery count carried over from a received message so it is not sent on.
    zmessage.m_zenvelope.getProperties().remove("JMSXDeliveryCount");
    
    // All header fields above must be set before marshal; only the expiration is set afterwards.
    zmessage.marshal();   // convert to zmessage

    ChannelAdmin admin = null;
    // A message with a channel reference needs a ChannelAdmin created for its channel, connected
    // and given preSend before the send, and transacted sessions are refused. Class-loading
    // failures map to codes -2000, -2003 and -2002.
    if (zmessage.hasChannelReference()) {
        try {
            
            if (m_jsession.getTransactedFlag()) {
                throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_SEND_ON_TXN_SESSION"));
            }
            admin = ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin(zmessage.getChannel());
            admin.connect(zmessage, m_jsession.getJconnection());
            admin.preSend();
        } catch(ClassNotFoundException e) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),"-2000",e);    
        } catch(IllegalAccessException e) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),"-2003",e);
        } catch(InstantiationException  e) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),"-2002",e);
                                                     
        }    
    }


    // Example: timeToLive 5000 sent at time T gives expiration T+5000; zero or a negative value
    // gives 0, meaning no expiration.
    if (timeToLive > 0) {
        zmessage.setJMSExpiration(System.currentTimeMillis() + timeToLive);
    } else {
        zmessage.setJMSExpiration(0);
    }  
    
    // Transacted sessions always block. With async enabled only NON_PERSISTENT_SYNC blocks, and
    // with async disabled every mode except NON_PERSISTENT_ASYNC blocks. Otherwise only
    // NON_PERSISTENT_ASYNC does not block. This path always passes true as the last argument of
    // send.
    boolean blockingFOUFlag = false;
    
    // Look at delivery mode action table.
    if (m_jsession.getTransactedFlag()) {
      blockingFOUFlag = true;
    } else if (m_jsession.getAsyncDeliveryMode() ==
      Constants.ASYNC_DELIVERY_MODE_ENABLED.intValue()) {
        if (deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC) {
            blockingFOUFlag = true;
        } else if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED || 
                deliveryMode == DeliveryMode.PERSISTENT){
            blockingFOUFlag = false;
        } else {
            blockingFOUFlag = false;
        }
    } else if (m_jsession.getAsyncDeliveryMode() ==
      Constants.ASYNC_DELIVERY_MODE_DISABLED.intValue()) {
        if (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC) {
            blockingFOUFlag = false;
        } else {
            blockingFOUFlag = true;
        }
    } else {
        if (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC) {
            blockingFOUFlag = false;
        } else if (deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC) {
            blockingFOUFlag = true;
        } else if (deliveryMode == DeliveryMode.PERSISTENT) {
            blockingFOUFlag = true;
        } else if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED){
            blockingFOUFlag = true;
        } else {
            blockingFOUFlag = true;
        }
    }
    
    m_jsession.send(dest, zmessage, blockingFOUFlag, true);

    // admin is non-null here, because it was created in the earlier branch with the same
    // condition.
    if (zmessage.hasChannelReference()) {
        admin.internalCompleteConnection();
        admin.connectionMade();
    }
    
    // Update appMsg fields
    appMsg.setJMSDeliveryMode(zmessage.getJMSDeliveryMode());
    // The caller's message gets the headers the broker send actually used, including any upgraded
    // delivery mode and the computed expiration.
    appMsg.setJMSMessageID(zmessage.getJMSMessageID());
    appMsg.setJMSTimestamp(zmessage.getJMSTimestamp());
    appMsg.setJMSExpiration(zmessage.getJMSExpiration());
    appMsg.setJMSPriority(zmessage.getJMSPriority());
    appMsg.setJMSDestination(zmessage.getJMSDestination());
  }
    
  /**
   * Publishes a message to a topic.
   * <p>
   * @exception javax.jms.IllegalStateException if the message references a channel
   */
  public final void internalPublish(javax.jms.Topic dest,
                                    javax.jms.Message appMsg,
                                    int deliveryMode,
                                    int priority,
                                    long timeToLive)  throws JMSException {       
    // internalPublish mirrors internalSend for topics, but it refuses channels, switches the
    // envelope to pub/sub after marshalling, and chooses both blocking and async flags.
    if (this.isClosing() || m_jsession.isClosing()) {
        throw  m_jsession.getJMSObjectClosedException();
    }
    if (dest == null) {
      throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
    }

    Destination destination = (Destination)DestinationFactory.createSonicDestination(dest);
    destination.validateForSend(appMsg);

    // Was this message a sonicmq message?
    boolean convert;
    Message mmessage;
    
    // A Sonic message is cloned and later updated through its envelope, while a foreign one is
    // copied and updated through JMS setters.
    if (appMsg instanceof Message) {
	// Yes, So we simply need to convert the messsage. We will then translate
	// back to the JMS message to preserve semantics.
	convert = true;
	mmessage  = (Message)appMsg;
        
        // Channels are supported only on the queue path.
        if (mmessage.hasChannel()) {
           throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_PUSUB_UNSUPPORTED"));
       }
        
	mmessage = (Message)mmessage.protectedClone();
    } else {

	convert = false;

	// Copy JMS client message into a Sonic message
	mmessage = MessageUtil.copyMessage(appMsg, m_jsession);
    }

    // envelope belongs to mmessage, so every later envelope write changes the message that is
    // sent.
    Envelope envelope = mmessage.getEnvelope();

    try {
      javax.jms.Destination replyTo = mmessage.getReplyTo(true, true);

      // must set destination first in order to
      // .... prevent unexpected queue creation
      mmessage.setJMSDestination(dest);
      setDefaultRoutingForURLDestination(mmessage, dest);
      mmessage.validateUndeliveredDestination(dest, m_jsession.getJconnection().getRoutingNodeName());
      // A message with routing is refused when the broker session version is below 25.
      if (envelope.getRouting() != null && m_jsession.m_jconnection.getBrokerSessionVer() < 25)
	throw new InvalidDestinationException(prAccessor.getString("REMOTE_PUBSUB_NOT_SUPPORTED"));
      mmessage.adjustJMSReplyTo(dest, m_jsession, replyTo);
	    
      mmessage.setJMSMessageID(null);  // clear old msg id
      // The ID always gets a null prefix here, unlike the queue path.
      mmessage.setMessageID(m_brokerID,
			    m_jsession.m_jconnection.getNextMessageID(),
			    null);

      // Clear redelivery count header if present... 
      mmessage.setJMSRedelivered(false);
    } catch (EGeneralException e) {
	throw JMSExceptionUtil.createJMSException(e);
    } catch (IOException e) {
	throw JMSExceptionUtil.createJMSException(e);
    }

    if (m_NPReplUpgrade && (
            deliveryMode == javax.jms.DeliveryMode.NON_PERSISTENT ||
            deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC ||
            deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC)) {
        deliveryMode = DeliveryMode.NON_PERSISTENT_REPLICATED;
    }

    // no exceptions here...errors already thrown or can't happen
    envelope.setDeliveryMode(deliveryMode);
    // Priority must be 0 to 9, the same rule as the queue path.
    if (priority < 0 || priority > 9)
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"), null);
    // After the 0 to 9 check, masking and the byte cast leave the value unchanged, e.g. 7 stays 7.
    envelope.setPriority((byte)(priority & 0x0FF));

    if (mmessage instanceof MultipartMessage) {
            mmessage.setExtendedType("x-sonicmq-multipart");
    } else {
            mmessage.setExtendedType(null);
    }
    mmessage.m_zenvelope.getMgram().getRoutingHandle().setGSAPublication(false);
    // Marshal must precede ptpToPubsub, and the expiration is written to the envelope afterwards.
    mmessage.marshal();   // convert to zmessage

    // switch protocol
    envelope.ptpToPubsub();

    if (timeToLive > 0) {
        envelope.setExpirationTime(System.currentTimeMillis() + timeToLive);
    } else {
        envelope.setExpirationTime(0);
    }  
        
    // Transacted sessions on brokers of version 25 or later block without async. With async
    // enabled SYNC blocks, REPLICATED and PERSISTENT go async, and others do neither. With async
    // disabled ASYNC and DISCARDABLE do neither and the rest block. Otherwise see the per-mode
    // cases below.
    boolean blockingFOUFlag = false;
    boolean asyncFOUFlag = false;

    // Look at delivery mode action table.
    if ((m_jsession.m_jconnection.getBrokerSessionVer() >= 25) &&
          m_jsession.getTransactedFlag()) {
        blockingFOUFlag = true;
        asyncFOUFlag = false;
    } else if (m_jsession.getAsyncDeliveryMode() ==
      Constants.ASYNC_DELIVERY_MODE_ENABLED.intValue()) {
        if (deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC) {
            blockingFOUFlag = true;
            asyncFOUFlag = false;
        } else if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED || 
                deliveryMode == DeliveryMode.PERSISTENT) {
            blockingFOUFlag = false;
            asyncFOUFlag = true;
        } else {
            blockingFOUFlag = false;
            asyncFOUFlag = false;
        }
    } else if (m_jsession.getAsyncDeliveryMode() ==
      Constants.ASYNC_DELIVERY_MODE_DISABLED.intValue()) {
        if (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC ||
            //For backward compatibility
            deliveryMode == DeliveryMode.DISCARDABLE) {
            blockingFOUFlag = false;
            asyncFOUFlag = false;
        } else {
            blockingFOUFlag = true;
            asyncFOUFlag = false;
        }
    } else {
        if (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC ||
              deliveryMode == DeliveryMode.DISCARDABLE) {
            blockingFOUFlag = false;
            asyncFOUFlag = false;
        } else if (deliveryMode == javax.jms.DeliveryMode.NON_PERSISTENT) {
            // Plain NON_PERSISTENT blocks only on a secure connection.
            blockingFOUFlag = m_isSecure;
            asyncFOUFlag = false;
        } else if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED) {
            blockingFOUFlag = true;
            asyncFOUFlag = true;
        } else if (deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC) {
            blockingFOUFlag = true;
            asyncFOUFlag = false;
        } else if (deliveryMode == DeliveryMode.PERSISTENT) {
            // PERSISTENT sets both flags when secure or not transacted. A transacted session
            // reaches here only with a broker below version 25, and then sets neither.
            blockingFOUFlag = true;
            if (m_isSecure) {
                asyncFOUFlag = true;
            } else if (m_jsession.getTransactedFlag()) {
                blockingFOUFlag = false;
                asyncFOUFlag = false;
            } else {
                blockingFOUFlag = true;
                asyncFOUFlag = true;
            }
        }  else { 
            blockingFOUFlag = true;
            asyncFOUFlag = false;
        }
    }    
    m_jsession.send(dest, mmessage, blockingFOUFlag, asyncFOUFlag);

    // For a Sonic message, results go straight into the caller's envelope, including the subject
    // and routing that setter-only JMS messages cannot take.
    if (convert) {
      Envelope zenvWrite = ((Message)appMsg).getEnvelope();

      zenvWrite.setDeliveryMode(mmessage.getJMSDeliveryMode());
      zenvWrite.setTimestamp(envelope.getTimestamp());
      // As in the send path, the old ID is cleared before the envelope receives the new one.
      appMsg.setJMSMessageID(null); // clear old msg id
      zenvWrite.setMessageID(envelope.getBrokerID(),
			     envelope.getConnectionAndLocalID(),
			     null);
      zenvWrite.setExpirationTime(envelope.getExpirationTime());
      zenvWrite.setPriority(envelope.getPriority());

      // subject header property, and routing specified
      zenvWrite.getMessage().setSubject(envelope.getMessage().getSubject());
      zenvWrite.setRouting(envelope.getRouting());

    } else {

      // Update appMsg fields
      appMsg.setJMSDeliveryMode(mmessage.getJMSDeliveryMode());
      appMsg.setJMSTimestamp(mmessage.getJMSTimestamp());
      appMsg.setJMSMessageID(mmessage.getJMSMessageID());
      appMsg.setJMSExpiration(mmessage.getJMSExpiration());
      appMsg.setJMSPriority(mmessage.getJMSPriority());
      appMsg.setJMSDestination(mmessage.getJMSDestination());

    }
  }

  /**
   * Asks the broker whether the queue can be sent to. The request to the admin subject ending
   * ".openSender" holds the destination name, then a false flag, or a true flag followed by a
   * routing name. An HTTP or HTTPS name with no routing gets SONIC_HTTP.
   */
  private void makeOpenRequest() throws JMSException {
    try
      {
          String clientuid = this.m_jsession.m_zconnection.getEffectiveUid();
          
          // Get the app id from the connection
          String appid = this.m_jsession.m_zconnection.getApplicationId();
          
          progress.message.zclient.Message request =
                  new progress.message.zclient.Message(SessionConfig.getAdminPrefix(clientuid,appid) + ".openSender");

	String destName = DestUtil.getDestinationName(m_appDest);
	String routingName = DestUtil.getRoutingName(m_appDest);

	request.writeUTF(destName);
	if (routingName == null) {
          if (DraDestUtil.isHttpOrHttps(destName))
	      routingName = DraDestUtil.SONIC_HTTP;
	else
	    request.writeBoolean(false);
        }
	if (routingName != null) {
	  request.writeBoolean(true);
	  request.writeUTF(routingName);
	}
	Envelope e = new Envelope(request);
	progress.message.zclient.Connection jcon = m_jsession.getAckSession().getConnection();

	// The request goes through the session's ack session on its connection; the reply starts with
	// a success flag.
	progress.message.zclient.Message reply = m_jsession.getAckSession().request(e, -1, jcon);
        
	// On failure the reply holds a message and a code; code 3005 becomes
	// InvalidDestinationException and any other code a generic JMSException.
	if (!reply.readBoolean()) {
	  String errorMsg = reply.readUTF();
	  int errorCode = reply.readInt();
	  if (errorCode ==  3005)
	    throw new InvalidDestinationException(errorMsg);
	  throw JMSExceptionUtil.createJMSException(errorMsg, null);
	}
	} catch (EGeneralException e) {
	  throw JMSExceptionUtil.createJMSException(e);
        } catch (IOException e) {
          throw JMSExceptionUtil.createJMSException(e);
    }
  }

  public final void setPriority(int priority) throws JMSException {
      // Unlike setDeliveryMode, the closed check runs before validation here.
      if (isClosing() || m_jsession.isClosing()) {
          throw m_jsession.getJMSObjectClosedException();
     }
      if (priority == DEFAULT_PRIORITY)
	priority = javax.jms.Message.DEFAULT_PRIORITY;
      
      // Example: 9 is stored, while 10 throws and leaves the previous priority in place.
      if (priority < 0 || priority > 9)
	throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"), null);
      
      m_priority = priority;
    }
  
  public void send(javax.jms.Message message) throws JMSException,
  UnsupportedOperationException {
    // Uses the producer's stored defaults; any bound destination that is not a Topic is cast to
    // Queue.
    if (m_appDest == null)
      throw new UnsupportedOperationException(prAccessor.getString("DEST_D_NULL"));
    if (m_appDest instanceof javax.jms.Topic)
      internalPublish((javax.jms.Topic)m_appDest, message,
                      m_deliveryMode, m_priority, m_timeToLive);
    else
      internalSend((javax.jms.Queue)m_appDest, message,
                   m_deliveryMode, m_priority, m_timeToLive);
  }

  public void send(javax.jms.Message message,
                   int deliveryMode,
                   int priority,
                   long timeToLive) throws JMSException,
  UnsupportedOperationException {
    if (m_appDest == null)
      throw new UnsupportedOperationException(prAccessor.getString("DEST_D_NULL"));
    // Explicit values get the same DISCARDABLE rules as setDeliveryMode, with topics allowing it
    // only outside transactions.
    if (m_appDest instanceof javax.jms.Topic) {
      if (deliveryMode == DeliveryMode.DISCARDABLE) {
	if (m_jsession.getTransactedFlag() == true)
	  throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
      }
      internalPublish((javax.jms.Topic)m_appDest, message,
		      deliveryMode, priority, timeToLive);
    } else {
      if (deliveryMode == DeliveryMode.DISCARDABLE)
	throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
      internalSend((javax.jms.Queue)m_appDest, message,
		   deliveryMode, priority, timeToLive);
    }
  }

  public final void send(javax.jms.Destination dest,
                               javax.jms.Message message) throws JMSException,
  UnsupportedOperationException {
    // A null dest is not a Topic, so it goes to internalSend, which throws
    // UnsupportedOperationException.
    if (m_appDest != null)
      throw new UnsupportedOperationException(prAccessor.getString("DEST_D_ALREADY_SET"));
    if (dest instanceof javax.jms.Topic)
      internalPublish((javax.jms.Topic)dest, message,
                      m_deliveryMode, m_priority, m_timeToLive);
    else
      internalSend((javax.jms.Queue)dest, message,
		   m_deliveryMode, m_priority, m_timeToLive);
  }

  public final void send(javax.jms.Destination dest,
			 javax.jms.Message message,
			 int deliveryMode,
			 int priority,
			 long timeToLive) throws JMSException,
  UnsupportedOperationException {
    // Like the bound explicit overload, but for a destination named per call.
    if (m_appDest != null)
      throw new UnsupportedOperationException(prAccessor.getString("DEST_D_ALREADY_SET"));
    if (dest instanceof javax.jms.Topic)  {
      if (deliveryMode == DeliveryMode.DISCARDABLE) {
	if (m_jsession.getTransactedFlag() == true)
	  throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
      }
      internalPublish((javax.jms.Topic)dest, message, deliveryMode, 
		      priority, timeToLive);
    } else {
      if (deliveryMode == DeliveryMode.DISCARDABLE)
	throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
      internalSend((javax.jms.Queue)dest, message,
		   deliveryMode, priority, timeToLive);
    }
  }

  public javax.jms.Destination getDestination() throws JMSException {
      if (isClosing() || m_jsession.isClosing()) {
          throw m_jsession.getJMSObjectClosedException();
     }
      return m_appDest;
    }

  /**
   * Possibility that use of HTTP/HTTPS needs appropriate routing property set.
   */
  static final boolean isAmbiguousURLDestination(String destName, javax.jms.Message msgMessage) {
    // True only for an HTTP or HTTPS name whose message already carries X-HTTP-DestinationURL; a
    // JMSException while reading the property counts as false.
    if (destName != null && DraDestUtil.isHttpOrHttps(destName)) {
      try {
	if (msgMessage.getStringProperty("X-HTTP-DestinationURL") != null)
	  return true;
      } catch (JMSException e) { }

      return false;
    }

    return false;
  }

  private void setDefaultRoutingForURLDestination(Message zmessage, javax.jms.Destination dest)
	throws JMSException
  {
    // An explicit routing name is left alone; otherwise only an HTTP or HTTPS destination name
    // gets SONIC_HTTP routing on the envelope.
    if (DestUtil.getRoutingName(dest) == null) {
      if (DraDestUtil.isHttpOrHttps(DestUtil.getDestinationName(dest)))
	zmessage.m_zenvelope.setRouting(DraDestUtil.SONIC_HTTP);
    }
  }

}
