package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The places service of the server came up or went down.
 */
class PlacesServiceEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * The source may be any object, unlike PlacesEvent, which takes a PlaceMember.
	 */
	PlacesServiceEvent(Object source, int id) {
		super(source, id);
	}
}
