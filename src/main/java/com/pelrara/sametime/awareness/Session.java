package com.pelrara.sametime.awareness;

/**
 * A set of watches: a watch list (visible, its events go to the list's listeners) or the members
 * of a watched group (invisible, never notified).
 */
class Session {

	private final Integer m_id;

	/**
	 * Fixed at creation. Only visible sessions are sent events.
	 */
	private final boolean m_visible;

	Session(Integer id, boolean visible) {
		m_id = id;
		m_visible = visible;
	}

	Integer getId() {
		return m_id;
	}

	boolean isVisible() {
		return m_visible;
	}
}
