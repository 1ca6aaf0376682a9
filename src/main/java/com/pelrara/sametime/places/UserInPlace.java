/*
 * Represents a user's membership in one section of a place, addressed by its member id. Listeners
 * are not stored when added: addUserInPlaceListener sends ADD_LISTENER and then SUBSCRIBE through
 * the place. The listener is kept only when a LISTENER_ADDED report returns to processPlacesEvent,
 * which also hands the member's attribute and failure reports to the stored listeners.
 */
package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUser;

import java.util.Vector;

/**
 * A user in a section of a place.
 */
public class UserInPlace extends STUser implements PlaceMember {

	private final transient Place m_place;

	private final Integer m_memberId;

	// the user's section, set again by the implementation half
	transient Section m_section;

	/**
	 * Copy-on-write: add and remove swap in a new vector, so processPlacesEvent iterates the one
	 * it read at its start.
	 */
	private transient Vector m_listeners = new Vector();

	UserInPlace(STSession session, Integer memberId, Place place, Section section, STId id,
		String name, STLoginId loginId, short selectedAliasType, int connectionHandle) {
		super(id, name, "");
		m_memberId = memberId;
		m_place = place;
		m_section = section;
	}

	public Integer getMemberId() {
		return m_memberId;
	}

	public Place getPlace() {
		return m_place;
	}

	public Section getSection() {
		return m_section;
	}

	/**
	 * Adds the listener and subscribes to the user, whose attributes then come as changed.
	 */
	public void addUserInPlaceListener(UserInPlaceListener listener) {
		m_place.sendEvent(new PlaceMemberEvent(this, PlaceMemberEvent.ADD_LISTENER, listener));
		m_place.sendEvent(new PlaceMemberEvent(this, PlaceMemberEvent.SUBSCRIBE));
	}

	/**
	 * Takes effect at once, unlike adding. A listener removed before its LISTENER_ADDED report
	 * arrives is still stored when that report comes.
	 */
	public synchronized void removeUserInPlaceListener(UserInPlaceListener listener) {
		Vector v = (Vector) m_listeners.clone();
		v.removeElement(listener);
		m_listeners = v;
	}

	private synchronized void addListener(Object listener) {
		Vector v = (Vector) m_listeners.clone();
		v.addElement(listener);
		m_listeners = v;
	}

	public void processPlacesEvent(PlacesEvent event) {
		if (!(event instanceof PlaceMemberEvent)) {
			return;
		}
		PlaceMemberEvent e = (PlaceMemberEvent) event;
		if (e.getId() == PlaceMemberEvent.LISTENER_ADDED) {
			addListener(e.getListener());
			// The listener being added is stored but not told of its own LISTENER_ADDED. Ids
			// outside the switch below, such as the request ids, reach no listener.
			return;
		}
		Vector listeners = m_listeners;
		for (int i = 0; i < listeners.size(); i++) {
			UserInPlaceListener listener = (UserInPlaceListener) listeners.elementAt(i);
			switch (e.getId()) {
			case PlaceMemberEvent.ATTRIBUTE_CHANGED:
				listener.attributeChanged(e);
				break;
			case PlaceMemberEvent.ATTRIBUTE_REMOVED:
				listener.attributeRemoved(e);
				break;
			case PlaceMemberEvent.CHANGE_ATTRIBUTE_FAILED:
				listener.changeAttributeFailed(e);
				break;
			case PlaceMemberEvent.REMOVE_ATTRIBUTE_FAILED:
				listener.removeAttributeFailed(e);
				break;
			case PlaceMemberEvent.QUERY_ATTR_CONTENT_FAILED:
				listener.queryAttrContentFailed(e);
				break;
			case PlaceMemberEvent.SEND_FAILED:
				listener.sendFailed(e);
				break;
			}
		}
	}
}
