package com.pelrara.sametime.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Debug {

	private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util");

	private Debug() {
	}

	/**
	 * Reports a broken assumption: logs it with the caller's stack and goes on.
	 */
	public static void stAssert(boolean condition) {
		if (!condition && m_logger.isLoggable(Level.SEVERE)) {
			// The AssertionError is never thrown; it only carries the caller's stack trace into
			// the log.
			m_logger.logp(Level.SEVERE, Debug.class.getName(), "stAssert",
				"Assertion failed", new AssertionError());
		}
	}
}
