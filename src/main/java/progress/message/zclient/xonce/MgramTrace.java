/*
 * Turns mgrams into one-line, colon-separated trace records for logging. A static initializer
 * builds two lookup tables from the parallel type arrays, and typeToString and stringToType use
 * them. diagnosticString switches on the mgram type and decodes type-specific details from mgram
 * handles or from the raw payload. For mgrams carried inside operation mgrams, it recurses into
 * itself. It then adds socket, application, user and subject fields, and diagnose prints the
 * finished record. Lookups that need the connection go through a helper that is loaded by
 * reflection and cached, and any failure there shows up as "???" instead of an exception.
 */
package progress.message.zclient.xonce;

import java.io.DataInput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.TextMessage;

import progress.message.jclient.MessagePart;
import progress.message.jclient.Part;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.MgramUnmarshalFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.WrappedDataInputStream;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Request;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

public class MgramTrace {
   // Mgram type codes, in the same order as _type_strings
   private static byte[] _types = {
      -2, -1, 0, 1, 2, 3, 4, 5, 6, 7,
      8, 26, 11, 12, 13, 14, 16, 17, 18, 19,
      20, 21, 32, 23, 25, 33, 28, 24, 22, 29,
      34, 27, 30, 31, 35, 36, 37
      };


   /**
    * Index into _subtypes for the connect subtype that getConnectSubtype extends with the hello
    * options.
    */
   private static final int CLIENT_HELLO_SUBTYPE     = 1;
   /**
    * Index into _subtypes for the connect subtype that getConnectSubtype extends with the redirect
    * URL.
    */
   private static final int BROKER_REDIRECTED_SUBTYPE= 9;

   /**
    * Connect subtype names, indexed by the first raw body byte of a CONNECT mgram. A byte outside
    * 0 to 9 is shown as its number.
    */
   private static String[] _subtypes = {
      "ZERO",
      "CLIENT_HELLO_SUBTYPE",
      "BROKER_HELLO_SUBTYPE",
      "CLIENT_ID_SUBTYPE",
      "CHALLENGE_1_SUBTYPE",
      "CHALLENGE_2_SUBTYPE",
      "RESPONSE_SUBTYPE",
      "SUCCESS_SUBTYPE",
      "SEC_DISABLED_SUBTYPE",
      "BROKER_REDIRECTED_SUBTYPE"
   };

   private static String[] _type_strings = 
      {
         "TXN_FILE_EOF_MARKER", // = -2
         "ERROR", // = -1
         "PING",
         "CONNECT",
         "NORMAL",
         "ACK",
         "VERSION",
         "IB_CONVERT",
         "FLOW_CONTROL",
         "DISCONNECT",
         "TXN_REQUEST",
         "EXTENDED_TXN_REQUEST",
         "QUEUE_ACKFORWARD",
         "QUEUE_NORMAL",
         "QUEUE_GET",
         "QUEUE_ACK",
         "GR_CONVERT",
         "GR_ROUTEINFO",
         "BLOCK",
         "RESUME",
         "NACK", // =20
         "FAILOVER_STATUS_NOTIFICATION",
         "CONNECTION_SYNC",
         "IDR",
         "OPERATION",
         "WINDOWED_TXN_ACK",
         "ACK_LIST",
         "STATE_EVENT",
         "FT_CONVERT",
         "DATABASE",
         "REPLICATION_REQUEST_REPLY",
         "BATCH",
         "QUEUE_OPEN_REMOTE_RECEIVER",
         "QUEUE_CLOSE_REMOTE_RECEIVER",
         "REPLICATED_MGRAM",
         "SPLIT_DELIVERY_ACK",
         "PTP_FLOW_CONTROL"
      };

   /**
    * Name-to-code map that stringToType reads. It is filled once by the static initializer and
    * only read after that.
    */
   private static Hashtable _string_to_type_table = null;
   /**
    * Code-to-name map, keyed by Byte, that typeToString reads. It is filled from the same loop as
    * the name-to-code map.
    */
   private static Hashtable _type_table = null;

   static {
      // Both tables are built in a single pass over the two arrays, so they always hold the same
      // 37 pairs in opposite directions.
      _type_table = new Hashtable();
      _string_to_type_table = new Hashtable();
      for (int i = 0; i < _types.length; i++) {
         Byte b = new Byte(_types[i]);
         _type_table.put(b, _type_strings[i]);
         _string_to_type_table.put(_type_strings[i], b);
      }
   }

   /**
    * Cached helper instance, created on first use by getMgramTraceHelper.
    */
   private static IMgramTraceHelper _helper = null;
   /**
    * Picks the broker or the client helper class from SessionConfig.IN_BROKER, loads it by name
    * and caches it. Any loading, instantiation or cast failure is thrown to the caller and leaves
    * the cache null, so the next call tries again.
    */
   private static IMgramTraceHelper getMgramTraceHelper()     throws Exception {
      if (_helper != null) return _helper;
      if (SessionConfig.IN_BROKER) {
         _helper = (IMgramTraceHelper)Class.forName("progress.message.broker.BrokerMgramTraceHelper").newInstance();
      }
      else {
         _helper = (IMgramTraceHelper)Class.forName("progress.message.zclient.xonce.ClientMgramTraceHelper").newInstance();
      }
      return _helper;
   }

