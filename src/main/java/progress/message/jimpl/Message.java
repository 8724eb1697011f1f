package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.jclient.Channel;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.DestinationFactory;
import progress.message.util.DestinationInfo;
import progress.message.util.EAssertFailure;
import progress.message.util.EPropertyCheckFailed;
import progress.message.util.PropertyChecker;
import progress.message.util.StringUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;

/**
 * This is the root Message class.  All JMS Message classes 
 * extend this root Message class.  The Message implements 
 * all of the common JMS Message methods for the body and 
 * headers.
 */
public class Message implements progress.message.jclient.Message, Cloneable {

  static boolean DEBUG = false;

   /**
    * Loaded by name in createExtMessage.
    */
   private final static String XMESSAGE_FACTORY_CLASS = 
                                 "progress.message.jimpl.xmessage.XMessageFactory";

  private Channel                 m_channel       = null;
  private javax.jms.Destination   m_replyTo       = null;
  /**
   * Delivery count used when there is no connection consumer. It starts at 1 for the first
   * delivery.
   */
  int                      m_reenqueueCt = 1;


  // Envelope that is wrapping around the JMS Message
  protected Envelope m_zenvelope = null;
  
  // Flag that says whether or not this Message has freed
  // Envelope and Mgram memory
  boolean m_didFreeMem;
  
  // Flags to guard against illegal JMS Message method
  // invocations
  boolean m_propertiesReadOnly;
  protected boolean m_bodyReadOnly;
  
  // MessageID used by MessageProducer when it sends a
  // Message
  String m_messageID;
  
  // Consumer associated with a received Message
  MessageConsumer    m_consumer      = null;
  ConnectionConsumer m_ccConsumer    = null;
  Session m_jsession = null;

 /**
  * Written by setJMSReplyTo and getReplyTo; read by adjustJMSReplyTo.
  */
 short m_replyToType = TYPE_UNDEFINED;
  
  /**
   * Dest type
   */
  public static final short TYPE_UNDEFINED = 0;
  public static final short TYPE_QUEUE = 1;
  public static final short TYPE_TOPIC = 2;

  /**
   * Message type codes
   */
  public static final short NATIVE_MESSAGE_TYPE  = 0;    
  public static final short BASE_MESSAGE_TYPE  = 1;    
  public static final short BYTES_MESSAGE_TYPE = 2;
  public static final short MAP_MESSAGE_TYPE   = 3;
  public static final short OBJECT_MESSAGE_TYPE= 4;
  public static final short STREAM_MESSAGE_TYPE= 5;
  public static final short TEXT_MESSAGE_TYPE  = 6;
  public static final short XML_MESSAGE_TYPE   = 7;
  
  
  
  /**
   * Creates a new generic <code>Message</code> with generic, uninitialized 
   * headers and empty body
   */
  public Message () {
    this(Message.BASE_MESSAGE_TYPE);
  }

  /**
   * Creates a new <code>Message</code> with a specific body-type specified.  
   * The headers are generically initialized and the body 
   * is empty.
   * @param bodyType the appropriate message body type
   */
  public Message(short bodyType) {
    m_zenvelope = new Envelope(new progress.message.zclient.Message());
    m_zenvelope.setBodyType(bodyType);
  }
  
  /**
   * Creates a new <code>Message</code> wrapping the given Envelope,
   * generally when messages are received.
   * @param envelope the initialization Envelope object
   */
  public Message (Envelope envelope) {
    m_zenvelope = envelope;
  }

  /**
   * Creates a new <code>Message</code> object using
   * the input <code>Message</code> object.  The state
   * of the input <code>Message</code> is copied, sharing its Envelope.
   * @param message the input <code>Message</code> object
   */
  protected Message(Message message) {
    // The Envelope is shared, not copied, so header and property changes made through either
    // object show in both. m_reenqueueCt is not copied and starts at 1.
    this.m_bodyReadOnly = message.m_bodyReadOnly;
    this.m_ccConsumer = message.m_ccConsumer;
    this.m_channel = message.m_channel;
    this.m_consumer = message.m_consumer;
    this.m_didFreeMem = message.m_didFreeMem;
    this.m_jsession = message.m_jsession;
    this.m_messageID = message.m_messageID;
    this.m_propertiesReadOnly = message.m_propertiesReadOnly;
    this.m_replyTo = message.m_replyTo;
    this.m_replyToType = message.m_replyToType;
    this.m_zenvelope = message.m_zenvelope;
  }

  
  /**
   * Returns the appropriate <code>Message</code> type for the message that
   * the input Envelope was wrapping
   * @param envelope the internal Envelope that was sent to the 
   * connection
   * @return a newly instantiated Message based on the
   * type and especially the body type
   */
  public static Message createMessage(Envelope envelope) throws JMSException {
    // The body type code picks the subclass. An unknown code raises MessageFormatException.
    switch (envelope.getBodyType()) {
      case (Message.NATIVE_MESSAGE_TYPE) : {
        return new NativeMessage(envelope);
      }

      case (Message.BASE_MESSAGE_TYPE) : {
        String type = envelope.getExtendedType();
        // A base message carrying a non-empty extended type is handed to createExtMessage.
        if (type != null && !type.equals(""))  {
           return createExtMessage(type, envelope);
        }
        return new Message(envelope);
      }

      case (Message.BYTES_MESSAGE_TYPE) : {
        return new BytesMessage(envelope);
      }

      case (Message.MAP_MESSAGE_TYPE) : {
        try {
          return new MapMessage(envelope);
        } catch (IOException e) {
          throw JMSExceptionUtil.createJMSException(e);
        }
      }

      case (Message.OBJECT_MESSAGE_TYPE) : {
        return new ObjectMessage(envelope);
      }

      case (Message.STREAM_MESSAGE_TYPE) : {
        return new StreamMessage(envelope);
      }

      case (Message.TEXT_MESSAGE_TYPE) : {
        return new TextMessage(envelope);
      }

      case(Message.XML_MESSAGE_TYPE) : {
        // The XML body type goes through the same factory path as the extended type
        // "XMLMessageType".
        return createExtMessage("XMLMessageType", envelope);
      }

      default : {
        throw (new MessageFormatException(prAccessor.getString("MSG_INVALID_BODY_TYPE")));
      }
    }
  }

  /**
   * Create and return a deep clone of this
   * <code>Message</code> object.  The <code>Envelope</code>
   * object will be deep cloned into the new
   * <code>Message</code> object.
   */
  public Object clone() {
    // Fields are copied shallowly, so consumer and session references stay shared. Only the
    // envelope is deep-cloned.
    try {
      Message msg = (Message)super.clone();
      // If we don't clone the envelope, then the original 
      // envelope value may get corrupted - we dont' want that
      msg.m_zenvelope = (Envelope)m_zenvelope.deepClone();
      return msg;
    } catch(CloneNotSupportedException e) {
      // Should not happen
      throw new InternalError(e.getMessage());
    }
  }
  
