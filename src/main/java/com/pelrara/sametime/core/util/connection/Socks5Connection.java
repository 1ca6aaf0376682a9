package com.pelrara.sametime.core.util.connection;

import java.net.InetAddress;

/**
 * A connection to the community server through a SOCKS5 proxy; the host is the one the session
 * logs in to.
 */
public class Socks5Connection extends SocksConnection
{
    /**
     * Set once an implementation has been made; until then getConnectionInfo reports false for the
     * address format.
     */
    private boolean m_opened = false;

    public Socks5Connection(int p_remotePort, String p_proxyServer,
            int p_proxyPort, String p_userId, String p_proxyPassword,
            long p_timeout, short p_resolveOption)
    {
        super(p_remotePort, p_proxyServer, p_proxyPort, p_userId, p_proxyPassword, p_timeout, p_resolveOption);
    }

    protected Connection getConnectionImpl(InetAddress p_address)
    {
        // Marked before the implementation is built, so from now on getConnectionInfo asks
        // useNgIpFormat.
        m_opened = true;
        return new Socks5ConnectionImpl(getHost(), getRemotePort(), getProxyServer(), getProxyPort(),
                getUserId(), getProxyPassword(), getTimeout(), getResolveOption(), p_address);
    }

    public ConnectionInfo getConnectionInfo()
    {
        // type 3: SOCKS5 proxy; the address format is known only once an impl exists
        return new ConnectionInfo(3, getRemotePort(), getProxyServer(), getProxyPort(),
                getUserId(), getProxyPassword(), m_opened && useNgIpFormat());
    }
}
