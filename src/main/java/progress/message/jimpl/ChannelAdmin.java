package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.JMSException;

import progress.message.jclient.Channel;

/**
 * Runs the channels of a connection: the resumable transfers that messages carry. The
 * implementation is loaded by name (ChannelAdminFactory).
 */
public interface ChannelAdmin
{
    /** The channels of the connection that have not finished (Channel each). */
    Enumeration getUnfinishedChannels(Connection conn) throws JMSException, IOException;

    /** The IDs of those channels (String each). */
    Enumeration getUnfinishedChannelIDs(Connection conn) throws JMSException, IOException;

    boolean hasUnfinishedChannel(String channelID, Connection conn) throws JMSException;

    boolean hasUnfinishedChannels(Connection conn) throws JMSException;

    /** The unfinished channel of that ID, ready to go on. */
    Channel restoreChannel(String channelID, Connection conn) throws JMSException, IOException;

    /** Takes the channel a received message announces (its channel property). */
    void initChannelFromMessage(Message msg, Connection conn) throws JMSException;

    /** The channel this admin runs. */
    Channel getChannel() throws JMSException;

    /** Ties the channel to the message that announces it, before the message is sent. */
    void connect(Message msg, Connection conn) throws JMSException;

    /** Called just before the message that announces the channel is sent. */
    void preSend() throws JMSException;

    /** Called once that message was sent: the channel's transfer may start. */
    void internalCompleteConnection() throws JMSException;

    /** Called after internalCompleteConnection: the channel's side of the transfer is made. */
    void connectionMade() throws JMSException;
}
