package com.pelrara.sametime.core.comparch;

/**
 * Thrown when a session, a component or a component implementation is created under a name that
 * is already taken.
 */
public class DuplicateObjectException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * STSession's messages name the duplicate and, for components, the session.
	 */
	public DuplicateObjectException(String message) {
		super(message);
	}
}
