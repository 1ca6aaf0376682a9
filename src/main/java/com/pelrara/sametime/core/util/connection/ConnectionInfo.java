package com.pelrara.sametime.core.util.connection;

/**
 * Describes a connection: its type, the server port and the proxy it goes through.
 */
public class ConnectionInfo {

	/**
	 * 1 for a direct socket and 5 for HTTP tunnelling, as DirectSocketConnection and
	 * HybridPollingConnection set it.
	 */
	private int m_type;
	private int m_port;
	private String m_proxyHost;
	private int m_proxyPort;
	private String m_proxyUser;
	private boolean m_useNgIpFormat;

	public ConnectionInfo(int type, int port, String proxyHost, int proxyPort,
			String proxyUser, String proxyPassword) {
		// The old IP format unless asked for otherwise.
		this(type, port, proxyHost, proxyPort, proxyUser, proxyPassword, false);
	}

	public ConnectionInfo(int type, int port, String proxyHost, int proxyPort,
			String proxyUser, String proxyPassword, boolean useNgIpFormat) {
		m_type = type;
		m_port = port;
		m_proxyHost = proxyHost;
		m_proxyPort = proxyPort;
		m_proxyUser = proxyUser;
		m_useNgIpFormat = useNgIpFormat;
	}

	/**
	 * Tells whether the connection runs over an address that needs the new
	 * generation (IPv6 compatible) format.
	 */
	public boolean useNgIpFormat() {
		return m_useNgIpFormat;
	}

	// The proxy password is not kept, since this string goes to the log.
	public String toString() {
		String s = "type=" + m_type + " port=" + m_port;
		if (m_proxyHost != null) {
			s += " proxy=" + m_proxyHost + ":" + m_proxyPort;
			// The proxy user is shown only when there is a proxy host.
			if (m_proxyUser != null)
				s += " proxyUser=" + m_proxyUser;
		}
		return s;
	}
}
