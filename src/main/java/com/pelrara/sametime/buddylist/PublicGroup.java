package com.pelrara.sametime.buddylist;

import com.pelrara.sametime.core.types.STId;

/**
 * A directory group in a classic buddy list.
 */
public class PublicGroup extends BLGroup {

	private final STId m_id;

	public PublicGroup(STId id, String blId, String name, boolean open) {
		super(blId, name, open);
		// The directory id, kept apart from the list id that BLGroup holds.
		m_id = id;
	}

	public STId getId() {
		return m_id;
	}
}
