package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an abstract class for implementing versions of the Socks protocol.
 *  
 */
public abstract class SocksConnection extends Connection
{
    /**
     * Use this value for the resolveOption, indicating that the host name
     * should always be resolved on the server.
     */
    public static final short RESOLVE_ON_SERVER               = 1;
    /**
     * Use this value for the resolveOption, indicating that the host name
     * should always be resolved locally.
     */
    public static final short RESOLVE_LOCALLY                 = 0;
    /**
     * Use this value for the resolveOption, indicating that the host name
     * should be resolved locally, then the resolved host name should be
     * used to establish a connection; if that fails, then the host name
     * should be resolved on the server.
     */
    public static final short RESOLVE_LOCALLY_THEN_ON_SERVER  = 2;
    /**
     * Addresses from a single local DNS lookup, tried in order; m_ipIndex points to the next
     * untried one.
     */
    private InetAddress[]     m_ipsToTry;
    private boolean           m_connectionEstablished         = false;
    private boolean           m_dnsCalled                     = false;
    private int               m_ipIndex                       = 0;
    /**
     * Cleared once a data listener is attached, which stops any further retry on another address
     * after setup.
     */
    private boolean           m_keepTrying                    = true;
    private Connection        m_impl;
    private Logger            m_logger                        = Logger
                                                                      .getLogger("com.pelrara.sametime.core.util.connection");
    private int               m_remotePort;
    private String            m_proxyServer;
    private int               m_proxyPort;
    private String            m_proxyPassword;
    private String            m_userId;
    private short             m_resolveOption;
    private ClosedListener    m_closedListener;
    private ClosedListener    m_innerClosedListener;
    private ConnectionInitializer m_connectionIntializer;

    /**
     * Constructs a Socks connection to remote host.
     * 
     * @param p_remoteHost
     * @param p_remotePort
     * @param p_proxyServer
     *            may be null
     * @param p_proxyPort
     * @param p_userId
     *            may be null
     * @param p_proxyPassword
     *            may be null
     * @param p_timeout
     * @param p_resolveOption
     * @see #RESOLVE_ON_SERVER
     * @see #RESOLVE_LOCALLY
     * @see #RESOLVE_LOCALLY_THEN_ON_SERVER
     */
    public SocksConnection(String p_remoteHost, int p_remotePort,
            String p_proxyServer, int p_proxyPort, String p_userId,
            String p_proxyPassword, long p_timeout, short p_resolveOption)
    {
        super(p_timeout);
        setHost(p_remoteHost);
        m_remotePort = p_remotePort;
        m_proxyServer = p_proxyServer;
        m_proxyPort = p_proxyPort;
        m_proxyPassword = p_proxyPassword;
        m_userId = p_userId;
        m_resolveOption = p_resolveOption;
		
        // The inner listener lets a close on the current impl trigger a retry with the next
        // address before the outer listener is told.
        m_innerClosedListener = new ClosedListener()
        {
            public void onConnectionClosed(int p_reason, Connection p_conn)
            {
                SocksConnection.this.onConnectionClosed(p_reason, p_conn);
            }
        };        
    }

    /**
     * Use this constructor if the remote host is to be determined during "connection initialization".
     */
    public SocksConnection(int p_remotePort, String p_proxyServer,
            int p_proxyPort, String p_userId, String p_proxyPassword,
            long p_timeout, short p_resolveOption)
    {
        this(null, p_remotePort, p_proxyServer, p_proxyPort, p_userId, p_proxyPassword, p_timeout, p_resolveOption);
    }
    
    /**
     * Passing null means the host name is to be resolved by the proxy.
     */
    protected abstract Connection getConnectionImpl(InetAddress p_address);

    protected void initializeConnection(String p_remoteHost,
            ConnectionInitializer p_connectionInit) throws IOException
    {
        // The host may come in here when the constructor got none; it must be known by this point.
        if (getHost() == null)
            setHost(p_remoteHost);
        
        Debug.stAssert(getHost() != null);

        m_connectionIntializer = p_connectionInit;
        
        if (m_resolveOption != RESOLVE_ON_SERVER)
        {
            // Every option other than RESOLVE_ON_SERVER resolves locally first; when the addresses
            // run out, null is passed and the proxy resolves the name.
            m_impl = getConnectionImpl(getNextIp()); // next locally resolved ip, or null when none is left
        }
        else
        {
            m_impl = getConnectionImpl(null);
        }

        // The listener is attached before initialising so a failure during setup still reaches the
        // retry logic.
        m_impl.setClosedListener(m_innerClosedListener);
        m_impl.initializeConnection(getHost(), m_connectionIntializer);
    }

    public void setKeepAliveParams(long p_interval, byte[] p_message)
    {
        m_impl.setKeepAliveParams(p_interval, p_message);
    }

    public void setBytesToReceive(int p_n)
    {
        m_impl.setBytesToReceive(p_n);
    }

    public void sendMessage(byte[] p_msg, byte p_id)
    {
        m_impl.sendMessage(p_msg, p_id);
    }

    public void close(int p_reason)
    {
        m_impl.close(p_reason);
    }
    
