package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends Connection, implements connection via Java DLL Agent (Java/COM link).
 * 
 */
public class AgentConnection extends Connection {

	private Logger m_logger = Logger.getLogger(Connection.class.getPackage()
			.getName());

	private int m_serverPort; //0 for community connections
	private String m_mux;
	private int m_muxPort;
	private String m_proxy;
	private int m_proxyPort;
	private boolean m_useIEProxy;
	private String m_proxyUsername;
	private String m_proxyPass;
	private boolean m_isReadyForInitialSend = false;
	private int m_bytesToReceive = 1;
	private byte[] m_oldBytes = null;
	private String m_server;
	private int m_connectionType;
	private AgentLink m_agentLink;
	private boolean m_popupAuthDialog; //for proxy auth

	private static final String DEFAULT_APP_NAME = "JavaApplets3.1.20.1";

	private String m_appName = null;
	
	private int m_closeReason = 0;

	/**
	 * Constructor, for meeting connections.
	 * @param serverPort port number at st server.
	 * @param mux mux's host name or IP address (if null, the server host is used).
	 * @param muxPort mux's port number.
	 * @param proxyName proxy's host name or IP address.
	 * @param proxyPort port number at proxy.
	 * @param useIEProxy whether to use the Internet Explorer proxy settings.
	 * @param proxyUsername username at proxy.
	 * @param proxyPass password at proxy.
	 * @param popupAuthDialog need to pop-up authentication dialog
	 * @param timeout timeout in millisec to wait for the connection to open.
     */
	public AgentConnection(int serverPort, String mux, int muxPort,
	        String proxyName, int proxyPort, boolean useIEProxy, 
	        String proxyUsername, String proxyPass, 
	        boolean popupAuthDialog, long timeout) {

		// A zero timeout is passed while the proxy authentication dialog may be shown, so the user
		// is not cut off while typing credentials.
		super((popupAuthDialog ? 0L : timeout)); // popup auth dialog - give unlimited time
		
		m_serverPort 	= serverPort;
		m_mux 			= mux;
		m_muxPort 		= muxPort;
		m_proxy 		= proxyName;
		m_proxyPort 	= proxyPort;
		m_useIEProxy 	= useIEProxy;
		m_proxyUsername	= proxyUsername;
		m_proxyPass	 	= proxyPass;
		m_popupAuthDialog = popupAuthDialog;

		m_connectionType = AgentLink.CONNECTION_TYPE_MEETING;
	}

	
	/**
	 * Constructor, for community connection.
	 * @param muxPort mux's port number.
	 * @param proxyName proxy's host name or IP address.
	 * @param proxyPort port number at proxy.
	 * @param useIEProxy whether to use the Internet Explorer proxy settings.
	 * @param proxyUsername username at proxy.
	 * @param proxyPass password at proxy.
	 * @param popupAuthDialog need to pop-up authentication dialog
	 * @param timeout timeout in millisec to wait for the connection to open.
     */
	public AgentConnection(int muxPort,
	        String proxyName, int proxyPort, boolean useIEProxy, 
			String proxyUsername, String proxyPass,
			boolean popupAuthDialog, long timeout) {

		super((popupAuthDialog ? 0L : timeout)); //popup auth dialog - give unlimited time

		// Community connections have no server port, and the mux is always taken from the host
		// given to initializeConnection.
		m_serverPort 	= 0;
		m_mux 			= null;
		m_muxPort 		= muxPort;
		m_proxy 		= proxyName;
		m_proxyPort 	= proxyPort;
		m_useIEProxy 	= useIEProxy;
		m_proxyUsername	= proxyUsername;
		m_proxyPass	 	= proxyPass;
		m_popupAuthDialog = popupAuthDialog;
		
		m_connectionType = AgentLink.CONNECTION_TYPE_COMMUNITY;
	}
	
