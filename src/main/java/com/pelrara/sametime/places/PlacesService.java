package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;

/**
 * Group chats: places on the server, each with its sections, the stage among them, and the users
 * in them.
 */
public interface PlacesService extends STCompApi {

	/**
	 * @return a place of that name, not yet entered
	 */
	public Place createPlace(String name, String displayName, EncLevel encLevel, int placeType,
		short publishMode);
}
