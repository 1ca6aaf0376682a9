package com.pelrara.sametime.places;

/**
 * A member of a place, known by its member id in the place: the place itself (id 0), its
 * sections, the users in them and its activities.
 */
public interface PlaceMember {

	/**
	 * 0 for the place itself; Place.getMember maps 0 to the place.
	 */
	public Integer getMemberId();

	public Place getPlace();

	/**
	 * Takes what the implementation half reports about the member and tells its listeners.
	 */
	public void processPlacesEvent(PlacesEvent event);
}
