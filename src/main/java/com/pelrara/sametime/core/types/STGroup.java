package com.pelrara.sametime.core.types;

/**
 * A public group of a community directory.
 */
public class STGroup extends STObject {

	public STGroup(STId id, String name, String desc) {
		// Equality comes from STObject and uses the id only; name and description don't count.
		super(id, name, desc);
	}
}
