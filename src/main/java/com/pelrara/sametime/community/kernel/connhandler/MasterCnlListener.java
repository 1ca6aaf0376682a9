package com.pelrara.sametime.community.kernel.connhandler;

import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgIn;

import java.io.IOException;

/**
 * Receives the messages of a master channel and the state of the connection under it.
 */
public interface MasterCnlListener {

	/**
	 * Called on the connect thread after the first message has been sent.
	 */
	public void onConnected(ConnectionHandler connection);

	public void onConnectFailed(ConnectionHandler connection, int reason);

	public void onProtocolErrorOccured(ConnectionHandler connection);

	public void onConnectionClosed(int reason, ConnectionHandler connection);

	/**
	 * Gets the messages with the id of the master channel; an IOException is reported as a
	 * protocol error.
	 */
	public void onReceive(VpkMsgIn msg) throws IOException;
}