   /**
    * Returns the code for a type name, or -1 for an unknown name. -1 is also the code stored for
    * "ERROR".
    */
   public static byte stringToType(String s) {
      Byte b = (Byte)_string_to_type_table.get(s);
      if (b == null) return -1;
      return b.byteValue();
   }

   /**
    * Falls back to the decimal code for types not in the table. For example, type 9 yields "9",
    * while 26 yields "EXTENDED_TXN_REQUEST".
    */
   public static String typeToString(byte type) {
      String result = (String)_type_table.get(new Byte(type));
      if (result == null) result = Byte.toString(type);
      return result;
   }

   /**
    * Traces without the message body to standard output. Nothing is printed if no record is built.
    */
   public static void diagnose(String connection_prefix,
                               BaseConnection connection, IMgram mgram) {
      String s = diagnosticString(connection_prefix, connection, mgram, false);
      if(s != null) System.out.println(s);
   }

   /**
    * Same as the other diagnose, but lets the caller ask for the body text of NORMAL and
    * QUEUE_NORMAL mgrams.
    */
   public static void diagnose(String connection_prefix,
                               BaseConnection connection, IMgram mgram,
                               boolean include_body) {
      String s = diagnosticString(connection_prefix, connection,
                                  mgram, include_body);
      if(s != null) System.out.println(s);
   }

   /**
    * Returns a short subtype label, "UNKNOWN" by default. CONNECT mgrams use their first raw body
    * byte, which must exist. Request (non-reply) TXN and extended TXN mgrams use the handle's
    * opStr, and replies keep "UNKNOWN".
    */
   public static String subTypeString(IMgram mgram) {
      String diagnosticString = "UNKNOWN";
      switch(mgram.getType()) {
      case 1: // CONNECT
        byte mgramType = mgram.getRawBody()[0];
        // A body byte of 9 maps to BROKER_REDIRECTED_SUBTYPE, and 12 is out of range so it becomes
        // "12".
        if (mgramType < 0 || mgramType > _subtypes.length-1) {
           diagnosticString = Integer.toString(mgramType);
        } else {
           diagnosticString = _subtypes[mgramType];
        }
        break;
      case 8: // TXN_REQUEST
        mgram.getTXNRequestHandle();
        if( !mgram.isReply() ) {
          diagnosticString = mgram.getTXNRequestHandle().opStr();
        }
        break;
      case 26: // EXTENDED_TXN_REQUEST
        if( !mgram.isReply() ) {
          diagnosticString = mgram.getExtendedTXNRequestHandle().opStr();
        }
      }
    return diagnosticString;
  }

  /**
   * Convenience overload that never includes the body.
   */
  public static String diagnosticString(String prefix, BaseConnection connection, IMgram mgram) {
     return diagnosticString(prefix, connection, mgram, false);
  }

