package progress.message.msg.v26;

/**
 * The payload of a nack (type 20): the layout of an ack, whose ack ID is the tracking number of
 * the send that the broker refused.
 */
public class NackPayload extends AckPayload
{
    public NackPayload(Mgram mgram) {
        super(mgram);
    }
}
