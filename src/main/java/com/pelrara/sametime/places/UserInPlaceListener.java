package com.pelrara.sametime.places;

import java.util.EventListener;

/**
 * Receives the attributes of a user in a place, and the failures of the requests about the user.
 */
public interface UserInPlaceListener extends EventListener {

	/**
	 * The attribute events and the failure events all arrive as a PlaceMemberEvent.
	 */
	public void attributeChanged(PlaceMemberEvent event);

	public void attributeRemoved(PlaceMemberEvent event);

	public void changeAttributeFailed(PlaceMemberEvent event);

	public void removeAttributeFailed(PlaceMemberEvent event);

	public void queryAttrContentFailed(PlaceMemberEvent event);

	public void sendFailed(PlaceMemberEvent event);
}
