package com.pelrara.sametime.core.util.connection;

/**
 * A direct socket connection to the community server on the given port; the
 * host is the one the session logs in to.
 */
public class SocketConnection extends DirectSocketConnection {

	public SocketConnection(int port, long timeout) {
		// Passes no host; only the port and timeout are set here.
		super(null, port, timeout);
	}
}
