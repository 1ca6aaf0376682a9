package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;

/**
 * The places component: creates the places this user enters. The requests of a place and its
 * members go to the implementation half as events; what happens in the place reaches their
 * listeners on the session's event thread.
 * @see com.pelrara.sametime.places.PlacesService
 */
public class PlacesComp extends STComp implements PlacesService {

	public PlacesComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.places.PlacesComp", session);
		// created before registration, so the requests of the first place have a handler
		new PlacesImpl(session);
		session.registerComponent(getName(), this);
	}

	public Place createPlace(String name, String displayName, EncLevel encLevel, int placeType,
		short publishMode) {
		// Only makes the object; nothing goes to the server until enter, and each call makes a new
		// Place with its own place id.
		return new Place(this, name, displayName, encLevel, placeType, publishMode);
	}
}