   /**
    * Return a <code>String</code> summarizing the Mgram type and properties.
    * @param connection_prefix A prefix for the log info
    */
   public static String diagnosticString(String connection_prefix,
                                         BaseConnection connection,
                                         IMgram mgram,
                                         boolean include_body) {
      // Each field starts empty so that unused fields still hold their place between colons. Ltype
      // gathers the type name plus any details that each case appends.
      String Ltype = typeToString(mgram.getType());
      String guar = "";
      String txn = "";
      String requestMgram = "";
      String successor = "";
      String security = "";
      String priority = "";
      String props = "";
      String body = "";
      String ftmsginfo = null;
      int op_count = 0;
      switch (mgram.getType()) {
         case -1: // ERROR
            IErrorHandle errorHandle = mgram.getErrorHandle();
            // An ERROR mgram adds the error code and error info taken from its error handle.
            Ltype = Ltype + ",errcode=" + errorHandle.getErrCode() +
               ",errinfo=" + errorHandle.getErrInfo();
            break;
         case 0: // PING
            // For PING mgrams, only the request/reply tracking is traced.
            requestMgram = requestMgram + getRequestReplyDescription(connection, mgram);
            break;
         case 1: // CONNECT
            Ltype = Ltype + "=" + getConnectSubtype(mgram);
            break;
         case 4: // VERSION
            // A VERSION mgram shows both the mgram version and the session version, for example
            // "VERSION=Mgram=5,Session=3" for those values.
            Ltype = Ltype + "=" + "Mgram=" +
               mgram.getVersion() +
               ",Session=" +
               mgram.getSessionVersion();
            break;
         case 3: // ACK
         case 14: // QUEUE_ACK
            // ACK and QUEUE_ACK show the acknowledged tracking number and the client id from the
            // ack handle.
            Ltype = Ltype + "=" + mgram.getAckHandle().getTrackingNumber() +
               ":CLIENTID:" +
               mgram.getAckHandle().getClientID();
            if (mgram.isGuarenteed()) {
               guar = "GUAR=" + mgram.getGuarenteedTrackingNum();
            }
            if (mgram.hasTxn()) {
               txn = "TX=" + mgram.getTxnId();
            }
            break;
         case 7: // DISCONNECT
            if (mgram.isGuarenteed()) {
               guar = "GUAR=" + mgram.getGuarenteedTrackingNum();
            }
            break;
         case 8: // TXN_REQUEST
            // A request carries a TXN handle summary. A reply body instead starts with a status
            // short at offset 0 and an int at offset 2. For example, status 0 with info 77 prints
            // "=77,status=0".
            if( !mgram.isReply() ) {
              Ltype = Ltype + "=" +
               mgram.getTXNRequestHandle().summaryString();
            }
            else {
               byte[] rawBody = mgram.getRawBody();
               short errcode = ArrayUtil.readShort(rawBody, 0);
               int errinfo = ArrayUtil.readInt(rawBody, 2);
               Ltype += "=" + errinfo + ",status=" + errcode;
            }
            if (mgram.isGuarenteed()) {
               guar = "GUAR=" + mgram.getGuarenteedTrackingNum();
            }
            requestMgram = getRequestReplyDescription(connection, mgram);
            break;
         case 26: // EXTENDED_TXN_REQUEST
            // Same layout as TXN_REQUEST, but read through the extended TXN handle.
            if( !mgram.isReply() ) {
              Ltype = Ltype + "=" +
               mgram.getExtendedTXNRequestHandle().summaryString();
            }
            else {
               byte[] rawBody = mgram.getRawBody();
               short errcode = ArrayUtil.readShort(rawBody, 0);
               int errinfo = ArrayUtil.readInt(rawBody, 2);
               Ltype += "=" + errinfo + ",status=" + errcode;
            }
            if (mgram.isGuarenteed()) {
               guar = "GUAR=" + mgram.getGuarenteedTrackingNum();
            }
            requestMgram = getRequestReplyDescription(connection, mgram);
            break;
         case 6: // FLOW_CONTROL
            IFlowControlHandle fc = mgram.getFlowControlHandle();
            // Only the minimum priority from the flow-control handle is traced.
            Ltype = Ltype + "," + "minpri=" + fc.getMinPriority();
            break;
         case 13: // QUEUE_GET
            {
               int pos = 0;
               byte[] rawBody = mgram.getRawBody();
               // The QUEUE_GET body holds a get type short at offset 0 and a prefetch int at
               // offset 2. Get type 2 prints RCVNOWAIT, and any other value prints RCVWAIT.
               short getType = ArrayUtil.readShort(rawBody, pos);
               pos += 2;
               int prefetch = ArrayUtil.readInt(rawBody, pos);
               String rcvType = getType == 2 ? "RCVNOWAIT" : "RCVWAIT";
               Ltype = Ltype + ",subtype=" + rcvType + ",prefetch=" + prefetch;
            }
            break;
         case 16: // GR_CONVERT
            // The first eight raw body bytes are read as a long and printed as the subtype.
            Ltype = Ltype + ",subtype=" + ArrayUtil.readLong(mgram.getRawBody(), 0);
            break;
         case 20: // NACK
            // A NACK shows the tracking number it refers to, read through the ack handle.
            Ltype += "=" + mgram.getAckHandle().getTrackingNumber();
            if (mgram.isGuarenteed()) {
               guar = "GUAR=" + mgram.getGuarenteedTrackingNum();
            }
            break;
         case 25: // OPERATION
            // The operation type is printed in brackets first, so it stays visible even when
            // payload decoding fails partway. Any IOException from the reads below is logged as a
            // warning, and the text built so far is kept.
            Ltype = Ltype + "[" +
               mgram.getOperationHandle().getOperationType() +
               "]";
            try {
               switch (mgram.getOperationHandle().getOperationType()) {
               case 3: // single target
                  {

                     // The payload starts with the target's client id as a long, which is resolved
                     // to a user name through the helper.
                     Ltype = Ltype + "=SINGLE_TARGET_MSG:TARGET=" +
                        getUserFromClientId(mgram.getPayloadInputStreamHandle().readLong());
                     // Guarantee and successor come from the first carried mgram, not from the
                     // operation mgram. That carried mgram is also traced recursively into props
                     // with the prefix "Mgram 1".
                     IMgram tmp = (IMgram)mgram.getOperationHandle().getMgramList().getFirst();
                     if(tmp.isGuarenteed()) {
                        guar = "GUAR=" + tmp.getGuarenteedTrackingNum();
                     }
                     successor = "SUCC=" + tmp.isSuccessor();
                     props = diagnosticString("Mgram 1",
                                              connection,
                                              (IMgram)mgram.getOperationHandle().getMgramList().getFirst());
                  }
                  break;

               case 14: // group subscription without lookup
               case 13: // group subscription with lookup
                  {
                     if(mgram.getOperationHandle().getOperationType()==
                        14) {
                        Ltype = Ltype + "=OP_GROUP_SUBSCRIPTION_WITHOUT_LOOKUP";
                     } else {
                        Ltype = Ltype + "=OP_GROUP_SUBSCRIPTION_WITH_LOOKUP";
                     }
                     // The vector holds the hop count at index 0, then that many Long client ids,
                     // then group name strings up to m_count.
                     FastVector vec = MgramUnmarshalFactory.
                        getMgramUnmarshalFactory().
                        unmarshalLBSTargetMessage(mgram);
                     if (mgram.isGuarenteed()) {
                        guar = "GUAR=" + mgram.getGuarenteedTrackingNum();
                     }
                     successor = "SUCC=" + mgram.isSuccessor();
                     priority = "PRI=" + mgram.getPriority();
                     // the vector holds the hop count, then the hop client ids, then the group names
                     int hopcount = ((Integer)vec.m_data[0]).intValue();
                     Ltype += ",hops=" + hopcount;
                     int j=0;
                     int hoplimit = j + hopcount;
                     // With j at 0, hoplimit equals the hop count, so indexes 1 to hopcount are
                     // the client ids. For example, m_data [2, 11L, 12L, "a", "b"] with m_count 5
                     // yields ",hops=2:<user11>:<user12>,groupsab", with the group names appended
                     // without separators.
                     for (int i=1; i< 1+hoplimit; i++) {
                        Long clientId = (Long)vec.m_data[i];
                        Ltype = Ltype + ":" + getUserFromClientId(clientId.longValue());
                     }
                     Ltype += ",groups";
                     hoplimit = 1+hoplimit;
                     for (int i=hoplimit; i<vec.m_count; i++) {
                        String grp = (String)vec.m_data[i];
                        Ltype = Ltype + grp;
                     }
                     // The carried mgram is traced only if the list returns one. The list itself
                     // is not checked for null.
                     IMgram tmp = (IMgram)mgram.getOperationHandle().getMgramList().getFirst();
                     if(tmp != null)
                        props = diagnosticString("Mgram 1",
                                                 connection,
                                                 (IMgram)mgram.getOperationHandle().getMgramList().getFirst());
                  }
                  break;
               case 16: // CWADS ping reply
                  // A ping reply adds only its label and reads no payload.
                  Ltype = Ltype + "=CWADS_PING_REPLY:";
                  break;
               case 15: // CWADS ping
                  {
                     // The ping payload is a version byte followed by the pinging client id as a
                     // long.
                     DataInput in = mgram.getPayloadInputStreamHandle();
                     byte version = in.readByte();
                     long clientId = in.readLong();
                     Ltype = Ltype + "=CWADS_PING-V" +
                        version +
                        "," + getUserFromClientId(clientId);
                  }
                  break;
               case 19: // CWADS info
                  {
                     // The info payload has the same version-byte-then-long layout as the ping.
                     DataInput in = mgram.getPayloadInputStreamHandle();
                     byte version = in.readByte();
                     long clientId = in.readLong();
                     Ltype = Ltype + "=CWADS_INFO_OP-V" +
                        version +
                        "," + getUserFromClientId(clientId);
                  }
                  break;
               case 17: // CWADS list transfer
                  {
                     // Only the version and phase bytes are read, for example "Ver/Phase:1/2".
                     DataInput in = mgram.getPayloadInputStreamHandle();
                     byte version = in.readByte();
                     byte phase = in.readByte();
                     Ltype = Ltype + "=CWADS_LIST_XFER_OP-Ver/Phase:" +
                        version + "/" +
                        phase;
                  }
                  break;
               case 18: // CWADS list transfer reply
                  {
                     // The reply adds only its label and reads no payload.
                     Ltype = Ltype + "=CWADS_LIST_XFER_REPLY_OP";
                  }
                  break;
               case 20: // remote restore phases done
                  // The payload is a single client id long, resolved to a user name.
                  Ltype = Ltype + "=REMOTE_RESTORE_PHASES_DONE-" +
                     getUserFromClientId(mgram.getPayloadInputStreamHandle().readLong());
                  break;
               case 1: // first user message notification
                  // Same single client id payload as the restore-done case.
                  Ltype = Ltype + "=FIRST_MSG_NOTIFICATION-" +
                     getUserFromClientId(mgram.getPayloadInputStreamHandle().readLong());
                  break;
               case 2: // last user message notification
                  // Same single client id payload as the first-message notification.
                  Ltype = Ltype + "=LAST_MSG_NOTIFICATION-" +
                     getUserFromClientId(mgram.getPayloadInputStreamHandle().readLong());
                  break;
               case 31: // diagnostic operation
                  Ltype = Ltype + "=" + "DIAG_OP";
                  DataInput in = mgram.getPayloadInputStreamHandle();
                  // A local catch means a payload too short for the short leaves just "DIAG_OP"
                  // without a logged warning.
                  try {
                     short addlInfoCode = in.readShort();
                     Ltype = Ltype + "," + "operation="+addlInfoCode;
                  } catch (IOException e) {
                  }
                  break;

           case 23: // fault tolerance operation
               // The payload is a version byte, which is read only to advance the stream, then an
               // opcode byte. Only opcode 2 carries more data: an int transaction tracking number
               // and a short of flags.
               Ltype = Ltype + "=" + "FT_OPERATION,SUBTYPE=";
               if( mgram.isGuarenteed()) {
                 guar = "GUAR=" + mgram.getGuarenteedTrackingNum();
               }
               DataInput ftinp = mgram.getPayloadInputStreamHandle();
               byte versi = ftinp.readByte();
               short ftopcode = ftinp.readByte();
               switch( ftopcode ) {
                  case 1:
                     Ltype = Ltype + "END_SYNCPOINT";
                  break;
                  case 2:
                     int txnTrNo = ftinp.readInt();  
                     short flags = ftinp.readShort();
                     Ltype = Ltype + "REPLICATE_TXN_MGRAM:tid=" + txnTrNo + ":flags=" + flags;  
                  break;
                  case 3:
                     Ltype = Ltype + "USERIDMAPPING_SYNC_OP";  
                  break;
                  case 4:
                     Ltype = Ltype + "SUBSCRIPTION_SYNC_OP";  
                  break;
                  case 5:
                     Ltype = Ltype + "TXN_SYNC_COMPLETE_OP";  
                  break;
                  case 6:
                     Ltype = Ltype + "REPLICATE_DUR_MGRAM_OP";
                  break;
                  case 7:
                     Ltype = Ltype + "REPLICATE_DUP_DETECT_OP"; 
                  break;
                  case 8:
                     Ltype = Ltype + "RBREGISTRY_SYNC_OP";
                  break;
                  case 9:
                     Ltype = Ltype + "ROUTEINFOS_SYNC_OP"; 
                  break;
                  case 10:
                     Ltype = Ltype + "QUEUE_DYNAMIC_SYNC_DONE_OP"; 
                  break;
                  default:
                     Ltype = Ltype + "UNKNOWN"; 
               }
               break;
          case 30: {  // rejection ack
             // The payload is a presence boolean, an optional UTF message, then an int error. A
             // read failure keeps whatever was appended before it, and no warning is logged.
             Ltype = Ltype + "=" + "REJECTION_ACK_OP";
             DataInput rejection_in = mgram.getPayloadInputStreamHandle();
             try {
                String msg = "";
                boolean has_message = rejection_in.readBoolean();
                if (has_message) msg = rejection_in.readUTF();
                if (has_message) Ltype = Ltype + "," + "msg="+msg;
                int err = rejection_in.readInt();
                Ltype = Ltype + "," + "err="+err;
             } catch (IOException e) {
             }
             // The rejected mgram is traced recursively into props even if the payload reads above
             // failed.
             props = diagnosticString("Rejected Mgram",
                                      connection,
                                      (IMgram)mgram.getOperationHandle().getMgramList().getFirst());
             break;
          } // rejection
          case 12: {  // durable tracking
             // Both the version and the name are appended only after both reads succeed, so a
             // truncated payload leaves only the label.
             Ltype = Ltype + "=" + "DURABLE_TRACKING_MGRAM_OP";
             DataInput durableTrackinginp = mgram.getPayloadInputStreamHandle();
             try {
                byte durableTrackingVer = durableTrackinginp.readByte();
                String name = durableTrackinginp.readUTF();
                Ltype = Ltype + "," + "V="+durableTrackingVer;
                Ltype = Ltype + "," + "Trk="+name;
             } catch (IOException e) {
             }
             break;
          } // durable tracking
          case 26: // quality of protection update
                Ltype = Ltype + "=" + "QOP_UPDATE";
                DataInput inp = mgram.getPayloadInputStreamHandle();
                // The wrapper reads from the same DataInput as the direct reads, so entries are
                // consumed in order: a count short, then for each entry a protection byte and a
                // serialized subject.
                WrappedDataInputStream wdis = new WrappedDataInputStream(inp);
                short size = inp.readShort();
                for (int i = 0; i < size; i++) {
                    short qop = inp.readByte();
                    ISubject subject = Subject.createFromStream(wdis);
                    String s = "[UNKNOWN";
                    // An unmatched protection level prints as UNKNOWN. For example, one privacy
                    // entry gives "[PRIVACY for <subject>]".
                    if (qop == SecurityLogic.PROTECTION_NONE) {
                        s = "[NONE";
                    } else if (qop == SecurityLogic.PROTECTION_INTEGRITY) {
                        s = "[INTEGRITY";
                    } else if (qop == SecurityLogic.PROTECTION_PRIVACY) {
                        s = "[PRIVACY";
                    }
                    Ltype += s + " for " + subject.toString() + "]";
                }
                break;

         }  // switch on operation
            } catch (IOException e) {
               SessionConfig.logMessage("Error Tracing operation mgram!", e, SessionConfig.getLevelWarning());
            }
         break;
      case 33:{ // WINDOWED_TXN_ACK
          {
             // The window ack handle supplies the whole summary text.
             Ltype = Ltype + "=" + mgram.getWindowAckHandle().windowAckSummaryString();
          }

          break;
      }

      case 37:{ // PTP_FLOW_CONTROL
         IPTPFlowControlHandle ptpfc = mgram.getPTPFlowControlHandle();
         // The numeric subtype is translated by getPTPFlowControlSubtype and followed by the flow
         // destination's subject string.
         Ltype = Ltype + ",subtype=" + getPTPFlowControlSubtype(ptpfc.getSubType())
                 + ",dest:" + ptpfc.getFlowSubject().getSubjectString();
         break;
      }

      case 32: // CONNECTION_SYNC
          Ltype = Ltype + "=" + mgram.getConnectionSyncHandle().summaryString();
          break;

      case 21: // FAILOVER_STATUS_NOTIFICATION
          Ltype = Ltype + "=" + mgram.getFailoverStatusNotificationHandle().summaryString();
          break;

      case 24: // STATE_EVENT
         IStateEvent se = mgram.getStateEventHandle().getStateEvent();
         // Six fixed positions, each a letter when the test is true and '-' otherwise. An event
         // that can be delayed and must be buffered gives "D-B---".
         char[] flags = new char[6];
         flags[0] = se.canBeDelayed()?'D':'-';
         flags[1] = se.isAction()?'A':'-';
         flags[2] = se.mustBeBuffered()?'B':'-';
         flags[3] = se.usesClientRegistry()?'C':'-';
         flags[4] = se.usesSubscriptionTable()?'S':'-';
         flags[5] = se.utilizeActionProcessor()?'P':'-';
         Ltype += ",state="+se+",flags="+new String(flags);
         break;

      case 28: // ACK_LIST
         Ltype += "=" + mgram.getAckListHandle().summaryString();
         break;

      case 23: // IDR
         Ltype = Ltype + "=" + mgram.getIDRHandle().summaryString();
         break;

      case 18: // BLOCK
      case 19: // RESUME
         requestMgram = getRequestReplyDescription(connection, mgram);
         // BLOCK and RESUME show the queue flow destination and also trace request/reply tracking.
         Ltype = Ltype + "=" + mgram.getQueueFlowControlHandle().getFlowDestination();
         break;
         
      case 27: // BATCH
          if (mgram.isGuarenteed()) {
             guar = "GUAR=" + mgram.getGuarenteedTrackingNum();
          }
          
          security = "SECURE=" + securitySummary(mgram);
          priority = "PRI=" + mgram.getPriority();
          if (mgram.hasTxn()) {
             txn = "TX=" + mgram.getTxnId();
          }
          // The batch size is followed by the guaranteed tracking numbers of the carried mgrams,
          // each with a trailing comma. Non-guaranteed mgrams are skipped, as in
          // "=SIZE-3=GUARS-41,42,".
          Ltype += "=" + "SIZE-" + mgram.getBatchHandle().getBatchSize();
          Iterator iter = mgram.getBatchHandle().getBatchIterator();
          
          Ltype += "=" + "GUARS-";
          while(iter.hasNext()) {
             IMgram guarMgram = (IMgram)iter.next();
             if(guarMgram.isGuarenteed()) {
                Ltype += guarMgram.getGuarenteedTrackingNum() + ",";
             }
          }
          break;   

      default:
         // This branch handles every other type, including NORMAL and QUEUE_NORMAL, and fills all
         // general fields from the mgram itself.
         if (mgram.isGuarenteed()) {
            guar = "GUAR=" + mgram.getGuarenteedTrackingNum();
         }
         
         // Routing text is taken only when routing is supported and a handle exists. It then adds
         // an extra field ahead of the subject.
         if (mgram.supportsRouting() && mgram.getRoutingHandle() != null) {
            ftmsginfo = mgram.getRoutingHandle().getAllRoutingString();
         }
         
         // QUEUE_NORMAL or NORMAL
         if(mgram.getType() == 12 || mgram.getType() == 2) {
            // The persistence flags are added to guar even when it is empty, for example "[PERS]"
            // alone on a non-guaranteed persistent message.
            if(mgram.isJMSPersistent()) guar = guar + "[PERS]";
            if(mgram.isDiscardable()) guar = guar + "[DISC]";
            if(mgram.isNonPersistentReplicated()) guar = guar + "[NPR]";
         }
         
         requestMgram = getRequestReplyDescription(connection, mgram);
         successor = "SUCC=" + mgram.isSuccessor();
         security = "SECURE=" + securitySummary(mgram);
         priority = "PRI=" + mgram.getPriority();
         
         if (mgram.hasTxn()) {
            txn = "TX=" + mgram.getTxnId();
         }
         
         props = propsStr(mgram);
         break;
      }
      // These connection-based fields go through the helper, so a helper failure yields "???" in
      // them.
      String socketStr = getSocketId(connection);
      String user = getApplicationId(connection, mgram) +
         "-" + getUserId(connection, mgram);
      String subject = getSubject(mgram);
      // body is only traced for QUEUE_NORMAL and NORMAL mgrams
      if (include_body && (mgram.getType() == 12 || mgram.getType() == 2)) {
         body = bodyStr(mgram);
      }
      
      // Field order is prefix, socket, application-user, type details, guarantee, transaction,
      // successor, priority, security and request/reply. An empty field follows, then optional
      // routing text with a double colon, then subject and props. The body goes on a new line.
      return connection_prefix + ":" +
         socketStr + ":" +
         user + ":" +
         Ltype +  ":" +
         guar + ":" +
         txn + ":" +
         successor + ":" +
         priority + ":" +
         security + ":" +
         requestMgram + ":" +
         ":" +
         (ftmsginfo != null ? ftmsginfo + "::" : "")  +
         subject + ":" +
         props +
         (body.length() > 0 ? "\n" + body :"");
   }
   /** get the body of the message as a string **/
   public static String bodyStr(IMgram mgram) {
      // Returns "" unless the mgram has both a body and sideband data, and for body types other
      // than 1, 2, 6 and 7.
      byte[] contents = null;
      if (mgram.hasBody() && mgram.hasSidebandData()) {
         short body_type = mgram.getSidebandData().getBodyType();
         // text or XML body
         if (body_type == 7 ||
             body_type == 6) {
            contents = mgram.getRawBody();
            // Text and XML bodies are stored as one UTF string at the start of the raw body. Any
            // failure while reading it returns a fixed marker instead of throwing.
            Message m = new progress.message.zclient.Message(contents);
            try {
               return m.readUTF();
            } catch (Exception e) {
               return "BAD UTF FOR TEXT OR XML MESSAGE";
            }
         }  else if (body_type == 1) {
            // A body of type 1 is decoded only when its extended type property names the multipart
            // format. Otherwise it falls through to "".
            String mime_type = (String)mgram.getSidebandData().getProperty("JMS_SonicMQ_ExtendedType");
            if (mime_type != null &&
                mime_type.equals("x-sonicmq-multipart")) {
               contents = mgram.getRawBody();
               try {
                  MultipartMessage mm = new MultipartMessage(new Envelope(new progress.message.zclient.Message(contents)));
                  // Only the first part is shown. A non-message part is returned as its bytes in
                  // the platform default charset. A message part must be a TextMessage, whose
                  // envelope body is read as UTF.
                  int part_count = mm.getPartCount();
                  if (part_count < 1) return "MULTIPART COUNT IS INVALID!";
                  Part part = mm.getPart(0);
                  if (!part.isMessagePart()) return new String(part.getContentBytes());
                  javax.jms.Message jms_msg = ((MessagePart)part).getMessage();
                  if (!(jms_msg instanceof TextMessage)) return "FIRST MESSAGE PART IS NOT A TEXT MESSAGE!";
                  try {
                     byte[] data = ((progress.message.jimpl.TextMessage)jms_msg).getEnvelope().getMessage().getBody();
                     Message msg = new Message(data);
                     return msg.readUTF();
                  } catch (Exception e) { }
                  return "INVALID FIRST MESSAGE PART BAD UTF!";
               } catch (Exception e) {
                  return "INVALID CONTENT";
               }
            }
         } else if (body_type == 2) {
            contents = mgram.getRawBody();
            // A body of type 2 is returned as raw bytes decoded with the platform default charset.
            return new String(contents);
         }
      }
      return "";
   }

