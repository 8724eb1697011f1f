package com.bradetec.blackbird.evs.nio.nwlink;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * A "tcp" link configuration for tests (EVSNetworkLinkConfig needs the client core): loopback,
 * any free local port, 64K socket buffers; settings not listed are false / 0 / null.
 */
public final class TestLinkConfig
{
    private TestLinkConfig()
    {
    }

    public static INetworkLinkConfig create(boolean blocking, int remotePort)
    {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("getLinkType", "tcp");
        values.put("getBlockingIO", blocking);
        values.put("getLocalInterfaceAddress", "127.0.0.1");
        values.put("getLocalPort", 0);
        values.put("getRemoteInterfaceAddress", "127.0.0.1");
        values.put("getRemotePort", remotePort);
        values.put("getTCPServerBackLog", 50);
        values.put("getTCPNoDelay", true);
        values.put("getSocketMaxSendBufferSize", 65536);
        values.put("getSocketMaxRcvBufferSize", 65536);
        values.put("toString", "tcp test config, blocking=" + blocking);
        return (INetworkLinkConfig) Proxy.newProxyInstance(INetworkLinkConfig.class.getClassLoader(),
            new Class<?>[] { INetworkLinkConfig.class }, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (values.containsKey(method.getName()))
                    return values.get(method.getName());
                if (type == boolean.class)
                    return false;
                if (type == int.class)
                    return 0;
                if (type == long.class)
                    return 0L;
                return null;
            });
    }
}
