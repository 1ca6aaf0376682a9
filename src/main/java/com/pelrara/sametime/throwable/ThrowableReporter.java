/*
 * Keeps one shared instance that logs each throwable given to it at SEVERE level, then passes it
 * to every registered listener in the order they were added.
 */
package com.pelrara.sametime.throwable;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands throwables caught on the toolkit's own threads to the application's listeners.
 */
public class ThrowableReporter {

	private static ThrowableReporter s_instance;

	private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.throwable");

	private final Vector<ThrowableReporterListener> m_listeners = new Vector<ThrowableReporterListener>();

	private ThrowableReporter() {
	}

	public static synchronized ThrowableReporter getInstance() {
		// Created lazily under the class lock, so concurrent first calls get the same instance.
		if (s_instance == null)
			s_instance = new ThrowableReporter();
		return s_instance;
	}

	public void addThrowableReporterListener(ThrowableReporterListener listener) {
		// A listener already present is skipped, so it is notified once per throwable.
		if (!m_listeners.contains(listener))
			m_listeners.addElement(listener);
	}

	public void caughtThrowable(Throwable t) {
		if (m_logger.isLoggable(Level.SEVERE)) {
			m_logger.logp(Level.SEVERE, getClass().getName(), "caughtThrowable", "Caught throwable", t);
		}
		// Works on a snapshot, so a listener added during notification is not called for this
		// throwable.
		Object[] listeners = m_listeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			((ThrowableReporterListener) listeners[i]).notifyThrowableCaught(t);
		}
	}
}
