package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * An event of a place or of one of its members, its source. The API half asks the implementation
 * half for what a member does with the positive ids; the implementation half reports back with the
 * ids whose high bit is set.
 */
public abstract class PlacesEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	PlacesEvent(PlaceMember source, int id) {
		super(source, id);
	}

	Integer getPlaceId() {
		// Found through the source member's place, so events of the place, its sections and its
		// users carry the same id.
		return ((PlaceMember) getSource()).getPlace().getPlaceId();
	}
}