   public static String propsStr(IMgram mgram) {
      // Joins the sideband properties as key=value pairs separated by commas, in Hashtable
      // iteration order. It returns "" when there is no sideband data or no properties.
      Hashtable props = null;
      String propstr = "";
      if (mgram.hasSidebandData()) {
         props = mgram.getSidebandData().getProperties();
      }
      if (props != null && props.size() > 0) {
         Iterator iter = props.keySet().iterator();
         // The first pair is written without a leading comma, so two properties give "a=1,b=2"
         // rather than ",a=1,b=2".
         if (iter.hasNext()) {
            Object key = iter.next();
            Object value = props.get(key);
            propstr += key + "=" + value;
         }
         while (iter.hasNext()) {
            Object key = iter.next();
            Object value = props.get(key);
            propstr += "," + key + "=" + value;
         }
      }
      return propstr;
   }

   public static String getConnectSubtype(IMgram mgram) {
      // The subtype byte is mapped through _subtypes as in subTypeString. Only the client hello
      // and redirect subtypes decode further payload.
      byte b = mgram.getRawBody()[0];
      if (b < 0 || b > _subtypes.length - 1) {
         return Integer.toString(b);
      } else {
         if(b== CLIENT_HELLO_SUBTYPE) { // include lb
            return _subtypes[b] + getExtendedHelloOptions(mgram);
         } else if( b == BROKER_REDIRECTED_SUBTYPE) { // include url
            return _subtypes[b] + getRedirectUrls(mgram);
         } else {
            return _subtypes[b];
         }
      }
   }

