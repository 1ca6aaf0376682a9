package com.pelrara.sametime.awareness;

/**
 * Receives the status changes of the users on a watch list.
 */
public interface StatusListener {

	/**
	 * Called for every report except GROUP_CLEARED.
	 */
	void userStatusChanged(StatusEvent event);

	/**
	 * A watched public group lost its content.
	 */
	void groupCleared(StatusEvent event);
}
