package progress.message.jimpl;

import java.lang.reflect.InvocationTargetException;

import progress.message.jclient.Channel;

/**
 * Makes ChannelAdmin objects of the implementation class CHANNEL_ADMIN_CLASS, loaded by name
 * (without it, channels fail with ClassNotFoundException, which the callers report as error -2000).
 */
public class ChannelAdminFactory
{
    static final String CHANNEL_ADMIN_CLASS = "progress.message.jimpl.channel.ChannelAdminImpl";

    private static final ChannelAdminFactory s_factory = new ChannelAdminFactory();

    public static ChannelAdminFactory getChannelAdminFactory()
    {
        return s_factory;
    }

    /** An admin with no channel yet (queries, or a channel taken from a message). */
    public ChannelAdmin createChannelAdmin()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return (ChannelAdmin) newInstance(new Class[0], new Object[0]);
    }

    /** An admin for the channel a message being sent carries; the class has a (Channel) constructor. */
    public ChannelAdmin createChannelAdmin(Channel channel)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return (ChannelAdmin) newInstance(new Class[] { Channel.class }, new Object[] { channel });
    }

    private Object newInstance(Class[] types, Object[] args)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        Class c = Class.forName(CHANNEL_ADMIN_CLASS);
        try {
            return c.getConstructor(types).newInstance(args);
        } catch (NoSuchMethodException e) {
            throw new InstantiationException(e.toString());
        } catch (InvocationTargetException e) {
            InstantiationException ie = new InstantiationException(String.valueOf(e.getTargetException()));
            ie.initCause(e.getTargetException());
            throw ie;
        }
    }
}
