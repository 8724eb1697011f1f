package progress.message.msg.v26;

import progress.message.msg.IMgram;
import progress.message.zclient.ISaverOp;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.ISubject;

/**
 * The builders that only a broker has, loaded by MgramCreator by name inside a broker
 * (SessionConfig.IN_BROKER), and the payload classes of broker-only mgram types.
 */
public interface IBrokerMgramCreator
{
    public IMgram buildDisconnectReply(int ch, boolean kill);
    public IMgram buildTxnEOFMarker();
    public IMgram buildTxnSavePointMarker();
    public IMgram buildResumeMgram(int bufferChannel, byte[] ctrlInfo, int sz, boolean synchronous);
    public IMgram buildBlockMgram(int bufferChannel, byte[] ctrlInfo, int sz, boolean synchronous);
    public IMgram buildPTPFlowControlMgram(int channel, String target, ISubject subj, boolean resume, byte minPriority);
    public IMgram buildNack(long correlatingID, int channel);
    public IMgram buildRouteRequest(int tid, int replyTracking, long clientID, int channel, byte[] groupName);
    public IMgram buildGRConvertMgram(long destCID, long cookie, int ch, long trackingNum);
    public IMgram buildIBConvertMgram(long consumerID, int queueChannel);
    public IMgram buildStateEventMgram(IStateEvent stateEvent, boolean secure);
    public IMgram buildDatabaseMgram(ISaverOp saverOp);
    public IMgram buildReplicatedMgram(IMgram msg, boolean secure);

    /** The payload class of a broker-only type, or null. */
    public Payload getPayloadObject(byte type, Mgram m);
}
