package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STExtendedAttribute;

/**
 * A request to add keys to the attribute filter (id 7) or remove them (id 8), or a report to a
 * watch list: attributes of a watched object changed (id 0x80000002) or one was removed (id
 * 0x80000003).
 */
public class AttributeEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	static final int ADD_TO_FILTER = 7;

	static final int REMOVE_FROM_FILTER = 8;

	/**
	 * Report ids have the high bit set, so they are negative as int. AwarenessComp tells reports
	 * from requests that way.
	 */
	static final int ATTR_CHANGED = 0x80000002;

	static final int ATTR_REMOVED = 0x80000003;

	/**
	 * The list that gets a report; null for filter requests.
	 */
	private final Integer m_listId;

	private final STWatchedObject m_object;

	/**
	 * Null in a removal report.
	 */
	private final STExtendedAttribute[] m_attributes;

	/**
	 * 0 in a change report.
	 */
	private final int m_key;

	/**
	 * Null in a report; set only for filter requests.
	 */
	private final int[] m_filterKeys;

	AttributeEvent(Object source, int id, int[] filterKeys) {
		this(source, id, null, null, null, 0, filterKeys);
	}

	AttributeEvent(Object source, int id, Integer listId, STWatchedObject object,
		STExtendedAttribute[] attributes, int key) {
		this(source, id, listId, object, attributes, key, null);
	}

	private AttributeEvent(Object source, int id, Integer listId, STWatchedObject object,
		STExtendedAttribute[] attributes, int key, int[] filterKeys) {
		super(source, id);
		m_listId = listId;
		m_object = object;
		m_attributes = attributes;
		m_key = key;
		m_filterKeys = filterKeys;
	}

	Integer getListId() {
		return m_listId;
	}

	int[] getFilterKeys() {
		return m_filterKeys;
	}

	public STWatchedObject getWatchedObject() {
		return m_object;
	}

	/**
	 * @return the attributes that changed.
	 */
	public STExtendedAttribute[] getAttributeList() {
		// The array is returned as held, not copied.
		return m_attributes;
	}

	/**
	 * @return the key of the removed attribute.
	 */
	public int getAttributeKey() {
		return m_key;
	}
}
