package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STSession;

/**
 * An activity added to a place, such as a shared application; the place tells of it coming and
 * going.
 */
class Activity implements PlaceMember {

	private final Place m_place;

	private final Integer m_memberId;

	/**
	 * Keeps the place and member id, which is all getMemberId and getPlace need.
	 */
	Activity(STSession session, Place place, Integer memberId, int type, byte[] activityData,
		boolean isMine, boolean userCreated) {
		m_place = place;
		m_memberId = memberId;
	}

	public Integer getMemberId() {
		return m_memberId;
	}

	public Place getPlace() {
		return m_place;
	}

	/**
	 * Events for an activity are taken and told to nobody.
	 */
	public void processPlacesEvent(PlacesEvent event) {
	}
}
