package progress.message.client;

import java.security.Principal;

/**
 * The user and password a connection authenticates with, and the login SPI object (null for the
 * internal login) that ILogin gives.
 */
public class Credentials implements Principal
{
    private final String m_user;
    private final String m_password;
    private final Object m_loginSPI;

    public Credentials(String user, String password, Object loginSPI)
    {
        m_user = user == null ? "" : user; // no user, as the connection factory's constructors take it
        m_password = password;
        m_loginSPI = loginSPI;
    }

    public String getName()
    {
        return m_user;
    }

    public String getPassword()
    {
        return m_password;
    }

    public Object getLoginSPI()
    {
        return m_loginSPI;
    }
}
