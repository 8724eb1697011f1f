package progress.message.client;

/**
 * The client may not send to the HTTP routing node.
 */
public class EUnauthorizedHttpNode extends ESecurityPolicyViolation
{
    public EUnauthorizedHttpNode(String msg)
    {
        super(msg);
    }
}
