package progress.message.client;

/**
 * The client may not send to the overriding destination.
 */
public class EUnauthorizedOverrideDestination extends ESecurityPolicyViolation
{
    public EUnauthorizedOverrideDestination(String msg)
    {
        super(msg);
    }
}
