/*
 * Gives access to the sub mgram list of an operation or batch container and to the list's memory,
 * network and serialized sizes. The two mac methods apply the message key to the headers or
 * messages of the listed mgrams.
 */
package progress.message.msg;

import java.util.LinkedList;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;

/**
 * The sub mgrams of an operation (25) or batch (27) container and the operation type.
 */
public interface IOperationHandle
{
    public int getOperationType();
    /**
     * BatchPayload throws here, because its operation type is fixed at 27.
     */
    public void setOperationType(int opType);
    public void addMgram(IMgram m);
    public LinkedList getMgramList();
    public int getMgramListMemoryLength();
    public int getMgramListNetworkLength();
    public int getMgramListSerializedLength();
    public void macMgramListHeadersWithMessageKey(IMessageProtection zc) throws ESecurityGeneralException;
    public void macMgramListMessagesWithMessageKey(IMessageProtection zc) throws ESecurityGeneralException;
}
