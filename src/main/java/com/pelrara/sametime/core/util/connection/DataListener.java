package com.pelrara.sametime.core.util.connection;

/**
 * Receives the data that arrives on a connection.
 */
public interface DataListener {

	/**
	 * Called with each chunk of received bytes, of the size last set by
	 * Connection.setBytesToReceive.
	 */
	public void onReceive(byte[] data, Connection connection);
}