   /**
    * Returns "???" when the helper cannot be loaded or its lookup throws.
    */
   public static String getSocketId(BaseConnection connection) {
    try{
      return getMgramTraceHelper().getSocketId(connection);
    } catch(Exception e) {
      return "???";
    }
  }

  /**
   * The URL is read only when the body is longer than the subtype byte. The payload stream starts
   * at that subtype byte, which is read first to skip it. An IOException is logged and the result
   * is "".
   */
  public static String getRedirectUrls( IMgram mgram ) {
    String result = "";
    try{
      byte[] body = mgram.getRawBody();
      if( body.length > 1 ) {
        DataInput body_input = mgram.getPayloadInputStreamHandle();
        byte subtype = body_input.readByte();  // subtype
        String url = body_input.readUTF();
        result = ",url=" + url;
      }
    }  catch (IOException e) {
        SessionConfig.logMessage("Error Tracing connect redirect mgram!", e, SessionConfig.getLevelWarning());
    }
    return result;
  }

  public static String getExtendedHelloOptions(IMgram mgram) {
    boolean lb = false;
    int lbver = 0;
    int options_length = 0;
    boolean ft = false;
    boolean resume = false;
    String cparms = "";
    try{
      byte[] body = mgram.getRawBody();
      // Needs more than two body bytes. The stream holds the subtype byte, a version byte and an
      // options short, and both bytes are read only to advance.
      if( body.length > 2 ) {
        DataInput body_input = mgram.getPayloadInputStreamHandle();
        byte subtype = body_input.readByte();  // subtype
        byte versi = body_input.readByte();

        short options = body_input.readShort();
        // Option bits: 0x01 load balancing, 0x02 fault tolerance, 0x04 resume, 0x08 vendor string
        // follows, 0x10 client parameters follow. For example, 0x13 sets lb, ft and client
        // parameters.
        lb = (options & 0x01) > 0; // load balancing
        boolean vver = (options & 0x08) > 0; // vendor string present
        ft = (options & 0x02) > 0; // fault tolerance
        boolean clientparms = (options & 0x10) > 0; // client parameters present
        resume = (options & 0x04) > 0; // resume
        // The vendor string sits before the client parameters, so it must be consumed even though
        // it is not shown.
        if (vver) {
          body_input.readUTF(); // vendor string, not traced
        }
        if (clientparms) {
          cparms = ClientConnectParms.unserialize(body_input).toString();
        }
      }
    }  catch (IOException e) {
        SessionConfig.logMessage("Error Tracing operation mgram!", e, SessionConfig.getLevelWarning());
    }
    // The flags keep their false defaults and cparms stays empty when the body is short or a read
    // fails.
    return ",lb="+lb+",ft="+ft+",resume="+resume+",cparms=" +cparms;
  }

