package com.pelrara.sametime.places;

import com.pelrara.sametime.core.types.STExtendedAttribute;

import java.util.EventListener;

/**
 * An event of a member of a place: its attributes, the messages sent to it, its subscription and
 * its listeners.
 */
public class PlaceMemberEvent extends PlacesEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Requests with positive ids; the reports below have the high bit set.
	 */
	static final int SUBSCRIBE = 1;

	static final int SEND_TEXT = 3;

	static final int CHANGE_ATTRIBUTE = 5;

	static final int REMOVE_ATTRIBUTE = 6;

	static final int ADD_LISTENER = 8;

	static final int ATTRIBUTE_CHANGED = 0x80000001;

	static final int ATTRIBUTE_REMOVED = 0x80000002;

	static final int SEND_FAILED = 0x80000006;

	static final int QUERY_ATTR_CONTENT_FAILED = 0x80000007;

	static final int CHANGE_ATTRIBUTE_FAILED = 0x80000008;

	static final int REMOVE_ATTRIBUTE_FAILED = 0x80000009;

	/**
	 * Reports that an ADD_LISTENER request was handled; members add the listener only then.
	 */
	static final int LISTENER_ADDED = 0x8000000A;

	private STExtendedAttribute m_attribute;

	private int m_attrKey;

	private String m_text;

	private EventListener m_listener;

	// the fields of a data message, which no caller of this toolkit sends
	private int m_type;

	private byte[] m_data;

	PlaceMemberEvent(PlaceMember member, int id) {
		super(member, id);
	}

	/**
	 * @param value the key of the attribute removed or to remove, else the status of a request
	 */
	PlaceMemberEvent(PlaceMember member, int id, int value) {
		super(member, id);
		// Only for the attribute removal ids is value kept as the key; for any other id
		// getAttributeKey returns 0.
		if (id == ATTRIBUTE_REMOVED || id == REMOVE_ATTRIBUTE) {
			m_attrKey = value;
		}
	}

	PlaceMemberEvent(PlaceMember member, int id, int attrKey, int status) {
		super(member, id);
		m_attrKey = attrKey;
	}

	PlaceMemberEvent(PlaceMember member, int id, STExtendedAttribute attribute) {
		super(member, id);
		m_attribute = attribute;
		// Copied from the attribute, so getAttributeKey also works for change events; a null
		// attribute throws here.
		m_attrKey = attribute.getKey();
	}

	PlaceMemberEvent(PlaceMember member, int id, String text) {
		super(member, id);
		m_text = text;
	}

	PlaceMemberEvent(PlaceMember member, int id, EventListener listener) {
		super(member, id);
		m_listener = listener;
	}

	public PlaceMember getPlaceMember() {
		return (PlaceMember) getSource();
	}

	public int getAttributeKey() {
		return m_attrKey;
	}

	/**
	 * The same source as getPlaceMember.
	 */
	PlaceMember getMember() {
		return (PlaceMember) getSource();
	}

	Integer getMemberId() {
		return getMember().getMemberId();
	}

	STExtendedAttribute getAttribute() {
		return m_attribute;
	}

	String getText() {
		return m_text;
	}

	EventListener getListener() {
		return m_listener;
	}

	int getType() {
		return m_type;
	}

	byte[] getData() {
		return m_data;
	}
}
