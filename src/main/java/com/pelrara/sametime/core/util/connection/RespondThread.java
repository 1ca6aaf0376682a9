package com.pelrara.sametime.core.util.connection;

/**
 * Thread that runs the native agent's respond loop, which calls back the
 * AgentLinks with their events until AgentLink stops it.
 */
class RespondThread extends Thread {

	RespondThread() {
		super("AgentLink RespondThread");
		// Daemon, so a native loop still running never keeps the JVM alive.
		setDaemon(true);
	}

	public void run() {
		AgentLink.respondThread();
	}
}