  public int getBodySize() throws JMSException {
    // Subclasses write their current body into the envelope in marshal, so it must run before
    // measuring. The base marshal does nothing.
    marshal();
    return m_zenvelope.getMessage().getRawBodyLength();
  }
  // Provide non synchronized clone for internal peek operations
  public Object protectedClone() {
    // Same as clone, but the envelope is copied with its protectedClone instead of deepClone.
    try {
      Message msg = (Message)super.clone();
      msg.m_zenvelope = (Envelope)m_zenvelope.protectedClone();
      return msg;
    } catch(CloneNotSupportedException e) {
      // Should not happen
      throw new InternalError(e.getMessage());
    }
  }
  
  void unprotectSuccessor() {
    m_zenvelope.unprotectSuccessor();
  }

  /**
   * Equality is by original message ID. Any exception while reading the IDs, and any non-Message
   * argument, gives false.
   */
  public boolean equals(Object obj) {
    boolean isEqual = false;

    if (obj instanceof Message) {
      Message otherMsg = (Message)obj;
      try {
        if (!m_zenvelope.getOriginalMessageID().equals(
                                otherMsg.getEnvelope().getOriginalMessageID())) {
          isEqual = false;
        } else {
          isEqual = true;
        }
      } catch (Exception e) {
        isEqual = false;
      }
    } else {
      isEqual = false;
    }
    return isEqual;
  }

  /**
   * Hash code based on the original message ID, consistent with equals.
   */
  public int hashCode() {
    try {
      Object id = m_zenvelope.getOriginalMessageID();
      return (id == null) ? 0 : id.hashCode();
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Get the message ID.
   * So we don't generate the ID until we get here
   *
   */
  public String getJMSMessageID() throws JMSException {
    // The ID is built from the envelope on first use and then cached. Later changes to the
    // envelope's ID are not seen here.
    if (m_messageID == null) 
    { m_messageID = m_zenvelope.getMessageID("ID:");
    }
       
    return (m_messageID);
  }

  /**
   * Set the <code>MessageID</code> header value for this 
   * <code>Message</code> object.  The
   * <code>MessageID</code> value is a local variable that
   * is accessed by the <code>getMessageID</code> method.
   * @param id the <code>MessageID</code> value to set
   */
  public void setJMSMessageID(String id) throws JMSException {
    // This sets only the cached value; the envelope's own ID is unchanged.
    m_messageID = id;
  }

  /**
   * Get the message timestamp.
   */
  public long getJMSTimestamp() throws JMSException {
    return m_zenvelope.getTimestamp();
  }

  /**
   * Set the message timestamp.
   *
   * <P>Note: this method is for internal use
   * and should not be used by clients.
   */
  public void setJMSTimestamp(long timeStamp) throws JMSException {
    m_zenvelope.setTimestamp(timeStamp);
  }

  /**
   * Get the message's correlation ID.
   *
   */
  public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
    if (m_zenvelope.getCorrelationID() == null) {
      return null;
    }
    
    // Both this method and setJMSCorrelationIDAsBytes use the platform default charset. Bytes
    // survive the round trip only if they decode cleanly in that charset.
    return m_zenvelope.getCorrelationID().getBytes();
  }

  /**
   * Set the Message correlation ID using an array of bytes.
   *
   */
  public void setJMSCorrelationIDAsBytes(byte[] b) throws JMSException {
    // A null array throws NullPointerException from the String constructor.
    m_zenvelope.setCorrelationID(new String(b));
  }

  /**
   * Set the Message correlation ID using a String.
   *
   */
  public void setJMSCorrelationID(String correlationID) throws JMSException {
    m_zenvelope.setCorrelationID(correlationID);
  }

  /**
   * Get the Message correlation ID as a String.
   *
   */
  public String getJMSCorrelationID() throws JMSException {
    return m_zenvelope.getCorrelationID();
  }

  /** 
   * Get the destination that reply messages should be sent to.
   */
  public javax.jms.Destination getJMSReplyTo() throws JMSException {
    return getReplyTo(false, false);
  }

  /**
   * Resolves the reply-to for a received message. If toEnvelope is set, the adjusted name is
   * written back to the envelope. If useRouteFromDeviceConn is set, the first routing node may be
   * put in front of the name.
   */
  javax.jms.Destination getReplyTo(boolean useRouteFromDeviceConn, boolean toEnvelope) throws JMSException {
    // A destination set through setJMSReplyTo is returned as given. None of the routing below
    // applies to it, and toEnvelope writes nothing.
    if (m_replyTo != null) return m_replyTo;

    ISubject sub = m_zenvelope.getReplySubject();
    if (sub != null && sub.isMultiSubject()) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("MULTI_TOPIC_NOT_ALLOWED"));
    }

    String replyTo1 = m_zenvelope.getReplyTo();
    String routing = "";

    // This also records the type in m_replyToType, which adjustJMSReplyTo reads later.
    m_replyToType = getDestinationType(replyTo1);
    if (m_replyToType == TYPE_UNDEFINED ) return null;

    if (m_replyToType == TYPE_QUEUE) {
      // The "$Q." marker is stripped for the routing work. It is put back only when saving to the
      // envelope, so the returned Queue gets the bare name.
      replyTo1 = replyTo1.substring("$Q.".length());
    } 

    Vector v = m_zenvelope.getAllRouting();
    if (DEBUG) debug("getAllRouing returned nodes : " + v);
    // adjust the routing nodes before adding them to the replyTo
    v = adjustAllRouting(v);

    String replyTo2 = getJMSReplyToInternal(replyTo1, v);

    if (DEBUG) 
    debug("message.getReplyTo(), replyTo2: " + replyTo2 + " replyTo1 = " + replyTo1);
    if (useRouteFromDeviceConn && v != null && v.size() > 0) {
       // use the first non local routing node as routing node
       routing = (String)v.firstElement();

       // A prefix is added only when replyTo2 already has a routing node whose first segment
       // differs from the first routing node. Example: "B::orders" with first node "A" becomes
       // "A::B::orders".
       if (routing.length() > 0 &&
           DestUtil.hasRoutingNode(replyTo2)) {
          if (!routing.equals(
                 replyTo2.substring(0,replyTo2.indexOf("::")))) { 
             replyTo2 = routing + "::" + replyTo2;
             if (DEBUG) 
             debug("message.getReplyTo() internal, replyTo2: " + replyTo2 + " replyTo1 = " + replyTo1);
          }
	}
    } 

