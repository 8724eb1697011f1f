/*
 * Holds the delivery settings of a message or subscription, defaulting to priority 4, reply
 * priority 4, route limit 7, not persistent and no expiration. serialize appends them to a Message
 * body and unserialize reads them back. Both use the same fixed field order (byte, byte, int,
 * boolean, long), and length() reports the byte count for that layout.
 */
package progress.message.zclient;

import java.io.IOException;

/**
 * The delivery preferences of a message or a subscription: priority, reply priority, route
 * limit, persistence and expiration time (-1 for none).
 */
public class Label implements Cloneable
{
    /** Bytes serialize writes. */
    private static final int SERIALIZED_LENGTH = 1 + 1 + 4 + 1 + 8;

    private byte m_priority = 4;
    private byte m_replyPriority = 4;
    private int m_routeLimit = 7;
    private boolean m_persistent = false;
    private long m_expirationTime = -1;

    public Label()
    {
    }

    public byte getPriority()
    {
        return m_priority;
    }

    public void setPriority(byte priority)
    {
        m_priority = priority;
    }

    public byte getReplyPriority()
    {
        return m_replyPriority;
    }

    public void setReplyPriority(byte priority)
    {
        m_replyPriority = priority;
    }

    public int getRouteLimit()
    {
        return m_routeLimit;
    }

    public void setRouteLimit(int limit)
    {
        m_routeLimit = limit;
    }

    public boolean isPersistent()
    {
        return m_persistent;
    }

    public void setPersistent(boolean persistent)
    {
        m_persistent = persistent;
    }

    public long getExpirationTime()
    {
        return m_expirationTime;
    }

    public void setExpirationTime(long time)
    {
        m_expirationTime = time;
    }

    /** Bytes a label takes in a message. */
    public static int length()
    {
        // 1 + 1 + 4 + 1 + 8 gives 15, counting the two priority bytes, the int route limit, one
        // byte for the persistence flag and the long expiration time.
        return SERIALIZED_LENGTH;
    }

    /** Appends the label to the message body. */
    public void serialize(Message m) throws IOException
    {
        // The body carries no field tags, so this order must match unserialize exactly. A change
        // to one side alone would shift every later field.
        m.writeByte(m_priority);
        m.writeByte(m_replyPriority);
        m.writeInt(m_routeLimit);
        m.writeBoolean(m_persistent);
        m.writeLong(m_expirationTime);
    }

    /** Reads a label written by serialize. */
    public static Label unserialize(Message m) throws IOException
    {
        Label l = new Label();
        // Fields are set directly and in the same order serialize wrote them.
        l.m_priority = m.readByte();
        l.m_replyPriority = m.readByte();
        l.m_routeLimit = m.readInt();
        l.m_persistent = m.readBoolean();
        l.m_expirationTime = m.readLong();
        return l;
    }

    public Object clone()
    {
        try {
            // Every field is primitive, so the copy from Object.clone changes independently of the
            // original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Label implements Cloneable, so this branch is not expected to run.
            throw new progress.message.util.EAssertFailure(e);
        }
    }

    public String toString()
    {
        return "Label[prio=" + m_priority + ",replyPrio=" + m_replyPriority + ",routeLimit=" + m_routeLimit
            + ",persistent=" + m_persistent + ",expiration=" + m_expirationTime + "]";
    }
}
