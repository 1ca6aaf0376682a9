package com.pelrara.sametime.places;

/**
 * Receives the entering and leaving of a place, its sections and its activities coming and
 * going, and the failures of its requests.
 */
public interface PlaceListener extends ActivityListener {

	/**
	 * Place calls this after setting its in-place state; enterFailed and left follow the same way.
	 */
	public void entered(PlaceEvent event);

	public void enterFailed(PlaceEvent event);

	public void left(PlaceEvent event);

	public void sectionAdded(PlaceEvent event);

	public void sectionRemoved(PlaceEvent event);

	public void addAllowedUsersFailed(PlaceEvent event);

	public void removeAllowedUsersFailed(PlaceEvent event);

	public void invite15UserFailed(PlaceEvent event);
}
