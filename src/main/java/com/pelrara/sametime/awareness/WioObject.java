package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STId;

/**
 * A watched object (a user) in the table of watched entities.
 */
class WioObject extends WioEntity {

	/**
	 * Kept to look up groups in isWatched.
	 */
	private final WioEntityTable m_table;

	private final STWatchedUser m_object;

	private final short m_type;

	WioObject(WioEntityTable table, STWatchedUser object, short type) {
		m_table = table;
		m_object = object;
		m_type = type;
	}

	STWatchedUser getWatchedObject() {
		return m_object;
	}

	STId getId() {
		return m_object.getId();
	}

	short getType() {
		return m_type;
	}

	/**
	 * @return true if the object is watched as a member of the given watched group.
	 */
	boolean isWatched(STId groupId) {
		WioGroup group = m_table.getGroup(groupId);
		// Calls the Integer overload of WioEntity, not itself. A group that is not watched gives
		// false.
		return group != null && isWatched(group.getInvisibleSessionId());
	}
}
