package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;

/**
 * A watched public group; its members are watched by its own invisible session.
 */
class WioGroup extends WioEntity {

	private final STGroup m_group;

	/**
	 * Null until setInvisibleSession. The members are the objects this session watches.
	 */
	private Integer m_invisibleSessionId;

	WioGroup(STGroup group) {
		m_group = group;
	}

	STGroup getSTGroup() {
		return m_group;
	}

	STId getId() {
		return m_group.getId();
	}

	short getType() {
		return WatchedObjectsFactory.GROUP;
	}

	Integer getInvisibleSessionId() {
		return m_invisibleSessionId;
	}

	void setInvisibleSession(Integer sessionId) {
		m_invisibleSessionId = sessionId;
	}
}
