package com.bradetec.security.pass.client;

/**
 * A pluggable login. A class named by the login SPI setting implements it; the connection hands
 * the object it gives to the broker login with the user's credentials.
 */
public interface ILogin
{
    public Object getLoginSPI();
}
