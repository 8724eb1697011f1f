package progress.message.jimpl.channel;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;

import progress.message.jclient.Channel;
import progress.message.jimpl.ChannelAdmin;
import progress.message.jimpl.Connection;
import progress.message.jimpl.Message;

/**
 * Runs the channels of the connections of this program (ChannelAdminFactory loads it by name).
 * The channels not finished yet are kept per client (its client ID) for as long as the program
 * runs, so another connection of the client lists them and takes them on.
 */
public class ChannelAdminImpl implements ChannelAdmin
{
    /** client ID -> (channel ID -> ChannelImpl), the unfinished channels. */
    private static final Map s_unfinished = new HashMap();
    private static long s_nextId = 0;

    private ChannelImpl m_channel;
    private Connection m_conn;

    public ChannelAdminImpl()
    {
    }

    /** An admin for a channel being sent. */
    public ChannelAdminImpl(Channel channel)
    {
        m_channel = (ChannelImpl) channel;
    }

    private static Map unfinished(Connection conn) throws JMSException
    {
        String client = conn.getClientID() == null ? "" : conn.getClientID();
        synchronized (s_unfinished) {
            Map m = (Map) s_unfinished.get(client);
            if (m == null)
                s_unfinished.put(client, m = new LinkedHashMap());
            return m;
        }
    }

    public Enumeration getUnfinishedChannels(Connection conn) throws JMSException
    {
        Map m = unfinished(conn);
        synchronized (s_unfinished) {
            return Collections.enumeration(new java.util.ArrayList(m.values()));
        }
    }

    public Enumeration getUnfinishedChannelIDs(Connection conn) throws JMSException
    {
        Map m = unfinished(conn);
        synchronized (s_unfinished) {
            return Collections.enumeration(new java.util.ArrayList(m.keySet()));
        }
    }

    public boolean hasUnfinishedChannel(String channelID, Connection conn) throws JMSException
    {
        Map m = unfinished(conn);
        synchronized (s_unfinished) {
            return m.containsKey(channelID);
        }
    }

    public boolean hasUnfinishedChannels(Connection conn) throws JMSException
    {
        Map m = unfinished(conn);
        synchronized (s_unfinished) {
            return !m.isEmpty();
        }
    }

    /** The channel goes on through conn: a sender's rest is sent now, a receiver's is read by getData. */
    public Channel restoreChannel(String channelID, Connection conn) throws JMSException
    {
        Map m = unfinished(conn);
        synchronized (s_unfinished) {
            m_channel = (ChannelImpl) m.get(channelID);
        }
        if (m_channel != null)
            m_channel.bind(conn);
        if (m_channel != null && m_channel.isSender()) {
            m_conn = conn;
            internalCompleteConnection();
            connectionMade();
        }
        return m_channel;
    }

    public void initChannelFromMessage(Message msg, Connection conn) throws JMSException
    {
        ChannelImpl announced = ChannelImpl.fromProperty(msg.getStringProperty(ChannelImpl.PROPERTY));
        Map m = unfinished(conn);
        synchronized (s_unfinished) {
            m_channel = (ChannelImpl) m.get(announced.getChannelID());
            if (m_channel == null)
                m.put(announced.getChannelID(), m_channel = announced);
        }
        m_channel.bind(conn);
    }

    public Channel getChannel()
    {
        return m_channel;
    }

    public void connect(Message msg, Connection conn) throws JMSException
    {
        m_conn = conn;
        String id;
        synchronized (s_unfinished) {
            id = conn.getZConnection().getClientId() + "-" + System.currentTimeMillis() + "-" + (s_nextId++);
        }
        m_channel.announce(msg, id);
    }

    /** The channel is unfinished from before its message goes out. */
    public void preSend() throws JMSException
    {
        Map m = unfinished(m_conn);
        synchronized (s_unfinished) {
            m.put(m_channel.getChannelID(), m_channel);
        }
    }

    /** The message went out: the body follows on the channel. */
    public void internalCompleteConnection() throws JMSException
    {
        m_channel.send(m_conn);
    }

    /** The transfer is done: the channel is no longer unfinished. */
    public void connectionMade() throws JMSException
    {
        Map m = unfinished(m_conn);
        synchronized (s_unfinished) {
            if (m_channel.isFinished())
                m.remove(m_channel.getChannelID());
        }
    }

    /** A receiver read its channel to the end (ChannelImpl.getData): it is finished. */
    static void finished(ChannelImpl ch, Connection conn) throws JMSException
    {
        Map m = unfinished(conn);
        synchronized (s_unfinished) {
            m.remove(ch.getChannelID());
        }
    }
}
