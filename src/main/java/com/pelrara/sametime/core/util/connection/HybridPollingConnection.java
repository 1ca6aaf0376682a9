package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.net.URL;

/**
 * HTTP tunnelling to the server: a HybridPollingSender carries the messages in HTTP requests
 * to the login host's port, or to the URL when one is given, and polls for the server's
 * messages, which a Receiver reads from the sender's polled input stream.
 */
public class HybridPollingConnection extends Connection {

	private int m_port;

	private URL m_hostUrl;

	private boolean m_useWNet;

	private boolean m_secure;

	private String m_proxyServer;

	private short m_proxyPort;

	private boolean m_useSystemProxySettings;

	private String m_proxyUserName;

	private String m_proxyPassword;

	private boolean m_popupAuthDialog;

	/**
	 * @param hostUrl the server's URL, or null for the login host and the port
	 * @param useWNet whether the requests go through WnetURLConnection, on Windows only
	 * @param secure whether the requests go over https
	 * @param proxyServer the HTTP proxy, or null or "" for the JVM's proxy settings
	 */
	public HybridPollingConnection(int port, URL hostUrl, boolean useWNet, boolean secure,
			String proxyServer, short proxyPort, boolean useSystemProxySettings,
			String proxyUserName, String proxyPassword, boolean popupAuthDialog, long timeout) {
		super(timeout);
		m_port = port;
		m_hostUrl = hostUrl;
		m_useWNet = useWNet;
		m_secure = secure;
		m_proxyServer = proxyServer;
		m_proxyPort = proxyPort;
		m_useSystemProxySettings = useSystemProxySettings;
		m_proxyUserName = proxyUserName;
		m_proxyPassword = proxyPassword;
		m_popupAuthDialog = popupAuthDialog;
	}

	/**
	 * Starts the sender, which opens the virtual connection to the host, and the receiver.
	 */
	protected void initializeConnection(String host, ConnectionInitializer initializer)
	throws IOException {
		// The login host is always passed; the sender uses it unless a URL is given.
		HybridPollingSender sender = new HybridPollingSender(host, (short) m_port, m_hostUrl,
			m_useWNet, m_secure, m_proxyServer, m_proxyPort, m_useSystemProxySettings,
			m_proxyUserName, m_proxyPassword, m_popupAuthDialog);
		m_sender = sender;
		// Starts receiving in chunks of 1 byte from the stream the sender fills from its polls.
		m_receiver = new Receiver(this, sender.getPolledInputStream(), 1);
		// The sender starts first, since it opens the virtual connection the receiver reads.
		m_sender.start();
		m_receiver.start();
	}

	/**
	 * ConnectionInfo does not keep the password, so it stays out of its toString.
	 */
	public ConnectionInfo getConnectionInfo() {
		// type 5: HTTP tunnelling
		return new ConnectionInfo(5, m_port, m_proxyServer, m_proxyPort, m_proxyUserName,
			m_proxyPassword);
	}
}
