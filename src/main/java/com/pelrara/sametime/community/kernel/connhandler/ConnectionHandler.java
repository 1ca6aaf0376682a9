package com.pelrara.sametime.community.kernel.connhandler;

import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgIn;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgOut;
import com.pelrara.sametime.core.util.connection.ClosedListener;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.ConnectionInfo;
import com.pelrara.sametime.core.util.connection.ConnectionInitializer;
import com.pelrara.sametime.core.util.connection.DataListener;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The connection of a kernel to the server. Opens the first connection of a list that works
 * and sends the first message on it, then carries the messages both ways in frames (see
 * VpkMsgOut), encrypted from encryptConnection on. A received message goes to the master
 * channel listener of its channel id, else to the listener set for its channel.
 */
public class ConnectionHandler implements DataListener, ClosedListener {

	// reported when no connection of the list could be opened
	private static final int CONNECT_FAILED = -2147483129;

	// reported when an open connection breaks
	private static final int NETWORK_ERROR = -2147483623;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.community.kernel.connhandler");

	private final Hashtable<Integer, MasterCnlListener> m_masterListeners =
		new Hashtable<Integer, MasterCnlListener>();

	private final Hashtable<Integer, CnlMsgListener> m_cnlListeners =
		new Hashtable<Integer, CnlMsgListener>();

	private Connection m_connection = null;

	private boolean m_closeRequested = false;

	private int m_closeReason = 0;

	private long m_keepAliveRate = -1;

	private String m_sessionName = null;

	/**
	 * Volatile because they are set under the lock but read by the receiving thread in onReceive
	 * without it.
	 */
	private volatile RC2Cipher m_encryptCipher = null;

	private volatile RC2Cipher m_decryptCipher = null;

	// received bytes not yet taken as frames; used by the receiving thread only
	private byte[] m_buffer = new byte[256];

	/**
	 * Count of valid bytes at the start of m_buffer.
	 */
	private int m_buffered = 0;

	public void setMasterCnlListener(int channelId, MasterCnlListener listener) {
		m_masterListeners.put(Integer.valueOf(channelId), listener);
	}

	public void removeMasterCnlListener(int channelId) {
		m_masterListeners.remove(Integer.valueOf(channelId));
	}

	public void setListenerForCnl(int channelId, CnlMsgListener listener) {
		m_cnlListeners.put(Integer.valueOf(channelId), listener);
	}

	public void removeListenerForCnl(int channelId) {
		m_cnlListeners.remove(Integer.valueOf(channelId));
	}

	public void setSessionName(String sessionName) {
		m_sessionName = sessionName;
	}

	/**
	 * @param rate the time in milliseconds after which a keep-alive is sent when nothing else
	 * was; 0 or less sends none
	 */
	public synchronized void setKeepAliveRate(long rate) {
		// An open connection takes the new rate at once; otherwise openFirst applies it when one
		// opens.
		m_keepAliveRate = rate;
		if (m_connection != null) {
			applyKeepAlive(m_connection);
		}
	}