    if (m_replyToType == TYPE_QUEUE) { // queue
        // The envelope is rewritten only when routing actually changed the name.
        if (toEnvelope && !replyTo2.equals(replyTo1)) {
           m_zenvelope.setReplyTo("$Q." + replyTo2);
           if (DEBUG) 
           debug("message.getReplyTo() save to env, : $Q." + replyTo2);
        }
 
        return new Queue(replyTo2, true);
    } else { // Topic
        if (toEnvelope && !replyTo2.equals(replyTo1)) {
           m_zenvelope.setReplyTo(replyTo2);
           if (DEBUG) 
           debug("message.getReplyTo() save to env, : " + replyTo2);
        }
        
        return new Topic(replyTo2, true);
    }
  }


  // adjust allRouting vector, dropping the nodes before the local
  // routing node so only non local router nodes are added to replyTo

  private Vector adjustAllRouting(Vector allRnodes) {
  // if only one node, nothing need to be done
   if (allRnodes != null && allRnodes.size() > 1) {
      // The local node is taken from the session set by setConnectionConsumer, or else from the
      // receiving consumer's session. If there is neither, or the vector has fewer than two nodes,
      // the vector is returned untouched.
      String localRouter = null;
      if (m_jsession != null) {
         localRouter =  
            m_jsession.getJconnection().getRoutingNodeName();
      } else {
         if (m_consumer != null) {
            localRouter = m_consumer.
                      getSession().getJconnection().getRoutingNodeName();
         }
      }
      // if all nodes contain the local router node, the
      // nodes after local router node are all non-local router nodes;
      if (localRouter != null && allRnodes.contains(localRouter) &&
            allRnodes.indexOf(localRouter) > 0 )  {
           // This loop always ends, because the check above proved localRouter is in the vector at
           // an index above 0. Example: [X, L, Y] with local node L becomes [L, Y] in place.
           // getJMSReplyToInternal then yields "Y::" plus the name.
           while (!((String)allRnodes.firstElement()).equals(localRouter)){  
              allRnodes.removeElementAt(0); // remove vector element before
            }
      }
      if (DEBUG)
      debug("adjustAllRouing for localRoutingNodeName: " + localRouter + 
                            ", allRouting : " + allRnodes);
   }

   return allRnodes;
  }


  /**
   * A null or empty name is undefined. Any other name without the "$Q." prefix counts as a topic.
   */
  public static short getDestinationType(String replyTo1) {
    if (replyTo1 == null || replyTo1.length() == 0) return TYPE_UNDEFINED;

    if (replyTo1.startsWith("$Q.")) {
        return TYPE_QUEUE;
    } else {
        return TYPE_TOPIC;
    }
  }

  public static String getJMSReplyToInternal(String replyTo1, Vector v) {
     // With fewer than two nodes there is nothing after the first node, so replyTo1 is returned
     // unchanged. A null vector is treated the same way.
     if ( v == null || v.size() < 2) return replyTo1; 
     if (DEBUG) 
     debug("in Message.getJMSReplyToInternal(), getallrouting v = " + v +
                                                 " replyTo = " + replyTo1);
     String lastRnode = null;
      // xxx::ooo
     if (replyTo1.indexOf("::") != -1) {
         // For a multi-hop name, only the segment before the first remaining "::" is compared with
         // the last routing node.
         lastRnode =  DestUtil.getRoutingName(replyTo1);
         
         // xxx::yyy::ooo
         if (lastRnode.indexOf("::") != -1 ) {
             lastRnode = lastRnode.substring(0,lastRnode.indexOf("::"));
             if (DEBUG) 
             debug("in Message.getJMSReplyToInternal(), multihop replyto, routing= " + lastRnode );
         }
     }
          // don't add last routing node if already in the replyTo
      if (lastRnode != null && 
                 lastRnode.equals((String)v.lastElement())) {
         // This shortens the caller's vector itself. Example: if DestUtil reports routing name "C"
         // for "C::orders" and v = [L, B, C], then v becomes [L, B] and the result is
         // "B::C::orders".
         v.removeElement(v.lastElement());
         if (DEBUG) 
         debug("in Message.getJMSReplyToInternal(), after remove last allRouting = " + v);
         // if its the only node
         if (v.size() < 2) {
            return replyTo1;
         } 
      }

      String routing = "";
      // the loop starts with the second element
      for (int i = 1; i < v.size(); i++) { 
         routing += (String)v.elementAt(i) + "::";
      }
      // Example: v = [L, B, C] and replyTo1 "orders" give "B::C::orders". The first node in v
      // never appears in the result.
      String replyTo2 = routing + replyTo1;
      if (DEBUG) 
      debug("message.getJMSReplyToInternal(), adjust routing to: " + replyTo2);

      return replyTo2;
  }

  /** 
   * Set the destination that you want your message consumers to send 
   * replies to.
   * @param replyTo the destination that should be used for replies.
   */
  public void setJMSReplyTo(javax.jms.Destination replyTo) throws JMSException {
    String replyToName = null;
    short replyToType;
    
    // Null clears both the envelope value and the cached destination.
    if (replyTo == null) {
      m_zenvelope.setReplyTo(null);
      m_replyTo = replyTo;
      return;
    } else if (replyTo instanceof MultiTopic) {
      throw (new InvalidDestinationException(prAccessor.getString("MULTI_TOPIC_NOT_ALLOWED")));
    } else if (replyTo instanceof javax.jms.Topic) {
      String topicName;
      if (!(replyTo instanceof progress.message.jclient.Topic)) {
        topicName = ((javax.jms.Topic)replyTo).getTopicName();
        new Topic(topicName);
      }
      else
      topicName = ((javax.jms.Topic)replyTo).getTopicName();
      
      replyToName = topicName;
      replyToType = TYPE_TOPIC;
    } else if (replyTo instanceof javax.jms.Queue) {
      String queueName;
      
      // For this package's Queue, the full name is used so that any routing part is kept.
      if (replyTo instanceof Queue)
      queueName = ((Queue)replyTo).getFullName();
      else
      queueName = ((javax.jms.Queue)replyTo).getQueueName();
      
      // In the envelope, queue names carry the "$Q." prefix and topic names are bare.
      // getDestinationType relies on this difference.
      replyToName = "$Q." + queueName;
      replyToType = TYPE_QUEUE;
    } else {
      throw (new InvalidDestinationException(prAccessor.getString("MSG_UNKNOWN_DEST_TYPE") + replyTo.getClass().getName()));
    }

    m_zenvelope.setReplyTo(replyToName);
    m_replyToType = replyToType;
    // The destination is cached so that getJMSReplyTo returns this same object.
    m_replyTo = replyTo;
  }

  // Adjust to reply to destination based on the broker gotten from 
  // consumer's connection's RoutingNodeName
  void adjustJMSReplyTo(javax.jms.Destination requestTo, Session session, javax.jms.Destination replyTo)
                              throws JMSException {
   if (replyTo == null) return;

    if (replyTo instanceof TemporaryQueue) {
       return;
    } 

     // A temporary topic is prefixed with its own routing node when it has one. Otherwise the
     // envelope is left unchanged. Temporary queues are never rewritten.
     if (replyTo instanceof TemporaryTopic) {
        Topic tempT = (Topic)replyTo;
       
        String ndn = tempT.getRoutingNodeName();
        if (ndn != null) {
             m_zenvelope.setReplyTo(ndn + "::" +tempT.getTopicName());
            if (DEBUG) 
            debug("in Message.adjustJMSReplyTo() for tempT, setReplyTo: " + ndn + "::" +tempT.getTopicName());
        }
        return;
     }

    String destRoiting = DestUtil.getRoutingName(requestTo);
    String rnName = session.getJconnection().getRoutingNodeName();

    // Nothing changes when the request destination has no routing node or already names this
    // connection's routing node.
    if ( destRoiting == null || destRoiting.equals(rnName)) return;

    String replyToDest = null;
    // This depends on m_replyToType having been set earlier by setJMSReplyTo or getReplyTo. While
    // it is TYPE_UNDEFINED, nothing is adjusted.
    if (m_replyToType == TYPE_QUEUE ) { //$Q.
      javax.jms.Queue q = (javax.jms.Queue)replyTo;  
      replyToDest = (q instanceof Queue) ? ((Queue)q).getFullName() : q.getQueueName();
      // A reply-to that already names a routing node is kept as is.
      if (DestUtil.getRoutingName((replyToDest)) != null ) {
          return;
      }
      destRoiting = rnName;
      if (destRoiting != null) {
          // Example: local node "R" and queue "orders" give "$Q.R::orders".
          m_zenvelope.setReplyTo("$Q." + destRoiting + "::" + q.getQueueName());
          if (DEBUG) 
          debug("in Message.adjustJMSReplyTo() for Queue, setReplyTo: $Q."+ destRoiting + 
                                         "::" + q.getQueueName()); 
      }
    } else if ( m_replyToType == TYPE_TOPIC ){
      javax.jms.Topic t = (javax.jms.Topic)replyTo;  
      replyToDest = t.getTopicName();
      if (DestUtil.getRoutingName((replyToDest)) != null ) {
          return;
      }
      destRoiting = rnName;
      if (destRoiting != null) {
          m_zenvelope.setReplyTo(destRoiting + "::" + t.getTopicName()); 
          if (DEBUG) 
          debug("in Message.adjustJMSReplyTo() for Topic, setReplyTo: "+ destRoiting + 
                                              "::" + t.getTopicName()); 
      }
    }

  }
  /**
   * Get the destination associated with the Message object.
   */
  public javax.jms.Destination getJMSDestination() throws JMSException {
    // The subject on the inner message, which setJMSDestination writes, takes precedence over the
    // envelope's subject. If neither is set, the result is null.
    ISubject sub = m_zenvelope.getMessage().getSubject();
    if(sub==null)
    { sub = m_zenvelope.getSubject();
    }
    if(sub != null)
    { return DestUtil.createDestination(
                           m_zenvelope.getRouting(),
                           sub);
    }
    return null;
  }

  // See if the JMS_SonicMQ_destinationUndelivered property is valid.
  void validateUndeliveredDestination(javax.jms.Destination orig, String ndn) throws JMSException {
    // The property must hold a String. Any other type is reported as an invalid object type rather
    // than a ClassCastException.
    String newName;
    try {
      newName =
        (String)m_zenvelope.getProperties().get("JMS_SonicMQ_destinationUndelivered");
    } catch (ClassCastException e) {
      throw (new InvalidDestinationException(prAccessor.getString("MSG_INVALID_OBJ_TYPE")));
    }
    if(newName == null) {
      return;
    }

    DestinationInfo undelInfo = new DestinationInfo(newName, ndn);

    String undelRouting = undelInfo.getRouting();
    // An empty routing part in the undelivered name means the node passed in as ndn.
    if (undelRouting == null || undelRouting.length() == 0) {
      undelRouting = ndn;
    }

    if (undelInfo.isQueue() ) {
      if(undelInfo.getSubject().equals("SonicMQ.routingQueue")) {
        throw (new InvalidDestinationException(prAccessor.getString("UNDEL_DEST_ROUTING_QUEUE")));
      }
      // The dead message queue is accepted only when it is on node ndn.
      if(undelInfo.getSubject().equals("SonicMQ.deadMessage")) {
        if (!undelRouting.equals(ndn)) {
          throw (new InvalidDestinationException(prAccessor.getString("UNDEL_DEST_DEAD_MESSAGE_QUEUE")));
        }
      }
    }

    Destination msgDestination = (Destination)DestinationFactory.createSonicDestination(orig);
    // Rejects an undelivered destination that is the same queue or topic, on the same node, as the
    // message's own destination. A multi-subject destination is never treated as a match.
    if (msgDestination != null
     &&  !msgDestination.getSubject().isMultiSubject()
     &&  msgDestination.getSubject().isQueue() == undelInfo.isQueue()
     &&  msgDestination.getSubject().getJMSName().equals(undelInfo.getSubject())) {
      String msgRouting = msgDestination.getRouting();
      if (msgRouting == null || msgRouting.length() == 0) {
        msgRouting = ndn;
      }

      if (msgRouting.equals(undelRouting)) {
        throw (new InvalidDestinationException(prAccessor.getString("UNDEL_DEST_SAME_AS_MESSAGE_DEST")));
      }
    }
  }

  /**
   * For a queue, name must start with "$Q.". Example: (TYPE_QUEUE, "R", "$Q.orders") gives
   * "R::orders". A null rn adds no prefix.
   */
  public static String createDestinationString(short type, String rn, String name) {
     StringBuffer b = new StringBuffer();
     if (rn == null) b.append("");
     else b.append(rn + "::");

     if (type == TYPE_QUEUE) {
         b.append(name.substring("$Q.".length()));
     } else {
         b.append(name);
     }

     return b.toString();
  }

  /**
   * Set the message's destination and routing data.
   */
  public void setJMSDestination(javax.jms.Destination dest) throws JMSException {
    if (dest instanceof Destination) {
      Destination sonicDest = (Destination)dest;
      m_zenvelope.setRouting(sonicDest.getRouting());
      m_zenvelope.getMessage().setSubject(sonicDest.getSubject().protectedClone());
    } else {
      String routing = DestUtil.getRoutingName(dest);
      m_zenvelope.setRouting(routing);

      try {
        // Foreign topics are stored by their bare name. Any other foreign destination is treated
        // as a queue and gets the "$Q." prefix.
        if (dest instanceof javax.jms.Topic) {
          m_zenvelope.getMessage().setSubject(DestUtil.getDestinationName(dest));
        } else {
          m_zenvelope.getMessage().setSubject("$Q." + DestUtil.getDestinationName(dest));
        }

      } catch (ClassCastException e) {
        throw (new InvalidDestinationException(prAccessor.getString("MSG_DEST_NOT_Q")));
      }
    }
  }

  /** 
   * Gets the message DeliveryMode value.
   */
  public int getJMSDeliveryMode() throws JMSException {
    return Message.getJMSDeliveryMode(
       m_zenvelope.isPersistent(),
       m_zenvelope.isDiscardable(),
       m_zenvelope.isNonPersistentReplicated());
  }

  /**
   * Precedence when several flags are set: replicated first, then persistent, then discardable.
   * Example: a message that is both persistent and replicated reports NON_PERSISTENT_REPLICATED.
   */
  public static int getJMSDeliveryMode(boolean isPersistent, boolean isDiscardable,
                                   boolean isNonPersistentReplicated) {
    if(  isNonPersistentReplicated )
    { return DeliveryMode.NON_PERSISTENT_REPLICATED;
    }
    if( isPersistent )
    { return DeliveryMode.PERSISTENT;
    }
    if( isDiscardable )
    { return DeliveryMode.DISCARDABLE;
    }
    return DeliveryMode.NON_PERSISTENT;
  }

  
  /** 
   * Sets the deliveryMode value for this message.
   * @param deliveryMode the message's delivery mode
   */
  public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
    // PERSISTENT, DISCARDABLE and NON_PERSISTENT_REPLICATED each set exactly one flag. Any other
    // value, including NON_PERSISTENT, clears all three, and getJMSDeliveryMode reads that back as
    // NON_PERSISTENT.
    boolean isPersistent          = (deliveryMode == DeliveryMode.PERSISTENT);
    boolean isDiscardable         = (deliveryMode == DeliveryMode.DISCARDABLE);
    boolean isNonPersistentReplicated = (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED);

    m_zenvelope.getLabel().setPersistent(isPersistent);
    m_zenvelope.setDiscardable(isDiscardable);
    m_zenvelope.getMgram().setNonPersistentReplicated(isNonPersistentReplicated);
  }
  
  /**
   * Indicates whether this message is being redelivered.
   */
  public boolean getJMSRedelivered() throws JMSException {
    return m_zenvelope.isSuccessor();
  }

  /**
   * Set if the <code>Message</code> is being redelivered
   *
   * <P>Note: this method is for internal use
   * and should not be used by clients.
   */
  public void setJMSRedelivered(boolean redelivered) throws JMSException {
    m_zenvelope.setSuccessor(redelivered);
  }

  public void setJMSRedelivered(boolean redelivered, boolean isFaultTol) throws JMSException {
    // Ignored unless isFaultTol is true.
    if (isFaultTol) { 
      m_zenvelope.setSuccessor(redelivered);
    }
  }

  /**
   * Get the message type header, sent by the client.
   */
  public String getJMSType() throws JMSException {
    return m_zenvelope.getType();
  }

  /**
   * Set the message type.
   */
  public void setJMSType(String msgType) throws JMSException {
    m_zenvelope.setType(msgType);
  }
  
  /**
   * Get the message's expiration value.
   */
  public long getJMSExpiration() throws JMSException {
    return m_zenvelope.getExpirationTime();
  }
  
  /**
   * Set the message's expiration value.
   * @param expiration the message's expiration value
   */
  public void setJMSExpiration(long expiration) throws JMSException {
    m_zenvelope.setExpirationTime(expiration);
  }
  
  /**
   * Get the message priority level.
   */
  public int getJMSPriority() throws JMSException {
    return (m_zenvelope.getPriority());
  }
  
  /**
   * Set the message priority level.
   */
  public void setJMSPriority(int priority) throws JMSException {
    // Only the low byte is kept. Examples: 4 stays 4, 256 becomes 0, and -1 is stored as byte -1.
    m_zenvelope.getLabel().setPriority((byte)(priority&0xff));
  }
  
  /**
   * Clear a message's properties.
   */
  public void clearProperties() throws JMSException {
    // This also makes properties writable again.
    m_propertiesReadOnly=false;
    m_zenvelope.getProperties().clear();
  }

  /**
   * Check if a property value exists.
   * @param name the name of the property to test.
   */
  public boolean propertyExists(String name) throws JMSException {
    return m_zenvelope.getProperty(name)!=null;
  }

   /**
    * Return the boolean property value with the given name. 
    */
   public boolean getBooleanProperty(String name) throws JMSException {
     Object value = m_zenvelope.getProperty(name);
     
     try {
       return PropertyChecker.checkBooleanProperty(value);
      } catch (EPropertyCheckFailed e) {
       throw (new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
     }
   }

   /**
    * Return the byte property value with the given name. 
    */
   public byte getByteProperty(String name) throws JMSException {
     Object value = m_zenvelope.getProperty(name);
     
     try {
       return PropertyChecker.checkByteProperty(value);
      } catch (EPropertyCheckFailed e) {
       throw (new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
     }
   }
  
   /**
    * Return the short property value with the given name. 
    */
   public short getShortProperty(String name) throws JMSException {
     Object value = m_zenvelope.getProperty(name);
     
     try {
       return PropertyChecker.checkShortProperty(value);
     } catch (EPropertyCheckFailed e) {
       throw (new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
     }
   }

   /**
    * Return the integer property value with the given name. 
    */
   public int getIntProperty(String name) throws JMSException {
     Object value = m_zenvelope.getProperty(name);
 
     // When JMSXDeliveryCount is not set as a property, return
     // the tracked delivery count.
     if (value == null && name != null && name.equals("JMSXDeliveryCount")) {
       return getJMSXDeliveryCount();
     }
     
     try {
       return PropertyChecker.checkIntProperty(value);
     } catch (EPropertyCheckFailed e) {
       throw (new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
     }
   }

   /**
    * Return the long property value with the given name. 
    */
   public long getLongProperty(String name) throws JMSException {
     Object value = m_zenvelope.getProperty(name);
     
     try {
       return PropertyChecker.checkLongProperty(value);
     } catch (EPropertyCheckFailed e) {
       throw (new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
     }
   }

   /**
    * Return the float property value with the given name. 
    */
   public float getFloatProperty(String name) throws JMSException {
     Object value = m_zenvelope.getProperty(name);
     
     try {
       return PropertyChecker.checkFloatProperty(value);
     } catch (EPropertyCheckFailed e) {
       throw (new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
     }
   }

   /**
    * Return the double property value with the given name. 
    */
   public double getDoubleProperty(String name) throws JMSException {
     Object value = m_zenvelope.getProperty(name);
     
     try {
       return PropertyChecker.checkDoubleProperty(value);
     } catch (EPropertyCheckFailed e) {
       throw (new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
     }
   }

   /**
    * Return the String property value with the given name. 
    */
   public String getStringProperty(String name) throws JMSException {
     Object value = m_zenvelope.getProperty(name);
     
     try {
       return PropertyChecker.checkStringProperty(value);
     } catch (EPropertyCheckFailed e) {
       throw (new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
     }
   }

    /**
    * Return the Object property value with the given name. 
    */
   public Object getObjectProperty(String name) throws JMSException {
     return m_zenvelope.getProperty(name);
   }

   public boolean isDestinationProperty(String name) {
     return 
       name.equals("JMS_SonicMQ_destinationUndelivered")
       ||
       name.equals("JMS_SonicMQ_undeliveredOriginalJMSDestination");
   }


    /**
    * Return the Destination property value with the given name. 
    */
   public javax.jms.Destination getDestinationProperty(String name) throws JMSException {
     Object value = m_zenvelope.getProperty(name);
     try {
       // Any other name is rejected even when a value is stored under it.
       if (!isDestinationProperty(name)) {
         throw (new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
       }
       return PropertyChecker.checkDestinationProperty(value);
     } catch (EPropertyCheckFailed e) {
       throw (new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID")));
     }
   }

  /**
   * Return an Enumeration of all the property names.
   * */
  public Enumeration getPropertyNames() throws JMSException {
    return m_zenvelope.getProperties().keys();
  }
  
  
  //
  // SetXXXProperty
  //
  
  public void setBooleanProperty(String name, boolean value) throws JMSException {
    if (m_propertiesReadOnly) {
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    }
    // A JMSX name other than JMSXGroupID or JMSXGroupSeq is dropped without an exception. A null
    // or empty name throws IllegalArgumentException.
    if(isClientSettableProperty(name))
    m_zenvelope.getProperties().put(name, new Boolean(value));
  }
  
  public void setByteProperty(String name, byte value) throws JMSException {
    if (m_propertiesReadOnly) {
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    }
    if(isClientSettableProperty(name))
    m_zenvelope.getProperties().put(name, new Byte(value));
  }
  
  public void setShortProperty(String name, short value) throws JMSException { 
    if (m_propertiesReadOnly) {
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    }
    if(isClientSettableProperty(name))
    m_zenvelope.getProperties().put(name, new Short(value));
  }
  
  public void setIntProperty(String name, int value) throws JMSException {
    if (m_propertiesReadOnly) {
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    }
    if(isClientSettableProperty(name))
    m_zenvelope.getProperties().put(name, new Integer(value));
  }
  
  public void setLongProperty(String name, long value) throws JMSException {
    if (m_propertiesReadOnly) {
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    }
    if(isClientSettableProperty(name))
    m_zenvelope.getProperties().put(name, new Long(value));
  }
  
  public void setFloatProperty(String name, float value) throws JMSException {
    if (m_propertiesReadOnly) {
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    }
    if(isClientSettableProperty(name))
    m_zenvelope.getProperties().put(name, new Float(value));
  }
  
  public void setDoubleProperty(String name, double value) throws JMSException {
    if (m_propertiesReadOnly) {
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    }
    if(isClientSettableProperty(name))
    m_zenvelope.getProperties().put(name, new Double(value));
  }
  
  public void setStringProperty(String name, String value) throws JMSException { 
    if (m_propertiesReadOnly) {
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    }
    // A null value removes the property whatever its name, without the JMSX name check. Removing
    // the undelivered destination property also clears the envelope's undelivered flag.
    if(value==null)
    {	if (m_zenvelope.getProperties().get(name) != null) {  
        m_zenvelope.getProperties().remove(name);
      }
      if (name.equals("JMS_SonicMQ_destinationUndelivered")) { 
        m_zenvelope.setUndeliveredDestination(false);       
      } 
    }
    else if(isClientSettableProperty(name))
    {   // maximum UTF string length (in bytes) is 64K - 1
	// Example: a lengthUTF of 65537 passes (65535 is not above 0xffff), while 65538 is rejected
	// with error code -27.
	if (StringUtil.lengthUTF(value) - 2 > 0xffff) {
	    throw new JMSException(
	    	prAccessor.getString("STRING_PROPERTY_TOO_LARGE"),
		"-27");
	}
        if (name.equals("JMS_SonicMQ_destinationUndelivered")) { 
        m_zenvelope.setUndeliveredDestination(true);       
      } 
      m_zenvelope.getProperties().put(name, value);
    }
      }
  
  public void setObjectProperty(String name, Object value) throws JMSException { 
    if (m_propertiesReadOnly) {
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    }
    // Validate the property assignment.
    if (!(value instanceof Boolean)
        && !(value instanceof Byte) 
        && !(value instanceof Short) 
        && !(value instanceof Integer)
        && !(value instanceof Long) 
        && !(value instanceof Float) 
        && !(value instanceof Double) 
        && !(value instanceof String) 
        ) 
    {
     // Only null gets past the type check. It removes the property exactly as setStringProperty
     // does.
     if(value==null)
     {	if (m_zenvelope.getProperties().get(name) != null) {  
         m_zenvelope.getProperties().remove(name);
       }
       if (name.equals("JMS_SonicMQ_destinationUndelivered")) { 
         m_zenvelope.setUndeliveredDestination(false);       
       }

     }	
     else {
      throw(new MessageFormatException(prAccessor.getString("MSG_INVALID_OBJ_TYPE")));
     }
    } else {
      if(isClientSettableProperty(name))
      {
	if (value instanceof String) 
        {
	    // maximum UTF string length (in bytes) is 64K - 1
	    if (StringUtil.lengthUTF((String) value) - 2 > 0xffff) {
		throw new JMSException(
		    prAccessor.getString("STRING_PROPERTY_TOO_LARGE"),
		    "-27");
	    }
        }

        if (name.equals("JMS_SonicMQ_destinationUndelivered")) { 
          m_zenvelope.setUndeliveredDestination(true);       
         }
        m_zenvelope.getProperties().put(name, value);
    }
    }
  }
  
   public void setDestinationProperty(String name, javax.jms.Destination value) 
            throws JMSException 
   { if (m_propertiesReadOnly) {
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
     }
     if(value==null)
     {	if (m_zenvelope.getProperties().get(name) != null) {  
         m_zenvelope.getProperties().remove(name);
       }
       if (name.equals("JMS_SonicMQ_destinationUndelivered")) { 
         m_zenvelope.setUndeliveredDestination(false);       
       }
	 }
     else 
     {
       // Only the two names listed in isDestinationProperty accept a destination.
       if (!isDestinationProperty(name)) {
         throw(new MessageFormatException(prAccessor.getString("MSG_INVALID_OBJ_TYPE")));
       }
       if(isClientSettableProperty(name))
       {
       javax.jms.Destination d = DestinationFactory.createSonicDestination(value);
       if(d instanceof MultiTopic)
       {
         throw (new InvalidDestinationException(prAccessor.getString("MULTI_TOPIC_NOT_ALLOWED")));
       }
       Destination pd = 
               (Destination)DestinationFactory.
                                                createSonicDestination(d);
       // The destination is stored as its full-name string, with queues prefixed by "$Q.". This is
       // the same form the envelope uses for reply-to.
       String name2 = pd.getFullName();
       if(d instanceof Queue) {
         name2 = "$Q." + name2;
       }

       m_zenvelope.getProperties().put(name, name2);            
       if (name.equals("JMS_SonicMQ_destinationUndelivered")) { 
         m_zenvelope.setUndeliveredDestination(true);       
       }
     }
    } 
  }

  private void removeProperty(String name)
  { if (m_zenvelope.getProperties().get(name) != null) {  
      m_zenvelope.getProperties().remove(name);
    }
  }

  /**
   * Acknowledge this message and immediately forward this message to the specified queue. The
   * <code>acknowledgeAndForward</code> method automatically and atomically transfers
   * the <code>Message<code> from its original destination to a new destination. The
   * forwarded message keeps this message's delivery mode, priority and expiration.
   * A QueueReceiver may only forward a message to a Queue using this method.
   * 
   * <p>The <code>Receiver</code> has the option of using <code>acknowledge()</code> or <code>acknowledgeAndForward()</code>
   * for any given message.
   * @param toDest The destination (Queue) to send the message to.
   * @exception IllegalStateException If the Receiver has been closed or the
   * <code>Session</code> is not in single-message acknowledge mode.
   * @exception InvalidDestinationException If the <code>Destination</code> is invalid (i.e. null or
   * not a Queue).
   */
  public void acknowledgeAndForward(javax.jms.Destination toDest) throws JMSException {
    // This passes the message's own absolute expiration, not a time to live.
    acknowledgeAndForwardInternal(toDest, getJMSDeliveryMode(), getJMSPriority(), getJMSExpiration());
  }

  /**
   * Acknowledge this message and immediately forward the <code>Message</code> to the specified
   * queue. The <code>acknowledgeAndForward</code> method automatically and atomically transfers
   * the <code>Message<code> from its original destination to the new destination. The forward
   * parameters, delivery mode, priority and time to live can be explicitly defined using 
   * this method. A QueueReceiver may only forward a message to Queue using this
   * method.
   *
   * <p>The <code>Receiver</code> has the option of using <code>acknowledge()</code> or <code>acknowledgeAndForward()</code>
   * for any given message.
   * @param toDest The destination (Queue) to send the message to.
   * @param deliveryMode The delivery mode for forwarded message
   * @param priority The priority for forwarded messages
   * @param ttl The time to live for forwarded messages
   *
   * @exception IllegalStateException If the Receiver has been closed or the
   * <code>Session</code> is not in single-message acknowledge mode.
   * @exception InvalidDestinationException If the <code>Destination</code> is invalid (i.e. null or
   * not a Queue).
   */
  public void acknowledgeAndForward(javax.jms.Destination toDest, int deliveryMode, int priority, long ttl) throws JMSException {
    long expiration = 0;

    // A ttl of 0 or less leaves expiration at 0, meaning no expiry. Example: ttl 5000 at time T
    // gives T + 5000.
    if (ttl > 0) {
      expiration = System.currentTimeMillis() + ttl;
    }
    acknowledgeAndForwardInternal(toDest, deliveryMode, priority, expiration);
  }

  private void acknowledgeAndForwardInternal(javax.jms.Destination destination, int deliveryMode, int priority, long expiration) throws JMSException {
    // Make sure we are allowed to perform an ack and forward.
    // Only allowed for a queue receiver whose Session is in single-message acknowledge mode.
    if (m_consumer == null || !(m_consumer instanceof javax.jms.QueueReceiver)) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("NON_Q_RECEIVER"));
    }
    if (m_consumer.isClosing()) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("Q_RECEIVER_CLOSED"));
    }
    // 1004: single-message acknowledge mode
    if (m_consumer.getSession().getAcknowledgeMode() != 1004) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("SINGLE_MSG_ACK_ONLY"));
    }

    // Pull and validate the destination.
    if (destination == null) {
      throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
    }
    if (!(destination instanceof javax.jms.Queue)) {
      throw new InvalidDestinationException(prAccessor.getString("DEST_MUST_BE_Q"));
    }

    // A message that is already acknowledged cannot also be forwarded.
    if (m_consumer.getSession().isAcknowledged(this)) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("MESSAGE_ALREADY_ACKNOWLEDGED"));
    }

    if (m_consumer.getSession().getJconnection().isFaultTolerant()) {
      boolean messageIsNptf = m_zenvelope.isNonPersistentReplicated();
      boolean messageIsPtf = m_zenvelope.getLabel().isPersistent() && !messageIsNptf;
      boolean replyIsPtf = deliveryMode == DeliveryMode.PERSISTENT;
      boolean replyIsNptf = deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED;
      // On a fault-tolerant connection, the forward must keep the message's replication class.
      // Example: a PERSISTENT message forwarded as NON_PERSISTENT fails the second test. A
      // NON_PERSISTENT_REPLICATED message forwarded with any other mode fails the first.
      if (messageIsNptf ^ replyIsNptf) {
        throw new javax.jms.IllegalStateException(prAccessor.getString("UNSUPPORTED_NPTF_AAF"));
      }
      if (messageIsPtf ^ replyIsPtf) {
        throw new javax.jms.IllegalStateException(prAccessor.getString("UNSUPPORTED_AAF"));
      }
    } else if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED) {
      // Don't do NPTF messages if not fault-tolerant
      deliveryMode = DeliveryMode.NON_PERSISTENT;
    }

    // OK, go ahead with acknowledge and forward.
    m_zenvelope.setAcknowledgeAndForward();
    // The persistence flag passed here describes the received message; deliveryMode describes the
    // forwarded copy. The acknowledgement after this call runs only once the send returns, so if
    // sending throws, the message stays unacknowledged.
    QueueSender.sendAckForward(m_consumer.getSession(),
                               (javax.jms.Queue)destination,
                               ((QueueReceiver)m_consumer).getClientID(),
                               m_zenvelope.getGuarTracking(),
                               m_zenvelope.getLabel().isPersistent() || m_zenvelope.isNonPersistentReplicated(), deliveryMode, priority, expiration);

    // Now mark the message as acknowledged
    m_consumer.getSession().acknowledge(this);
  }

  public void acknowledge() throws JMSException {
    // A message with no consumer, such as one built for sending, is not acknowledged and raises
    // nothing.
    if (m_consumer != null) { 
      if ((m_consumer.getSession().isClosing()) == true) {
        throw (m_consumer.getSession().getJMSObjectClosedException());
      } 

      m_consumer.getSession().acknowledge(this);  
    }
  }


  
  /**
   * Clear out the message body. Clearing a message's body does not clear its
   * header values or property entries.
   *
   * If this message body was read-only, calling this method leaves
   * the message body is in the same state as an empty body in a newly
   * created message.
   */
  public void clearBody() throws JMSException {
    m_bodyReadOnly = false;
    // The destination subject written by setJMSDestination lives on this inner message, so it is
    // replaced too. getJMSDestination then falls back to the envelope's subject.
    m_zenvelope.setMessage(new progress.message.zclient.Message());
    m_zenvelope.getMgram().setBody(null);     
    // Other properties are kept; only this one is tied to the body.
    removeProperty("JMS_SonicMQ_CTS_Message");
  }
  
  //
  // Channel-related Message methods
  //
  public Channel getChannel() throws JMSException {

    // The channel is built at most once and then cached. It is built only when the channel
    // property is present.
    if (m_channel == null && this.hasChannel()) {

      try {

        // The message must have been acknowledged by the user before its channel can be opened.
        if (!m_zenvelope.isUserAcked()) {
          throw new javax.jms.IllegalStateException(
            prAccessor.getString("MESSAGE_UNACKED"));
        }

        ChannelAdmin cadmin =
         ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();
        // This uses the receiving consumer's connection.
        cadmin.initChannelFromMessage(this, getConsumer().
           m_jconnection);
        m_channel = cadmin.getChannel();
      } catch (ClassNotFoundException e) {
        throw (JMSExceptionUtil.createJMSException(
         prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
         "-2000",
         e));
      } catch (IllegalAccessException e) {
        throw (JMSExceptionUtil.createJMSException(
         prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
         "-2003",
         e));
      } catch (InstantiationException e) {
        throw (JMSExceptionUtil.createJMSException(
           prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
           "-2002",
           e));
      } 
    }
    return m_channel;
  }
  
  public void setChannel(Channel channel) throws JMSException {
    m_channel = channel;
  }
  
  /**
   * config is the source: its channel property is copied into this message. Both messages must be
   * free of a live channel, and this message must not already have the property.
   */
  public void setChannel(progress.message.jclient.Message config)
    throws JMSException {
    // The strategy is to use the current message (i.e. where this 
    // method is called) to hold the channel config when setting
    // the channel into the passed message.
    
    Message configMsg = (Message) config;
      
    // First check to make sure the passed message doesn't have an
    // active channel attached.  If it does, throw an exception
    if (configMsg.m_channel != null) {
      throw new javax.jms.IllegalStateException(
       prAccessor.getString("CHANNEL_IS_ACTIVE"));
    } 

    // Now make sure the passed message has channel info in it.
    if (configMsg.propertyExists("JMS_SonicMQ_channel")) {
      // Now see if the current message has been initialized with
      // channel info.  If so, throw an exception
      if (this.propertyExists("JMS_SonicMQ_channel") ||
          m_channel != null) 
      {
        throw new javax.jms.IllegalStateException(
         prAccessor.getString("MESSAGE_ALREADY_HAS_CHANNEL"));
      } else {
        // Now just copy the channel info into this message  
        this.getProperties().put("JMS_SonicMQ_channel",
                                 configMsg.getStringProperty("JMS_SonicMQ_channel"));
      }
    } else {
      throw new javax.jms.IllegalStateException(
       prAccessor.getString("NO_CHANNEL_INFO"));
    }
  }
  
  /**
   * True if there is a live channel or just the channel property.
   */
  public boolean hasChannel() throws JMSException {
    if (m_channel == null) {
      return this.propertyExists("JMS_SonicMQ_channel");
    } else
      return true;
  }
 
  public boolean hasChannelReference() {
    return (m_channel != null);
  }
 
  /**
   * This method allows the Envelope wrapper to dereference
   * the internal acknowledge Mgram.
   */
  void clearInternalBodyData() {
    m_zenvelope.clearInternalBodyData();
  }
  

  /**
   * This method returns the property Hashtable associated 
   * with this JMS Message
   * @return a Hashtable containing all property values
   */
  public Hashtable getProperties() {
    return m_zenvelope.getProperties();
  }
  
  
  /**
   * This method is used to set the property modification flag.  It 
   * will be used when the message is put into read-only mode.
   * @param readOnly a boolean flag of whether or not the properties
   * are read-only
   */
  public void setPropertiesReadOnly(boolean readOnly) {
    m_propertiesReadOnly = readOnly;
  }
  
 
  /**
   * This method is used to set the body read-only modification 
   * flag.  The passed boolean value is set as the body read-only 
   * flag's value.
   * @param readOnly a boolean flag of whether or not the body 
   * is read-only
   */
  public void setBodyReadOnly(boolean readOnly) {
    m_bodyReadOnly = readOnly;
  } 
  
  
  /**
   * Writes the message body into the envelope.  The base
   * message has no body, so nothing is done here.
   */
  public void marshal() throws JMSException {
  }
  
  /**
   * This method retrieves the Envelope associated with 
   * the Message object.
   * @return the Envelope object associated with the 
   * JMS Message
   */
  public Envelope getEnvelope() {
    return m_zenvelope;
  }
  
  
  /**
   * This method sets the messageID on the envelope
   */
  void setMessageID(long xid, long tid, String csname) {
    m_zenvelope.setMessageID(xid, tid,  csname);
  }

  void setConsumer(MessageConsumer consumer) {
    m_consumer = consumer;
  }
  
  /**
   * This method returns the consumer for this message.  If this message does not 
   * have a consumer, then this method will return null.
   * 
   * @return the consumer that received the message.
   */
  public MessageConsumer getConsumer() {
    return m_consumer;
  }

  public void setConnectionConsumer (
                ConnectionConsumer ccc, Session session, MessageConsumer consumer) {
    m_ccConsumer = ccc;
    m_jsession = session;
    m_consumer = consumer;
        
  }

  /**
   * Get the connection consumer for this consumer.
   * If this msg is consumed by a connection consumer, then this
   * method will return the connection consumer.  Otherwise, it will
   *  return null.
   *
   */ 
  public ConnectionConsumer getConnectionConsumer() {
    return m_ccConsumer;
  }

  
  public Session getSession() {
    return m_jsession;
  }

  /**
   * Determine whether or not properties with the given name
   * can be set by clients.
   * 
   * Names starting with "JMSX" can only be set if they are
   * JMSXGroupID or JMSXGroupSeq; all other names are settable.
   * 
   * @param name the name of the property
   * @return boolean equaling true if the name is a legal property name
   * 
   */
  private boolean isClientSettableProperty(String name) throws IllegalArgumentException {

    // This is the rule every typed setter uses. Protected JMSX names return false rather than
    // throwing.
    if (name == null || name.length() == 0) {
      throw new IllegalArgumentException("Property names cannot be null or empty strings");
      
    } else if (name.startsWith("JMSX")) {

      if (! isClientSettableJMSXProperty(name)) {
        return false;
      }

    }  
    return true;
  }

  /**
   * Determine whether or not the specified JMSX property name can be set
   * 
   * @param name the name of the property to check
   * @return boolean equaling true if the property name is settable
   */
  private boolean isClientSettableJMSXProperty(String name) {
    boolean retVal = false;
    
    if (name == null) {
      retVal = false;
    } else if (name.equals("JMSXGroupID") || name.equals("JMSXGroupSeq")) {
      retVal = true;
    } else {
      retVal = false;
    } 
    
    return retVal;
  }
 
  
  /**
   * Return whether the message body is read-only.
   */
  public boolean isBodyReadOnly() {
    return m_bodyReadOnly;
  } 

    /**
     * Return the extended message type.
     * @return the extended message type.
     * @exception JMSException
     */
    public String getExtendedType() throws JMSException {
       return m_zenvelope.getExtendedType();
    }

    /**
     * Set the extended message type.
     * @param  type the extended type.
     * @exception JMSException
     */
    public void setExtendedType(String type) throws JMSException {
       // A null type removes "JMS_SonicMQ_ExtendedType", and only when a type is currently set.
       if (type == null) {
           if (m_zenvelope.getExtendedType() != null) {
             m_zenvelope.getProperties().remove(
                "JMS_SonicMQ_ExtendedType");
           }
       } else {
           m_zenvelope.setExtendedType(type);
       }
    }
 
    private static Message createExtMessage(String type, Envelope e) throws JMSException {
        if (type == null) return null;

        if ( type.equals("x-sonicmq-multipart")
         || type.equals("XMLMessageType") ) {
           ; // call factory below
        } else {
           return null;
        }

        IXMessageFactory factory = null;
        try {
             // The factory is loaded by name on every call, so its class is needed only when such
             // a message is created. A load failure is raised as EAssertFailure.
             factory = (IXMessageFactory) (Class.forName(XMESSAGE_FACTORY_CLASS).
                                   newInstance());
        } catch (Exception ee) {
             throw new EAssertFailure(prAccessor.getString("LOAD_CLASS_FAILED") +
                        XMESSAGE_FACTORY_CLASS, ee);
        }
        if (factory == null) return null;

        if(type.equals("x-sonicmq-multipart")) {
            return (Message)factory.createMultipartMessage(e);
        } else if(type.equals("XMLMessageType")) {
            return (Message)factory.createXMLMessage(e);
        }

        return null;
   } 

   // for debugging purpose
    private static void debug(String str) {
    System.out.println(str);
  }

  void incrementReenqueue(){
    // With a connection consumer, the count is read from the property; otherwise it comes from
    // m_reenqueueCt. Either way, the incremented value goes into both. Example: a fresh message
    // with no property goes from 1 to 2.
    m_reenqueueCt = getReenqueued();
    setJMSXDeliveryCount(++m_reenqueueCt);
  }

  int getReenqueued(){
    if (getConnectionConsumer() != null){
      return (getJMSXDeliveryCount());
    }
    return (m_reenqueueCt);
  }

  void setJMSXDeliveryCount(int count){
    m_zenvelope.getProperties().put("JMSXDeliveryCount", new Integer(count));
  }

  int getJMSXDeliveryCount(){
    // Returns 1 when the property is absent. The client setters refuse this JMSX name, so in this
    // class only setJMSXDeliveryCount stores it, always as an Integer.
    Object obj = m_zenvelope.getProperty("JMSXDeliveryCount");
    if(obj == null)
      return 1;
    else
      return ((Integer)obj).intValue();
  }
}
