package com.pelrara.sametime.buddylist.xml;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * An event of the buddy list service: a list retrieved (3) or not (4, with the storage result as
 * the reason), saved (7) or not (8), updated by another login (107), the service available (102)
 * or not (101).
 */
public class XmlBuddyListEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 when the event is built without a reason.
	 */
	private int m_reason = 0;

	/**
	 * Null unless built with a list; no constructor sets both a reason and a list.
	 */
	private XmlBuddyList m_buddyList = null;

	public XmlBuddyListEvent(Object source, int id) {
		super(source, id);
	}

	public XmlBuddyListEvent(Object source, int id, int reason) {
		super(source, id);
		m_reason = reason;
	}

	public XmlBuddyListEvent(Object source, int id, XmlBuddyList buddyList) {
		super(source, id);
		m_buddyList = buddyList;
	}

	public int getReason() {
		return m_reason;
	}

	/**
	 * @return the list retrieved or saved, or null.
	 */
	public XmlBuddyList getBuddyList() {
		return m_buddyList;
	}
}