   /** getApplicationId **/
   public static String getApplicationId(BaseConnection connection, IMgram mgram) {
    try{
      return getMgramTraceHelper().getApplicationId(connection, mgram);
    } catch(Exception e) {
      return "???";
    }
  }

   /**
    * Maps a client id to a user name through the helper, and returns "???" on any exception.
    */
   public static String getUserFromClientId(long clientId) {
     try{
       return getMgramTraceHelper().getUserFromClientId(clientId);
     } catch(Exception e) {
       return "???";
     }
  }

   /** getSubject **/
   public static String getSubject(IMgram mgram) {
      // ACK mgrams always give an empty subject. Any Throwable, or a null subject string, also
      // gives "".
      String subject = new String("");
      try {
         switch (mgram.getType()) {
         case 3: // ACK
            break;
         default:
            subject = mgram.getSubject().getSubjectString();
         }
      } catch (Throwable e) {
         // Got exception trying to get subject from Mgram!!
      }
      return subject == null ? "" : subject;
   }

   /** getUserId **/
   static String getUserId(BaseConnection connection, IMgram mgram) {
     try{
       return getMgramTraceHelper().getUserId(connection, mgram);
     } catch(Exception e) {
       return "???";
     }
   }

  /** Return a description for the associated request mgram */
  private static String getAssociatedRequestDescription(Connection connection, long associated_request_cid) {
    // Looks up the outstanding request by id. The result is empty when no request or request mgram
    // is found, and otherwise a comma followed by that mgram's subject.
    Request request = connection.getRequest(associated_request_cid);
    IMgram request_mgram = null;
    if (request != null) request_mgram = ((Request)request).getRequest().getMgram();
    if (request_mgram == null) {
      return "";
    } else {
      return "," + request_mgram.getSubject();
    }
  }

