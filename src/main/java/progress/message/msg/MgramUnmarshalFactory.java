package progress.message.msg;

import progress.message.msg.v26.MgramCreator;
import progress.message.zclient.FastVector;

/**
 * Decodes the payloads of operation mgrams for readers that hold only an IMgram.
 */
public class MgramUnmarshalFactory
{
    private static final MgramUnmarshalFactory s_factory = new MgramUnmarshalFactory();

    private final MgramCreator m_creator = new MgramCreator();

    public static MgramUnmarshalFactory getMgramUnmarshalFactory() {
        return s_factory;
    }

    /** The load balancing targets of a group subscription operation (types 13, 14). */
    public FastVector unmarshalLBSTargetMessage(IMgram m) {
        return m_creator.unmarshalLBSTargetMessage(m);
    }
}