	/**
	 * Opens the connection; called from openConnection method.
	 * 
	 * @param host
	 *            String - host name or IP address.
	 * @param initializer
	 *            ConnectionInitializer which controls the initialization.
	 * @throws IOException
	 *             if can't install agent
	 */
	protected void initializeConnection(String host,
			ConnectionInitializer initializer) throws IOException {
		
		// The host is kept here so the mux can default to it when no mux was given.
		m_server = host;
		
		// Runs on every open, so a mux filled in by an earlier open stays set for later ones.
		if (m_mux == null)
			m_mux = m_server;
		
		String appName;
		if (m_appName == null) {
			appName = DEFAULT_APP_NAME;
		}
		else {
			appName = m_appName;
		}

		IOException ie_caught = null;
		// Sleep is paused while the agent is installed, since copying and registering it can take
		// a while; the pause must not count against the open timeout.
		initializer.pauseSleep();
		try {
			AgentLink.installAgentIfNeeded(appName);
		} catch (IOException e) {
			ie_caught = e;
		}
		// Sleep is restarted before rethrowing, so a failed install does not leave the initializer
		// paused.
		initializer.restartSleep();
		if (ie_caught != null)
			throw ie_caught;

		// The anonymous subclass forwards each native callback to the private handlers of this
		// connection. It must be created only after the agent is installed.
		m_agentLink = new AgentLink(appName, m_server, m_serverPort, m_mux, m_muxPort, m_proxy, m_proxyPort, m_useIEProxy, m_proxyUsername, m_proxyPass, m_popupAuthDialog, m_connectionType) {
			
			protected void onConnected() {
				AgentConnection.this.onConnected();
			}
			
			protected void onConnectFailed(int cr) {
				AgentConnection.this.onConnectFailed(cr);
			}
			
			protected void onDisconnected(int dr) {
				AgentConnection.this.onDisconnected(dr);
			}
			
			protected void onDataReceived(byte[] data) {
				AgentConnection.this.onDataReceived(data);
			}
			
			protected void onSendDataFailed(int sr) {
				AgentConnection.this.onSendDataFailed(sr);
			}
			
			protected void onStatusReport(String msg) {
				AgentConnection.this.onStatusReport(msg);
			}
		};

		// This call only starts connecting. Success or failure comes later through onConnected or
		// onConnectFailed.
		m_agentLink.connect();
	}

	
	/**
	 * Sends message through the agent.
	 */
	public void sendMessage(byte[] message, byte type) {
		// Data is dropped and only logged until onConnected has run, or after a disconnect or a
		// failed send has cleared the ready flag.
		if ((m_agentLink != null) && isReadyForInitialSend()) {
			if (m_logger.isLoggable(Level.FINEST)) {
				m_logger.logp(Level.FINEST, this.getClass().getName(), "sendMessage", "sendData: sending ");
				m_logger.logp(Level.FINEST, this.getClass().getName(), "sendMessage", 
						TkLogger.formatBytes(message));
			}
			if (m_logger.isLoggable(Level.FINEST)) {
				m_logger.logp(Level.FINEST, this.getClass().getName(), "sendMessage", "AgentConnection: calling DLL");
			}
			
			m_agentLink.sendData(message);
			
			if (m_logger.isLoggable(Level.FINEST)) {
				m_logger.logp(Level.FINEST, this.getClass().getName(), "sendMessage", "AgentConnection: returned from DLL");
			}
		}
		else {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "sendMessage", "Trying to send data on invalid connection " + this);
			}
		}
	}

	/**
	 * Indicates whether connection is ready to receive the first send message.
	 * 
	 * @return boolean
	 */
	protected boolean isReadyForInitialSend() {
		return m_isReadyForInitialSend;
	}

	
	/**
	 * Gets the connection info.
	 * 
	 * @return ConnectionInfo that contains details of connection.
	 */
	public ConnectionInfo getConnectionInfo() {
		// Only the server port and proxy settings are reported; the mux and host are not included.
		return new ConnectionInfo(7, m_serverPort,
				m_proxy, m_proxyPort, null, null);
	}

	
	/**
	 * Closes the connection
	 */	
	public synchronized void close() {
		// Setting this flag first makes the later callbacks report m_closeReason instead of the
		// fixed network-failure reason.
		m_closeRequested = true;
		
		if (m_agentLink != null) {
			if (m_logger.isLoggable(Level.FINEST)) {
				m_logger.logp(Level.FINEST, this.getClass().getName(), "close", "AgentLink - disconnecting");
			}
			
			// The agent reports the disconnection through onDisconnected, which
			// destroys the AgentLink and notifies the closed listener.
			m_agentLink.disconnect();
		}
	}

	
	/**
	 * Closes the connection and reports reason to ClosedListener
	 * @param reason reason of close as listed in ClosedListener.
	 */	
	public void close(int reason) {
		// The reason must be stored before close() so that the disconnect callback can read it.
		m_closeReason = reason;
		close();
	}
	
	
	/**
	 * Sets session's keep alive parameters; not supported here.
	 * 
	 * @param interval
	 *            time in millisec at interval expired & no data sent the
	 *            keep-alive data is sent to the server.
	 * @param keepAlive
	 *            data to sent to server each interval period.
	 */
	public void setKeepAliveParams(long interval, byte[] keepAlive) {
		//not supported
	}

	
	/**
	 * Sets fixed number of bytes to pass each time Connection's onReceive
	 * is called; leftover bytes are kept until more data arrives.
	 * 
	 * @param bytesCount
	 *            byte count.
	 */
	public void setBytesToReceive(int bytesCount) {
		// A count of zero or less would make the loop in onDataReceived never end, because
		// available() is always at least zero.
		m_bytesToReceive = bytesCount;
	}
	
	
	public void setAppName(String name) {
		m_appName = name;
	}
	
	
	// **************************************************************************
	// Called from the java dll agent through the AgentLink callbacks
	// **************************************************************************

	private void onConnected() {

		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "onConnected", "AgentConnection connected");
		}
				
		m_isReadyForInitialSend = true;
	}

	private void onConnectFailed(int cr) {

		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "onConnectFailed", "AgentConnection connect failed");
		}
		
		synchronized(this) {
			// The link is destroyed and cleared under the lock so it cannot race with close(),
			// which checks the link under the same lock.
			m_agentLink.destroy();
			m_agentLink = null;
		}

		int reason;
		if (m_closeRequested) {
			reason = m_closeReason;
		}
		else {
			// The same fixed reason is used for every failure that was not requested through
			// close.
			reason = -2147483623;
		}

		m_closedListener.onConnectionClosed(reason, this);
	}

	private void onDisconnected(int dr) {

		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "onDisconnected", "AgentConnection disconnected, reason:" + dr);
		}
		
		synchronized (this) {
			// The flag is cleared before the link goes, so that sendMessage stops passing data to
			// a link that is being destroyed.
			m_isReadyForInitialSend = false;

			m_agentLink.destroy();
			m_agentLink = null;
		}
		
		int reason;
		
		if (m_closeRequested) {
			reason = m_closeReason;
		}
		else {
			reason = -2147483623;
		}

		m_closedListener.onConnectionClosed(reason, this);
	}

	/**
	 * The native agent may deliver data in pieces of any size. This method cuts the stream into
	 * chunks of exactly m_bytesToReceive bytes and keeps the rest for the next call.
	 */
	private void onDataReceived(byte[] data) {

		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "onDataReceived", "AgentConnection data received: ");
			m_logger.logp(Level.FINEST, this.getClass().getName(), "onDataReceived", 
					TkLogger.formatBytes(data));
		}
	
		// add old bytes
		if (m_oldBytes != null) {
			// Bytes left over from earlier calls come first. For example, 3 old bytes plus 10 new
			// ones, with a chunk size of 4, give three chunks and 1 byte kept.
			byte[] tempBytes = new byte[data.length + m_oldBytes.length];
			
			int index = m_oldBytes.length;
			
			System.arraycopy(m_oldBytes, 0, tempBytes, 0, index);
			System.arraycopy(data, 0, tempBytes, index, data.length);
			data = tempBytes;
		}
				
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);

			while (byteArrayInputStream.available() >= m_bytesToReceive) {

				byte[] messageBytes = new byte[m_bytesToReceive];
				byteArrayInputStream.read(messageBytes);

				onReceive(messageBytes);
			}
											
			// This array is always replaced, and it may be empty when the data divides exactly
			// into chunks.
			m_oldBytes = new byte[byteArrayInputStream.available()];
			
			byteArrayInputStream.read(m_oldBytes);
			
		} catch (IOException e) {
			// A ByteArrayInputStream does not throw on read, so this branch is not expected to
			// run.
			Debug.stAssert(false); //we'll never get here				
		}
	}

	private void onSendDataFailed(int sr) {
		
		// The ready flag is cleared before closing, so that no more sends reach the failing link.
		m_isReadyForInitialSend = false;

		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onSendDataFailed", "AgentConnection send data failed reason: " + sr);
		}
		
		// The send-failure code becomes the close reason that is reported when the disconnect
		// callback arrives.
		close(sr);
	}

	private void onStatusReport(String msg) {

		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onStatusReport", "AgentConnection status message: " + msg);
		}
	}
}
