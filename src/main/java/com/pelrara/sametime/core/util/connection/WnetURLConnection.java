/*
 * Wraps a second HttpURLConnection that does the real work, built and given its auth headers in
 * the constructor. Both stream getters call connect first; connect copies the wrapper's flags and
 * request properties onto the inner connection once, then connects it. Header reads, disconnect
 * and usingProxy go straight to the inner connection.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An HTTP connection through the given proxy, or through the system's proxy settings, that
 * authenticates to the server and to the proxy with the given users. The request settings
 * are handed on to the connection under it when it connects.
 */
class WnetURLConnection extends HttpURLConnection {

	private HttpURLConnection m_conn;

	WnetURLConnection(URL url, String userName, String password, String proxyServer,
			short proxyPort, boolean useSystemProxySettings, String proxyUserName,
			String proxyPassword) throws IOException {
		super(url);
		// An explicit proxy is used only when system settings are off and a non-empty server is
		// given; otherwise the default proxy selection applies.
		if (useSystemProxySettings || proxyServer == null || proxyServer.length() == 0) {
			m_conn = (HttpURLConnection) url.openConnection();
		} else {
			m_conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
				new InetSocketAddress(proxyServer, proxyPort)));
		}
		if (userName != null && password != null) {
			// Each credential pair is encoded as "user:password" in Base64, using the platform's
			// default charset for the bytes.
			m_conn.setRequestProperty("Authorization", "Basic "
				+ Base64Encoder.encode((userName + ":" + password).getBytes()));
		}
		if (proxyUserName != null && proxyPassword != null) {
			m_conn.setRequestProperty("Proxy-Authorization", "Basic "
				+ Base64Encoder.encode((proxyUserName + ":" + proxyPassword).getBytes()));
		}
	}

	public void connect() throws IOException {
		// Stops a second stream getter from copying the properties onto the inner connection
		// again.
		if (connected)
			return;
		m_conn.setDoInput(doInput);
		m_conn.setDoOutput(doOutput);
		m_conn.setUseCaches(useCaches);
		m_conn.setAllowUserInteraction(allowUserInteraction);
		// addRequestProperty adds to existing values, so a wrapper property with an auth header's
		// key sits beside it rather than replacing it.
		for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
			for (String value : property.getValue())
				m_conn.addRequestProperty(property.getKey(), value);
		}
		m_conn.connect();
		// Set only after the inner connect returns, so a failed connect is tried again on the next
		// call.
		connected = true;
	}

	public OutputStream getOutputStream() throws IOException {
		connect();
		return m_conn.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		connect();
		return m_conn.getInputStream();
	}

	public String getHeaderField(String name) {
		return m_conn.getHeaderField(name);
	}

	public void disconnect() {
		m_conn.disconnect();
	}

	public boolean usingProxy() {
		return m_conn.usingProxy();
	}
}
