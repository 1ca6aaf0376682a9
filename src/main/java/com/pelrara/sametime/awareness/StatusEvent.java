package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;

/**
 * A request of a watch list to the awareness component (create 1, destroy 2, reset 3, add 5,
 * remove 6), or a report to a watch list: users whose status changed (id 0x80000001) or a group
 * that was cleared (id 0x80000006).
 */
public class StatusEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * High bit set, so AwarenessComp treats it as a report.
	 */
	static final int USER_STATUS_CHANGED = 0x80000001;

	static final int GROUP_CLEARED = 0x80000006;

	private final Integer m_listId;

	/**
	 * Null when built without objects, as for create, destroy and reset.
	 */
	private final STObject[] m_objects;

	/**
	 * Null unless built with a group.
	 */
	private final STGroup m_group;

	public StatusEvent(Object source, int id, Integer listId) {
		this(source, id, listId, null, null);
	}

	/**
	 * @param objects the objects to add or remove, or the watched users whose status changed.
	 */
	public StatusEvent(Object source, int id, Integer listId, STObject[] objects) {
		this(source, id, listId, objects, null);
	}

	public StatusEvent(Object source, int id, Integer listId, STGroup group) {
		this(source, id, listId, null, group);
	}

	private StatusEvent(Object source, int id, Integer listId, STObject[] objects, STGroup group) {
		super(source, id);
		m_listId = listId;
		m_objects = objects;
		m_group = group;
	}

	public Integer getListId() {
		return m_listId;
	}

	public STObject[] getSTObjects() {
		return m_objects;
	}

	/**
	 * @return the users whose status changed, each with its group when it was reported through
	 * a watched public group.
	 */
	public STWatchedUser[] getWatchedUsers() {
		// The cast needs the array itself to be an STWatchedUser[]. An STObject[] that holds users
		// throws ClassCastException.
		return (STWatchedUser[]) m_objects;
	}

	/**
	 * @return the group that was cleared.
	 */
	public STGroup getGroup() {
		return m_group;
	}
}
