/*
 * Serves one shared factory that delegates every call to the version 26 MgramCreator. Most
 * builders call static MgramCreator methods. The no-duplicate channel delete and update builders,
 * the extended request and both createMgram forms go through the held creator instance instead.
 * Per-connection converters come from getMgramConverter, which accepts only the current version.
 */
package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;

import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.v26.Mgram;
import progress.message.msg.v26.MgramCreator;
import progress.message.xa.XidImpl;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.SessionConfig;

/**
 * Builds the mgrams the client sends, in the current mgram version (26), and gives the converter
 * for a version. The builders fill in the defaults of the MgramCreator builders they call: no
 * storage tracking number (-1) where the caller gives none, the current version and the client's
 * session version in a VERSION mgram.
 */
public class MgramFactory
{
    /**
     * Created when the class loads, so getMgramFactory never returns null and all callers share
     * this one instance and its creator.
     */
    private static final MgramFactory s_factory = new MgramFactory();

    // builds for the instance builders and reads for createMgram(InputStream), which the first
    // mgram of a connection goes through before the connection's own converter exists; a converter
    // that initializeConverter never set up keeps no state between reads
    private final MgramCreator m_creator = new MgramCreator();

    public static MgramFactory getMgramFactory() {
        return s_factory;
    }

    /**
     * A new converter for the version; each reader and writer keeps its own, as initializeConverter
     * gives it the state of one connection.
     */
    public static IMgramConverter getMgramConverter(byte version) throws EUnsupportedMgramException {
        // Only the current version is accepted. Any other byte, older or newer, raises
        // EUnsupportedMgramException built from the decimal text of the version, so version 25
        // gives "25".
        if (version == Mgram.CURR_VERSION)
            return new MgramCreator();
        throw new EUnsupportedMgramException(Byte.toString(version));
    }

    /**
     * Passes withDefaults through to the shared creator unchanged.
     */
    public IMgram createMgram(boolean withDefaults) {
        return m_creator.createMgram(withDefaults);
    }

