/*
 * Stands for the logged-in user in a place. Attribute changes leave as PlaceMemberEvent requests
 * through the place; reports come back through processPlacesEvent, where MyselfEvent messages go
 * to the MyMsgListeners kept here and all other events go to the inherited UserInPlace handling.
 */
package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;

import java.util.Vector;

/**
 * The logged-in user in a place: sets its own attributes and receives the messages of the other
 * members.
 */
public class MyselfInPlace extends UserInPlace {

	/**
	 * Add and remove swap in a new vector rather than changing this one, so a dispatch loop keeps
	 * walking the vector it read even while listeners change.
	 */
	private transient Vector m_msgListeners = new Vector();

	MyselfInPlace(STSession session, Integer memberId, Place place, Section section, STId id,
		String name, STLoginId loginId) {
		super(session, memberId, place, section, id, name, loginId, (short) 0, 0);
	}

	/**
	 * Sets the attribute; the users subscribed to this user hear of it.
	 */
	public void changeAttribute(STExtendedAttribute attribute) {
		getPlace().sendEvent(new PlaceMemberEvent(this, PlaceMemberEvent.CHANGE_ATTRIBUTE, attribute));
	}

	public void removeAttribute(int key) {
		getPlace().sendEvent(new PlaceMemberEvent(this, PlaceMemberEvent.REMOVE_ATTRIBUTE, key));
	}

	public synchronized void addMyMsgListener(MyMsgListener listener) {
		Vector v = (Vector) m_msgListeners.clone();
		v.addElement(listener);
		m_msgListeners = v;
	}

	public synchronized void removeMyMsgListener(MyMsgListener listener) {
		Vector v = (Vector) m_msgListeners.clone();
		v.removeElement(listener);
		m_msgListeners = v;
	}

	public void processPlacesEvent(PlacesEvent event) {
		// The class test must come before the id switch: TEXT_RECEIVED shares the value 0x80000001
		// with PlaceMemberEvent.ATTRIBUTE_CHANGED, so without it an attribute report would be
		// taken for a received text.
		if (!(event instanceof MyselfEvent)) {
			super.processPlacesEvent(event);
			return;
		}
		Vector listeners = m_msgListeners;
		for (int i = 0; i < listeners.size(); i++) {
			MyMsgListener listener = (MyMsgListener) listeners.elementAt(i);
			switch (event.getId()) {
			case MyselfEvent.TEXT_RECEIVED:
				listener.textReceived((MyselfEvent) event);
				break;
			case MyselfEvent.DATA_RECEIVED:
				listener.dataReceived((MyselfEvent) event);
				break;
			}
		}
	}
}