    public void close()
    {
        m_impl.close();
    }

    protected void setClosedListener(ClosedListener p_listener)
    {
        m_closedListener = p_listener;
    }

    protected ClosedListener getClosedListener()
    {
        return m_closedListener;
    }

    /**
     * Attaching a data listener means the session is in use, so later closes are reported rather
     * than retried.
     */
    protected void setDataListener(DataListener p_listener)
    {
        m_keepTrying = false;
        m_impl.setDataListener(p_listener);
    }

    protected DataListener getDataListener()
    {
        // Reads the impl's field directly, so initializeConnection must have run first.
        return m_impl.m_dataListener;
    }

    protected synchronized boolean isReady()
    {
        boolean ready = m_impl.isReady();
        if (ready)
        {
            m_connectionEstablished = true; // regardless of old state
        }
        return ready;
    }

    protected synchronized boolean isReadyForInitialSend()
    {
        return m_impl.isReadyForInitialSend();
    }

    /**
     * A close is retried with the next address only while retrying is still allowed and addresses
     * remain; otherwise the outer listener is told.
     */
    private synchronized void onConnectionClosed(int p_reason, Connection p_conn)
    {
        if (!m_keepTrying || m_ipsToTry == null
                || m_ipIndex >= m_ipsToTry.length)
        {
            notifyOnConnectionClosed(p_reason);
            return;
        }
        else
        {
            // Reset closed listener and Data listener.
            m_impl.setClosedListener(null);
            // The old impl is detached so its late events do not reach this connection once a new
            // impl is in place.
            m_impl.setDataListener(null);
        }
        try
        {
            initializeConnection(getHost(), m_connectionIntializer);
            return;
        }
        catch (IOException e)
        {
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            notifyOnConnectionClosed(p_reason);
            return;
        }
    }

    /**
     * Resets the resolution state so a later initializeConnection does a fresh DNS lookup from the
     * first address.
     */
    private void notifyOnConnectionClosed(int p_reason)
    {
        m_connectionEstablished = false;
        m_ipsToTry = null;
        m_ipIndex = 0;
        m_dnsCalled = false;
        m_closedListener.onConnectionClosed(p_reason, this);
    }

    private InetAddress[] getIps(String remoteHost)
    {
        InetAddress[] add = null;
        try
        {
            add = UtilLibrary.getAllInetAddresses(remoteHost);
        }
        catch (UnknownHostException e)
        {
            if (m_logger.isLoggable(Level.FINER))
            {
                m_logger.logp(Level.FINER,this.getClass().getName(),"getIps", "getIps - Unknow Host", e);
            }
        }
        catch (SecurityException e)
        {
            if (m_logger.isLoggable(Level.FINER))
            {
                m_logger.logp(Level.FINER,this.getClass().getName(),"getIps", "getIps - Security Exception", e);
            }
        }
        return add;
    }

    /**
     * DNS is queried once per attempt cycle; returns null when the lookup failed or every address
     * has been used.
     */
    private InetAddress getNextIp()
    {
        InetAddress nextIP = null;
        if (!m_dnsCalled)
        {
            m_ipsToTry = getIps(getHost());
            m_dnsCalled = true;
        }
        if (m_ipsToTry != null && m_ipIndex < m_ipsToTry.length)
        {
            nextIP = m_ipsToTry[m_ipIndex++];
        }
        return nextIP;
    }
    
    /**
     * Get the proxy server port.
     * 
     * @return port number for proxy server
     */
    protected int getProxyPort()
    {
        return m_proxyPort;
    }

    /**
     * Get the proxy server name.
     * 
     * @return server name
     */
    protected String getProxyServer()
    {
        return m_proxyServer;
    }

    /**
     * Get the remote server port.
     * 
     * @return port number for remote server
     */
    protected int getRemotePort()
    {
        return m_remotePort;
    }

    /**
     * Get the resolve option used with the Socks connection.
     * One of RESOLVE_ON_SERVER, RESOLVE_LOCALLY or
     * RESOLVE_LOCALLY_THEN_ON_SERVER.
     *
     * @return resolve option
     * @see #RESOLVE_ON_SERVER
     * @see #RESOLVE_LOCALLY
     * @see #RESOLVE_LOCALLY_THEN_ON_SERVER
     */
    protected short getResolveOption()
    {
        return m_resolveOption;
    }

    /**
     * Get the user ID (identity) used to access the proxy server.
     *
     * @return proxy server user ID
     */
    protected String getUserId()
    {
        return m_userId;
    }

    /**
     * Get the password used to access the proxy server.
     *
     * @return proxy server password
     */
    protected String getProxyPassword()
    {
        return m_proxyPassword;
    }
	
	/**
	 * Check if SocksConnectionImpl is using NgIpFormat.
	 *
	 * @return boolean flag indicating whether using NgIpFormat
	 */
	protected boolean useNgIpFormat()
	{
	    // Assumes the impl returned by getConnectionImpl is a DirectSocketConnection; any other
	    // type throws ClassCastException.
	    return((DirectSocketConnection) m_impl).m_usesNgIpFormat;
	}
	
}
