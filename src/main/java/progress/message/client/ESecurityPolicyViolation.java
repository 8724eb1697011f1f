package progress.message.client;

/**
 * The broker refused an operation that the security policy does not permit.
 */
public class ESecurityPolicyViolation extends ESecurityGeneralException
{
    public ESecurityPolicyViolation(String msg)
    {
        super(msg);
    }
}
