package com.pelrara.sametime.places;

import java.util.EventListener;

/**
 * Receives the activities of a place coming and going.
 */
public interface ActivityListener extends EventListener {

	/**
	 * Place calls these on its PlaceListeners, which extend this interface.
	 */
	public void activityAdded(PlaceEvent event);

	public void activityRemoved(PlaceEvent event);

	public void addActivityFailed(PlaceEvent event);
}