  private static String securitySummary(IMgram mgram) {
    StringBuffer summary = new StringBuffer();
    // Returns "false" for an insecure mgram and "??" if the security byte cannot be read. A byte
    // of 0 gives "NONE".
    if (!mgram.isSecure()) return "false";
    byte security = 0;
    try {
        security = mgram.getSecurity();
    } catch (Throwable e) {
        return "??";
    }
    if (security == 0) {
      summary.append("NONE");
    } else {
      // The output always starts with Q or NQ, then adds each flag whose SecurityLogic test is
      // true. A query byte that passes only isSKeyDigest gives "Q,SD".
      summary.append(SecurityLogic.isQuery(security) ? "Q" : "NQ");
      summary.append(SecurityLogic.isSKeyDigest(security) ? ",SD" : "");
      summary.append(SecurityLogic.isSKeyEncryption(security) ? ",SE" : "");
      summary.append(SecurityLogic.isMKeyDigest(security) ? ",MD" : "");
      summary.append(SecurityLogic.isMKeyMacHeader(security) ? ",MM" : "");
      summary.append(SecurityLogic.isMKeyEncryption(security) ? ",ME" : "");
    }
    return summary.toString();
  }


  /**
   * Returns "" when the mgram is neither a reply nor a request. If a check throws, desc shows how
   * far it got, for example "REQUEST/REPLY=???" when isReply itself fails.
   */
  private static String getRequestReplyDescription(BaseConnection connection, IMgram mgram) {
    String desc = "REQUEST/REPLY=";
    String result = "";
    try {
       if (mgram.isReply()) {
        desc = "REPLY=";
        // Only the low 32 bits are kept, as a non-negative long, so a tracking value of -1 prints
        // as 4294967295.
        long request_id = mgram.getReplyTracking() & 0xFFFFFFFFL;
        // The reply form is produced only for a Connection, because the request lookup needs it.
        // Other connections give "".
        if (connection instanceof Connection) {
          result = desc + request_id + getAssociatedRequestDescription((Connection)connection, request_id);
        }
      } else if (mgram.isRequest()) {
        desc = "REQUEST=";
        result = desc + ((mgram.getReplyTracking() & 0xFFFFFFFFL));
      }
    } catch (Throwable e) {
      result = desc + "???";
    }
    return result;
  }

   /**
    * Codes 1 to 4 have names, and any other code is printed as its decimal value.
    */
   private static String getPTPFlowControlSubtype(byte ptptype) {
      String subtype = null;
      switch (ptptype) {
      case 1:
         subtype = "BLOCK";
         break;
      case 2:
         subtype = "RESUME_BEGIN";
         break;
      case 3:
         subtype = "RESUME_REPLY";
         break;
      case 4:
         subtype = "RESUME_COMPLETE";
         break;
      default:
         subtype = Byte.toString(ptptype);
         break;
      }
      return subtype;
   }
}
