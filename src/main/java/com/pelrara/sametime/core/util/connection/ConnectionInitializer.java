package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens a connection: starts it on a host, then waits until it is ready for
 * the first send, within the connection's timeout (0 waits without limit).
 * The time between pauseSleep and restartSleep, such as a name lookup or an
 * installation, is not counted.
 */
public class ConnectionInitializer implements ClosedListener {

	private Logger m_logger = Logger.getLogger(Connection.class.getPackage().getName());

	private Connection m_connection;

	// The caller's closed listener, set once the connection is open.
	private ClosedListener m_closedListener = null;

	private boolean m_closed = false;

	private boolean m_paused = false;

	// Time counted before the last restart, and the time of that restart.
	private long m_spent = 0;

	private long m_runStart;

	public ConnectionInitializer(Connection connection) {
		m_connection = connection;
	}

	/**
	 * Opens the connection to the host. When it is ready, the closed listener
	 * and then the data listener are set, and true is returned; if it fails,
	 * closes or times out first, false is returned and no listener is told.
	 */
	public boolean openConnection(String host, DataListener dataListener, ClosedListener closedListener) {
		m_connection.resetState();
		synchronized (this) {
			// Clears what a previous open left, so the same initializer can open again.
			m_closedListener = null;
			m_closed = false;
			m_paused = false;
			m_spent = 0;
			m_runStart = System.currentTimeMillis();
		}
		// Set before opening, so a close during the attempt ends the wait below instead of
		// reaching the caller.
		m_connection.setClosedListener(this);

		boolean ready = false;
		try {
			m_connection.initializeConnection(host, this);
			// The connection is not asked while this lock is held: it may hold its own lock
			// while it reports a close here.
			while (!(ready = m_connection.isReadyForInitialSend())) {
				synchronized (this) {
					long timeout = m_connection.getTimeout();
					// While paused, the timeout never fires.
					if (m_closed || (timeout > 0 && !m_paused && spent() >= timeout))
						break;
					// Readiness is not signalled, so the loop polls every 50 ms; a close or a
					// restart wakes it early.
					wait(50);
				}
			}
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "openConnection", 
					"Could not open " + m_connection, e);
			}
			return false;
		} catch (InterruptedException e) {
		}

		// An interrupt ends the wait as a timeout does: the connection is closed and false
		// returned.
		boolean closed;
		synchronized (this) {
			closed = m_closed;
			// Checked under the same lock that sets the listener, so a close lands either in
			// m_closed or with the caller, never neither.
			if (ready && !closed) {
				m_closedListener = closedListener;
			}
		}
		if (ready && !closed) {
			m_connection.setDataListener(dataListener);
			return true;
		}
		if (!closed) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "openConnection", 
					"Timed out opening " + m_connection);
			}
			// The close report comes here while no caller listener is set, so the caller is not
			// told.
			m_connection.close();
		}
		return false;
	}

	private long spent() {
		// Example: 300 ms counted before a pause and 200 ms since the restart give 500.
		return m_spent + (m_paused ? 0 : System.currentTimeMillis() - m_runStart);
	}

	/**
	 * Stops counting time against the timeout.
	 */
	public synchronized void pauseSleep() {
		// Pauses don't nest: a second pause is ignored and one restart resumes counting.
		if (!m_paused) {
			m_spent += System.currentTimeMillis() - m_runStart;
			m_paused = true;
		}
	}

	/**
	 * Counts time against the timeout again.
	 */
	public synchronized void restartSleep() {
		if (m_paused) {
			m_runStart = System.currentTimeMillis();
			m_paused = false;
			notifyAll();
		}
	}

	/**
	 * Passes a close on to the caller's listener once the connection is open;
	 * before that, ends the wait in openConnection.
	 */
	public void onConnectionClosed(int reason, Connection connection) {
		ClosedListener listener;
		synchronized (this) {
			listener = m_closedListener;
			if (listener == null) {
				m_closed = true;
				notifyAll();
			}
		}
		if (listener != null) {
			// Called outside the lock, so the caller's listener can call back into this object or
			// the connection.
			listener.onConnectionClosed(reason, connection);
		}
	}
}
