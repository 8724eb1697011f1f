package progress.message.zclient;

/**
 * Takes the messages sent to the connection's directed subject: replies to its requests and
 * solicitations, and messages addressed to the client itself. A reply completes its Request, or
 * goes to the handler of its Solicitation; other messages go to the connection's default handler.
 */
public class DirectedMsgHandler extends MessageHandler
{
    public DirectedMsgHandler(boolean sortJms)
    {
        super(null, false, true);
        setVisible(false);
        setName("DirectedMsgHandler");
    }

    public void handleMessage(Session session, Envelope env)
    {
        Connection conn = getConnection();
        if (conn == null)
            return;
        MessageSorter sorter = conn.getMsgSorter();
        if (env.isReply()) {
            Job job = sorter.getReplyJob(env);
            if (job instanceof Request) {
                try {
                    conn.removeJob(env.getReplyTracking() & 0xFFFFFFFFL);
                } catch (ENoTrackingNum e) {
                    // not reached: getReplyJob found the tracking number
                }
                ((Request) job).setReply(env);
                return;
            }
            if (job instanceof Solicitation) {
                MessageHandler h = ((Solicitation) job).getHandler();
                if (h != null)
                    sorter.deliver(h, null, env);
                return;
            }
        }
        MessageHandler def = sorter.getDefaultHandler();
        if (def != null && def != this)
            sorter.deliver(def, null, env);
    }
}
