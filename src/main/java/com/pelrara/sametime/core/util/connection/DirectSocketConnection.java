package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A TCP socket connection to host:port, opened within the timeout; a Receiver
 * reads it and a Sender writes it.
 */
class DirectSocketConnection extends Connection {

	private Logger m_logger = Logger.getLogger(Connection.class.getPackage().getName());

	private int m_port;

	private boolean m_tryAllIps = true;

	private int m_bytesToReceive = 1;

	private Socket m_socket = null;

	private boolean m_tlsEnabled = false;

	// Whether the socket runs over an address that needs the new generation format.
	boolean m_usesNgIpFormat = false;

	/**
	 * @param host the server host, or null to use the one given when opening.
	 */
	DirectSocketConnection(String host, int port, long timeout) {
		super(timeout);
		setHost(host);
		m_port = port;
	}

	protected int getPort() {
		return m_port;
	}

	protected void setPort(int port) {
		m_port = port;
	}

	/**
	 * Whether each address of the host is tried in turn, or only the first.
	 */
	protected void setTryAllIps(boolean tryAllIps) {
		m_tryAllIps = tryAllIps;
	}

	/**
	 * Opens the socket to the connection's host, or to the given host when it
	 * has none, and starts the receiver and the sender.
	 */
	protected void initializeConnection(String host, ConnectionInitializer initializer) 
	throws IOException {
		// The connection's own host wins over the one given when opening.
		if (getHost() != null)
			host = getHost();

		InetAddress[] ips;
		if (m_tryAllIps) {
			// The lookup is not counted against the opening timeout; finally restarts the count
			// even when the lookup throws.
			initializer.pauseSleep();
			try {
				ips = UtilLibrary.getAllInetAddresses(host);
			} finally {
				initializer.restartSleep();
			}
		}
		else {
			ips = new InetAddress[] { getIp(host, initializer) };
		}

		// If no address is tried, this UnknownHostException is thrown; otherwise the last connect
		// error is.
		IOException failure = new UnknownHostException(host);
		for (int i = 0; i < ips.length; ++i) {
			if (ips[i] == null)
				continue;
			Socket socket = new Socket();
			try {
				// A timeout of 0 waits without limit, as in the opening wait.
				socket.connect(new InetSocketAddress(ips[i], m_port), (int) getTimeout());
			} catch (IOException e) {
				if (m_logger.isLoggable(Level.FINER)) {
					m_logger.logp(Level.FINER, getClass().getName(), "initializeConnection", 
						"Could not connect to " + ips[i] + ":" + m_port, e);
				}
				// Closed so that a failed attempt leaves no socket open before the next address is
				// tried.
				socket.close();
				failure = e;
				continue;
			}
			// Taken from the address that connected, which may not be the first one resolved.
			m_usesNgIpFormat = UtilLibrary.useNgFormat(ips[i]);
			m_socket = socket;
			// A new socket starts in clear, even after an earlier TLS session.
			m_tlsEnabled = false;
			m_sender = new Sender(socket.getOutputStream());
			m_receiver = new Receiver(this, socket.getInputStream(), m_bytesToReceive);
			m_sender.start();
			m_receiver.start();
			return;
		}
		throw failure;
	}

	/**
	 * Resolves the host to the one address that is tried.
	 */
	protected InetAddress getIp(String host, ConnectionInitializer initializer) 
	throws IOException {
		return safeGetByName(host, initializer);
	}

	/**
	 * Resolves the host; the time of the lookup is not counted against the
	 * timeout for opening.
	 */
	protected InetAddress safeGetByName(String host, ConnectionInitializer initializer) 
	throws IOException {
		initializer.pauseSleep();
		try {
			return UtilLibrary.getInetAddress(host);
		} finally {
			initializer.restartSleep();
		}
	}

	/**
	 * Kept for the receiver that opening creates, since before opening there
	 * is none to set it on.
	 */
	public void setBytesToReceive(int bytesToReceive) {
		m_bytesToReceive = bytesToReceive;
		super.setBytesToReceive(bytesToReceive);
	}

	public boolean tlsCapable() {
		return true;
	}

	public boolean tlsEnabled() {
		return m_tlsEnabled;
	}

	/**
	 * Puts the open socket under TLS, configured by the System properties (see StTlsConfig), and
	 * has the receiver and the sender go on over it; called on the receiver's thread.
	 */
	public boolean enableTLS() {
		StTlsConfig config = StTlsConfig.create(System.getProperties());
		// Without a TLS configuration the connection stays in clear and false is returned.
		if (config == null)
			return false;
		try {
			StTlsSocket socket = new StTlsSocket(config, m_socket, true);
			socket.startHandshake();
			// The receiver and the sender switch streams only after the handshake has succeeded.
			m_receiver.setInputStream(socket.getInputStream());
			m_sender.setOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.FINE)) {
				m_logger.logp(Level.FINE, getClass().getName(), "enableTLS", "TLS handshake failed", e);
			}
			// the stream is past going on in clear: the receiver closes it and reports the loss
			m_receiver.stopReceiver();
			return false;
		}
		m_tlsEnabled = true;
		return true;
	}

	/**
	 * Under TLS a pending read holds the socket until it ends: closing the TCP socket first ends it.
	 */
	public void close() {
		if (m_tlsEnabled) {
			try {
				// A close error is ignored so that super.close still runs.
				m_socket.close();
			} catch (IOException e) {
			}
		}
		super.close();
	}

	public ConnectionInfo getConnectionInfo() {
		// type 1: direct socket
		return new ConnectionInfo(1, m_port, null, 0, null, null, m_usesNgIpFormat);
	}
}
