package com.pelrara.sametime.core.util.connection;

/**
 * Notified when a connection closes.
 */
public interface ClosedListener {

	/**
	 * Called once the connection has closed, with the reason given to
	 * Connection.close or, when the network closed it, the network reason.
	 */
	public void onConnectionClosed(int reason, Connection connection);
}