	/**
	 * Tries the connections in turn on a thread of its own. On the first that opens, sends msg,
	 * or ngMsg if the connection needs the new generation IP format, and reports onConnected;
	 * if none opens, reports onConnectFailed.
	 */
	public void connect(final String host, final Connection[] connections, final VpkMsgOut msg,
		final VpkMsgOut ngMsg) {
		// connect returns at once, and the listeners hear the outcome from this thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				openFirst(host, connections, msg, ngMsg);
			}
		}, "ConnectionHandler " + m_sessionName);
		thread.setDaemon(true);
		thread.start();
	}

	private void openFirst(String host, Connection[] connections, VpkMsgOut msg, VpkMsgOut ngMsg) {
		// A null list reports onConnectFailed straight away.
		for (int i = 0; connections != null && i < connections.length; ++i) {
			synchronized (this) {
				// A close before or between tries stops the loop, and the listeners then get
				// onConnectFailed.
				if (m_closeRequested) {
					break;
				}
			}
			Connection connection = connections[i];
			if (!new ConnectionInitializer(connection).openConnection(host, this, this)) {
				if (m_logger.isLoggable(Level.FINE)) {
					m_logger.logp(Level.FINE, getClass().getName(), "openFirst",
						"Could not connect to " + host + " over " + connection);
				}
				continue;
			}
			synchronized (this) {
				// Set under the lock that close takes: a close before this block is handled below,
				// and one after it finds the connection to close.
				m_connection = connection;
				if (m_closeRequested) {
					// the closed listener reports the close
					connection.close(m_closeReason);
					return;
				}
				// Sets the reason the connection reports if it breaks later.
				connection.networkError(NETWORK_ERROR);
				applyKeepAlive(connection);
			}
			ConnectionInfo info = connection.getConnectionInfo();
			// The first message goes out before onConnected, at priority 7; a null message is not
			// sent, since send returns false for it.
			send((info != null && info.useNgIpFormat()) ? ngMsg : msg, (byte) 7);
			MasterCnlListener[] listeners = getMasterListeners();
			for (int j = 0; j < listeners.length; ++j) {
				listeners[j].onConnected(this);
			}
			return;
		}

		MasterCnlListener[] listeners = getMasterListeners();
		for (int j = 0; j < listeners.length; ++j) {
			listeners[j].onConnectFailed(this, CONNECT_FAILED);
		}
	}

	private void applyKeepAlive(Connection connection) {
		if (m_keepAliveRate > 0) {
			connection.setKeepAliveParams(m_keepAliveRate, VpkMsgOut.keepAliveFrame());
		} else {
			connection.setKeepAliveParams(0, null);
		}
	}

	/**
	 * @return false if there is no open connection
	 */
	public synchronized boolean send(VpkMsgOut msg, byte priority) {
		// Also false for a null msg.
		if (m_connection == null || msg == null) {
			return false;
		}
		try {
			// The frame is encrypted with the cipher current at this call, or not at all before
			// encryptConnection.
			m_connection.sendMessage(msg.toFrame(m_encryptCipher), priority);
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.FINE)) {
				m_logger.logp(Level.FINE, getClass().getName(), "send", "Cannot send", e);
			}
			return false;
		}
		return true;
	}

	/**
	 * Encrypts every frame from now on, both ways, with RC2 and the key.
	 */
	public synchronized void encryptConnection(byte[] key) {
		RC2Cipher encryptCipher = new RC2Cipher();
		encryptCipher.init(0, key);
		RC2Cipher decryptCipher = new RC2Cipher();
		decryptCipher.init(1, key);
		// Frames sent or taken from the buffer after this point use the new ciphers; nothing
		// already sent is encrypted again.
		m_encryptCipher = encryptCipher;
		m_decryptCipher = decryptCipher;
	}

	/**
	 * Closes the connection, or the one being opened; the master channel listeners are told
	 * through onConnectionClosed with the reason.
	 */
	public void close(int reason) {
		// Only the first call counts; later calls, and calls after the connection has closed, do
		// nothing.
		Connection connection;
		synchronized (this) {
			if (m_closeRequested) {
				return;
			}
			m_closeRequested = true;
			m_closeReason = reason;
			connection = m_connection;
		}
		// If no connection is open yet, openFirst closes the one it opens with m_closeReason.
		if (connection != null) {
			connection.close(reason);
		}
	}

	public synchronized boolean isReady() {
		return m_connection != null && !m_closeRequested;
	}

	public synchronized Connection getConnection() {
		return m_connection;
	}

	public synchronized ConnectionInfo getConnectionInfo() {
		return m_connection == null ? null : m_connection.getConnectionInfo();
	}

	public void onReceive(byte[] data, Connection connection) {
		// Grows to at least double: 200 bytes buffered in 256 plus 100 received grows the buffer
		// to 512.
		if (m_buffered + data.length > m_buffer.length) {
			m_buffer = Arrays.copyOf(m_buffer, Math.max(2 * m_buffer.length, m_buffered + data.length));
		}
		System.arraycopy(data, 0, m_buffer, m_buffered, data.length);
		m_buffered += data.length;

		VpkMsgIn msg = null;
		try {
			int length;
			// Takes every whole frame in the buffer; length is then the size of the next frame, or
			// -1 if even its prefix is incomplete.
			while ((length = VpkMsgIn.frameLength(m_buffer, m_buffered)) >= 0 && length <= m_buffered) {
				byte[] frame = Arrays.copyOf(m_buffer, length);
				m_buffered -= length;
				// Moves the rest to the front: with 10 buffered and a frame of 6, 4 bytes remain
				// at 0-3.
				System.arraycopy(m_buffer, length, m_buffer, 0, m_buffered);
				// decrypted here, after the message before it has switched on the encryption
				msg = VpkMsgIn.fromFrame(frame, m_decryptCipher);
				if (msg != null) {
					dispatch(msg);
				}
			}
			// the receiver reads the rest of the length, or of the frame, in one piece
			connection.setBytesToReceive(length < 0 ? VpkMsgOut.LENGTH_PREFIX - m_buffered
				: length - m_buffered);
		} catch (IOException e) {
			// After an error setBytesToReceive is skipped, and what happens next is up to the
			// master listeners.
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "onReceive", "Protocol error"
					+ (msg == null ? "" : " in message " + msg.getType()), e);
			}
			MasterCnlListener[] listeners = getMasterListeners();
			for (int i = 0; i < listeners.length; ++i) {
				listeners[i].onProtocolErrorOccured(this);
			}
		}
	}

	private void dispatch(VpkMsgIn msg) throws IOException {
		Integer channelId = Integer.valueOf(msg.getChannelId());
		// A master listener takes precedence over a channel listener with the same id.
		MasterCnlListener master = m_masterListeners.get(channelId);
		if (master != null) {
			master.onReceive(msg);
			return;
		}
		CnlMsgListener listener = m_cnlListeners.get(channelId);
		if (listener != null) {
			listener.onReceive(msg);
		} else if (m_logger.isLoggable(Level.FINE)) {
			m_logger.logp(Level.FINE, getClass().getName(), "dispatch", "Message " + msg.getType()
				+ " on unknown channel " + Integer.toHexString(msg.getChannelId()) + " dropped");
		}
	}

	public void onConnectionClosed(int reason, Connection connection) {
		synchronized (this) {
			// Also marks the close as requested, so a later close does nothing and isReady stays
			// false; the ciphers are dropped along with the connection.
			m_connection = null;
			m_closeRequested = true;
			m_encryptCipher = null;
			m_decryptCipher = null;
		}
		MasterCnlListener[] listeners = getMasterListeners();
		for (int i = 0; i < listeners.length; ++i) {
			listeners[i].onConnectionClosed(reason, this);
		}
	}

	private MasterCnlListener[] getMasterListeners() {
		// Copied under the table's lock so that the listeners are called without it and may add or
		// remove listeners meanwhile.
		synchronized (m_masterListeners) {
			return m_masterListeners.values().toArray(new MasterCnlListener[0]);
		}
	}
}
