package com.pelrara.sametime.core.comparch;

/**
 * The implementation half of a component, registered in the session under the name of its API
 * half.
 */
public abstract class STCompImpl extends STCompPart {

	/**
	 * @throws DuplicateObjectException if the session already holds an implementation of this
	 * component.
	 */
	protected STCompImpl(String name, STSession session) throws DuplicateObjectException {
		super(name, session);
		// Registers after the fields are set. A duplicate name throws here, and the object stays
		// unregistered.
		session.registerImpl(name, this);
	}
}