    /**
     * Reads through the shared creator, which throws version mismatch and format errors as they
     * arise.
     */
    public IMgram createMgram(InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError {
        return m_creator.createMgram(in);
    }

    /**
     * Fills in the current mgram version and the SessionConfig session version, so the caller
     * supplies only the channel.
     */
    public IMgram buildVersionMgram(int ch) {
        return MgramCreator.buildVersionMgram(ch, Mgram.CURR_VERSION, SessionConfig.SESSION_VER);
    }

    public IMgram buildPingRequest(byte[] body, int ch) {
        return MgramCreator.buildPingRequest(body, ch);
    }

    /**
     * Builds the reply from the request mgram it answers.
     */
    public IMgram buildPingReply(IMgram request) {
        return MgramCreator.buildPingReply(request);
    }

    public IMgram buildDisconnectRequest(int ch, boolean queue) {
        return MgramCreator.buildDisconnectRequest(ch, queue);
    }

    public IMgram buildFlowControlMgram(byte minPriority, int ch) {
        return MgramCreator.buildFlowControlMgram(minPriority, ch);
    }

    /**
     * Passes the offending incoming mgram along with the error code and info.
     */
    public IMgram buildErrorMgram(int errCode, int errInfo, IMgram in, int ch) {
        return MgramCreator.buildErrorMgram(errCode, errInfo, in, ch);
    }

    /**
     * Passes -1 as the storage tracking number, the value that AckPayload's layout uses to mean
     * none.
     */
    public IMgram buildAck(long trackingNum, short err, int ch) {
        return MgramCreator.buildAck(trackingNum, -1, err, ch);
    }

    public IMgram buildAck(long trackingNum, short err, boolean isGuar, long guarTrackingNum, boolean isRequest,
                           int txSequenceNum, int ch) {
        // Same as the full form, with storage tracking fixed at -1.
        return MgramCreator.buildAck(trackingNum, -1, err, isGuar, guarTrackingNum, isRequest, txSequenceNum, ch);
    }

    public IMgram buildAck(long trackingNum, long storageTrackingNum, short err, boolean isGuar, long guarTrackingNum,
                           boolean isRequest, int txSequenceNum, int ch) {
        return MgramCreator.buildAck(trackingNum, storageTrackingNum, err, isGuar, guarTrackingNum, isRequest, txSequenceNum, ch);
    }

    /**
     * Unlike the shorter buildAck forms, the caller supplies every field, including the storage
     * tracking number.
     */
    public IMgram buildQAck(long trackingNum, long storageTrackingNum, short err, boolean isGuar, long guarTrackingNum,
                            boolean isRequest, int txSequenceNum, int ch) {
        return MgramCreator.buildQAck(trackingNum, storageTrackingNum, err, isGuar, guarTrackingNum, isRequest, txSequenceNum, ch);
    }

    public IMgram buildWindowAck(long trackingNum, long storageTrackingNum, short err, boolean isGuar, long guarTrackingNum,
                                 boolean isRequest, int txSequenceNum, int ch) {
        // Takes the same field list as buildQAck. AckPayload writes window acks in the same
        // 31-byte layout.
        return MgramCreator.buildWindowAck(trackingNum, storageTrackingNum, err, isGuar, guarTrackingNum, isRequest,
                                           txSequenceNum, ch);
    }

    public IMgram buildSplitDeliveryAck(long trackingNum, long storageTrackingNum, short err, boolean isGuar,
                                        long guarTrackingNum, boolean isRequest, int txSequenceNum, int ch,
                                        short splitDeliveryType) {
        // Adds the split delivery type, which AckPayload writes as two extra bytes after the
        // 31-byte layout.
        return MgramCreator.buildSplitDeliveryAck(trackingNum, storageTrackingNum, err, isGuar, guarTrackingNum, isRequest,
                                                  txSequenceNum, ch, splitDeliveryType);
    }

    public IMgram buildAckList() {
        // The resulting ack list payload starts with both lists empty; callers fill it through
        // addAck and addQAck.
        return MgramCreator.buildAckList();
    }

    public IMgram buildOperationMgram(int opType) {
        return MgramCreator.buildOperationMgram(opType);
    }

    public IMgram buildDiagnosticOpMgram(short op, int ch) {
        return MgramCreator.buildDiagnosticOpMgram(op, ch);
    }

    public IMgram buildTxnBatchMgram(IMgram m, int tid) {
        return MgramCreator.buildTxnBatchMgram(m, tid);
    }

    public IMgram buildBeginTxnRequest(boolean xa, int tr, long sid, int ch) {
        return MgramCreator.buildBeginTxnRequest(xa, tr, sid, ch);
    }

    public IMgram buildCommitTxnRequest(boolean xonce, boolean xa, int tid, int tr, long sid, int ch) {
        return MgramCreator.buildCommitTxnRequest(xonce, xa, tid, tr, sid, ch);
    }

    public IMgram buildAbortTxnRequest(boolean fullTXAbort, boolean xa, int tid, int tr, long sid, int ch) {
        return MgramCreator.buildAbortTxnRequest(fullTXAbort, xa, tid, tr, sid, ch);
    }

    public IMgram buildNoDupCommitTxnRequest(boolean xonce, boolean xa, int tid, int tr, long sid, int ch,
                                             String transactionId, long lifespan) {
        return MgramCreator.buildNoDupCommitTxnRequest(xonce, xa, tid, tr, sid, ch, transactionId, lifespan);
    }

    public IMgram buildNoDupChannelCommitTxnRequest(boolean xa, boolean xonce, int tid, int tr, long sid, int ch,
                                                    String id, long lifespan, int channelState, String channelID) {
        // This builder takes xa before xonce, the reverse of buildCommitTxnRequest, and passes
        // both on in the order received.
        return MgramCreator.buildNoDupChannelCommitTxnRequest(xa, xonce, tid, tr, sid, ch, id, lifespan, channelState, channelID);
    }

    public IMgram buildNoDupChannelDeleteTxnRequest(boolean xa, int tr, long sid, int ch, String id, String channelID) {
        // From here on the builders call the shared creator instance, not static MgramCreator
        // methods.
        return m_creator.buildNoDupChannelDeleteTxnRequest(xa, tr, sid, ch, id, channelID);
    }

    public IMgram buildNoDupChannelUpdateTxnRequest(boolean xa, int tr, long sid, int ch, String id, long lifespan,
                                                    int channelState, String channelID) {
        return m_creator.buildNoDupChannelUpdateTxnRequest(xa, tr, sid, ch, id, lifespan, channelState, channelID);
    }

    public IMgram buildExtendedTxnRequest(boolean xonce, boolean xa, int tid, int tr, long cid, int ch, XidImpl xid, int xaOp) {
        // cid is passed in the position where the other transaction builders take sid.
        return m_creator.buildExtendedTxnRequest(xonce, xa, tid, tr, cid, ch, xid, xaOp);
    }
}
