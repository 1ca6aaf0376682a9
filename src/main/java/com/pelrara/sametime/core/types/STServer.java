package com.pelrara.sametime.core.types;

/**
 * A community server, known by its login id.
 */
public class STServer extends STObject {

	public STServer(STLoginId loginId, String name, String desc) {
		// The login id is the object's id; STUserInstance.dump writes it back through getId().
		super(loginId, name, desc);
	}
}
