/*
 * Runs a SOCKS version 5 negotiation over a socket opened to the proxy, then passes later data to
 * the base direct-socket connection. initializeConnection connects to the proxy and sends the
 * method offer. onReceive then routes each fixed-length proxy reply by m_state: the handshake
 * reply leads either straight to the connect request or first to username/password authentication,
 * and a successful authentication also leads to the connect request. Each send first sets how many
 * bytes the next reply holds. A good connect reply sets the connected state, which makes
 * isReadyForInitialSend true; a rejected reply or failed send closes the connection.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

class Socks5ConnectionImpl extends DirectSocketConnection
{
    /**
     * Reply sizes the proxy must send; the ten-byte connect reply fits version, status, reserved,
     * address type 0x01, a four-byte IPv4 address and a two-byte port.
     */
    private final static int    LENGTH_CONNECT_RESPONSE        = 10;
    private final static int    LENGTH_AUTHENTICATION_RESPONSE = 2;
    private final static int    LENGTH_HANDSHAKE_RESPONSE      = 2;
    /**
     * States advance from handshake, through authenticate only when the proxy asks for it, to
     * connect and then connected.
     */
    private final static int    STATE_NOT_CONNECTED            = 0;
    private final static int    STATE_HANDSHAKE                = 1;
    private final static int    STATE_AUTHENTICATE             = 2;
    private final static int    STATE_CONNECT                  = 3;
    private final static int    STATE_CONNECTED                = 4;
    private Socket              m_socket                       = null;
    private int                 m_state                        = STATE_NOT_CONNECTED;
    private Logger              m_logger                       = Logger
            .getLogger("com.pelrara.sametime.core.util.connection");

    private String              m_proxyServer;

    private int                 m_proxyPort;

    private String              m_proxyLogin;

    private String              m_proxyPassword;

    private short               m_resolveOption;

    /**
     * When set, the connect request carries these raw address bytes; when null, it carries the
     * host name for the proxy to resolve.
     */
    private InetAddress         m_hostAdd;

    public Socks5ConnectionImpl(String p_remoteHost, int p_remotePort, 
                                String p_proxyServer, int p_proxyPort, 
                                String p_proxyLogin, String p_proxyPassword,
                                long p_timeout, short p_resolveOption, 
                                InetAddress p_hostIP)
    {
        super(p_remoteHost, p_remotePort, p_timeout);
        m_proxyServer = p_proxyServer;
        m_proxyPort = p_proxyPort;
        // Null login and password become empty strings, so sendAuthRequest can call getBytes
        // directly and send zero-length fields.
        m_proxyLogin = p_proxyLogin == null ? "" : p_proxyLogin;
        m_proxyPassword = p_proxyPassword == null ? "" : p_proxyPassword;
        m_resolveOption = p_resolveOption;
        m_hostAdd = p_hostIP;
        setTryAllIps(false);
    }

    protected void initializeConnection(String p_defaultHost,
            ConnectionInitializer p_connectionInit) throws IOException
    {
        // Host and port are swapped for the proxy's so the base class connects there, then
        // restored so sendConnectRequest names the remote target.
        String host = getHost();
        setHost(null); // ensures we connect to the socks proxy
        int port = getPort();
        setPort(m_proxyPort); // proxy server's port
        // The first reply expected is the two-byte method choice.
        setBytesToReceive(LENGTH_HANDSHAKE_RESPONSE);
        super.initializeConnection(m_proxyServer, p_connectionInit);

        setPort(port); // set the port back to remote port
        // restore the remote host
        setHost(host == null ? p_defaultHost : host);

        // With RESOLVE_LOCALLY and no resolved address there is nothing to put in the connect
        // request, so the connection closes instead of handshaking.
        if (m_hostAdd == null && m_resolveOption == SocksConnection.RESOLVE_LOCALLY)
        {
            if (m_logger.isLoggable(Level.FINER))
            {
                m_logger.logp(Level.FINER,this.getClass().getName(),"initializeConnection",
                           "Socks5 Connection Failed to resolve name locally"
                                   + " Terminating connection.");
            }
            close(-2147483129);

        }
        else
        {
            // The state is set before sending so the reply goes to onInitialHShk.
            m_state = STATE_HANDSHAKE;
            sendHndShakeMsg(); // Send the initial Handshake message.
        }
    }

    protected boolean isReadyForInitialSend()
    {
        return m_state == STATE_CONNECTED;
    }

    protected void sendHndShakeMsg() throws IOException
    {

        NdrOutputStream hndShake = new NdrOutputStream();

        hndShake.writeByte(0x05); // Version 5
        // The proxy answers with whichever of the two methods it picks.
        hndShake.writeByte(0x02); // 2 Offered Methods
        hndShake.writeByte(0x00); // No Authentication Required
        hndShake.writeByte(0x02); // Userid and Password Authentication
        m_sender.send(hndShake.toByteArray());
    }

    protected void sendAuthRequest() throws IOException
    {
        // Set before sending so the two-byte reply is read as one chunk.
        setBytesToReceive(LENGTH_AUTHENTICATION_RESPONSE);

        NdrOutputStream authRequest = new NdrOutputStream();

        byte[] userByte = m_proxyLogin.getBytes();
        byte[] passByte = m_proxyPassword.getBytes();
        
        authRequest.writeByte(0x01);  // Authentication Version 1
        // Each length is one byte ahead of its field; login "bob" gives 0x01, 0x03, then the three
        // bytes of "bob", then the password length and bytes.
        authRequest.writeByte(userByte.length);
        authRequest.write(userByte);
        authRequest.writeByte(passByte.length);
        authRequest.write(passByte);
       
        m_sender.send(authRequest.toByteArray());
    }

    protected void sendConnectRequest() throws IOException
    {
        // geting ready for the final chunk bytes
        setBytesToReceive(LENGTH_CONNECT_RESPONSE);

        NdrOutputStream connectRequest = new NdrOutputStream();
        connectRequest.writeByte(0x05); // Socks Version 5
        connectRequest.writeByte(0x01); // Chose Stream Connect
        connectRequest.writeByte(0x00); // Reserved
        // Address type 0x01 is a literal IP address; 0x03 is a length-prefixed host name.
        if (m_hostAdd != null)
        {
            connectRequest.writeByte(0x01);
            connectRequest.write(m_hostAdd.getAddress());
            if (m_logger.isLoggable(Level.FINEST))
            {
                m_logger.logp(Level.FINEST,this.getClass().getName(),"sendConnectRequest", "Socks5Connection. "
                        + "host name resolved locally." + m_hostAdd);
            }
        }
        else
        {
            // Chose to resolve on server.
            connectRequest.writeByte(0x03);
            byte[] hostBytes = getHost().getBytes();
            connectRequest.writeByte(hostBytes.length);
            connectRequest.write(hostBytes);
            if (m_logger.isLoggable(Level.FINEST))
            {
                m_logger.logp(Level.FINEST,this.getClass().getName(),"sendConnectRequest", "Socks5Connection: "
                        + "host name resolved on server.");
            }
        }
        // getPort holds the remote port again here, restored in initializeConnection.
        connectRequest.writeShort(getPort());
        m_sender.send(connectRequest.toByteArray());
    }

    void onReceive(byte[] p_data)
    {
        boolean valid = false;
        // Once connected, data skip the negotiation states entirely.
        if (m_state == STATE_CONNECTED)
        {
            super.onReceive(p_data);
        }
        else
        {
            switch (m_state)
            {
                case STATE_HANDSHAKE:
                    valid = onInitialHShk(p_data);
                    break;
                case STATE_AUTHENTICATE:
                    valid = onAuthenticate(p_data);
                    break;
                case STATE_CONNECT:
                    valid = onConnect(p_data);
                    break;
                default:
                    Debug.stAssert(false);
            }
            // Any handler returning false closes the connection.
            if (!valid)
            {
                close(-2147483126);
            }
        }
    }

    boolean onInitialHShk(byte[] p_data)
    {
        boolean valid = false;

        Debug.stAssert(p_data.length == LENGTH_HANDSHAKE_RESPONSE);
        try
        {
            // The reply must be version 5; method 0x00 goes straight to the connect request, 0x02
            // to authentication, and any other method leaves valid false.
            if (p_data[0] == 0x05)
            {
                if (p_data[1] == 0x00)
                {
                    m_state = STATE_CONNECT;
                    sendConnectRequest();
                    valid = true;
                }
                else if (p_data[1] == 0x02)
                {
                    m_state = STATE_AUTHENTICATE;
                    sendAuthRequest();
                    valid = true;
                }
            }
        }
        catch (IOException e)
        {
        }

        return valid;
    }

    boolean onAuthenticate(byte[] p_data)
    {
        boolean valid = false;
        Debug.stAssert(p_data.length == LENGTH_AUTHENTICATION_RESPONSE);
        // A version 1 reply with status 0 is the only success.
        if (p_data[0] == 0x01 && p_data[1] == 0x00)
        {
            m_state = STATE_CONNECT;
            try
            {
                sendConnectRequest();
                valid = true;
            }
            catch (IOException e)
            {
            }
        }
        return valid;
    }

    boolean onConnect(byte[] p_data)
    {
        boolean valid = true;

        Debug.stAssert(p_data.length == LENGTH_CONNECT_RESPONSE);

        // Version 5, status 0 and address type IPv4 are required; any other reply, including a
        // bound domain or IPv6 address, is rejected.
        if (p_data[0] == 0x05 && p_data[1] == 0x00 && p_data[2] == 0x00
                && p_data[3] == 0x01)
        {
            m_state = STATE_CONNECTED;
            // Resets the expected chunk size from the ten bytes of the connect reply to one.
            setBytesToReceive(1);
        }
        else
        {
            valid = false;
        }
        return valid;
    }

    /**
     * Returns null instead of throwing when the lookup fails with an IOException.
     */
    protected InetAddress getIp(String remoteHost, ConnectionInitializer initializer)
    {
        InetAddress add = null;
        try
        {
            add = safeGetByName(remoteHost,initializer);
        }
        catch (IOException e)
        {        
        }
        return add;

    }

    public String getProxyServer()
    {
        return m_proxyServer;
    }

    /**
     * Returns the empty string when the constructor was given a null login.
     */
    public String getProxyLogin()
    {
        return m_proxyLogin;
    }

    public String getProxyPassword()
    {
        return m_proxyPassword;
    }

    public int getProxyPort()
    {
        return m_proxyPort;
    }

}
