package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STSession;

import java.util.Vector;

/**
 * A section of a place, in which users are. The stage is the section of member id 1.
 */
public class Section implements PlaceMember {

	/**
	 * Member id of the stage; isStage compares the id only.
	 */
	static final int STAGE_ID = 1;

	private final Place m_place;

	private final Integer m_memberId;

	private Vector m_listeners = new Vector();

	Section(STSession session, Place place, Integer memberId, int key) {
		m_place = place;
		m_memberId = memberId;
	}

	public Integer getMemberId() {
		return m_memberId;
	}

	public Place getPlace() {
		return m_place;
	}

	public boolean isStage() {
		return m_memberId.intValue() == STAGE_ID;
	}

	/**
	 * Sends the text to the users in the section, this user among them.
	 */
	public void sendText(String text) {
		// Goes as SEND_TEXT; Section itself dispatches only SectionEvents and LISTENER_ADDED.
		m_place.sendEvent(new PlaceMemberEvent(this, PlaceMemberEvent.SEND_TEXT, text));
	}

	/**
	 * Adds the listener and subscribes to the section, whose users then come as entered.
	 */
	public void addSectionListener(SectionListener listener) {
		// ADD_LISTENER goes before SUBSCRIBE so that, if they are handled in order, the listener
		// is in place when the users entered arrive.
		m_place.sendEvent(new PlaceMemberEvent(this, PlaceMemberEvent.ADD_LISTENER, listener));
		// Every added listener sends SUBSCRIBE again.
		m_place.sendEvent(new PlaceMemberEvent(this, PlaceMemberEvent.SUBSCRIBE));
	}

	/**
	 * Removal is immediate and sends no request.
	 */
	public synchronized void removeSectionListener(SectionListener listener) {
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
		// Checked before the SectionEvent test, as LISTENER_ADDED comes as a PlaceMemberEvent.
		if (event instanceof PlaceMemberEvent && event.getId() == PlaceMemberEvent.LISTENER_ADDED) {
			addListener(((PlaceMemberEvent) event).getListener());
		}
		if (!(event instanceof SectionEvent)) {
			return;
		}
		SectionEvent e = (SectionEvent) event;
		// Read once; changes made during the loop are not seen by it.
		Vector listeners = m_listeners;
		for (int i = 0; i < listeners.size(); i++) {
			SectionListener listener = (SectionListener) listeners.elementAt(i);
			switch (e.getId()) {
			case SectionEvent.USERS_ENTERED:
				listener.usersEntered(e);
				break;
			case SectionEvent.USER_LEFT:
				listener.userLeft(e);
				break;
			case SectionEvent.ADD_ALLOWED_USERS_FAILED:
				listener.addAllowedUsersFailed(e);
				break;
			case SectionEvent.REMOVE_ALLOWED_USERS_FAILED:
				listener.removeAllowedUsersFailed(e);
				break;
			}
		}
	}
}
