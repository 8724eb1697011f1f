package progress.message.client;

import java.security.Principal;

/**
 * The principal of a client that gives no user. It has no name; a connection refuses to connect
 * with it.
 */
public class Anonymous implements Principal
{
    public String getName()
    {
        return null;
    }
}
