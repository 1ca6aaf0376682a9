package com.pelrara.sametime.awareness;

/**
 * Told when the awareness service of the server becomes available or unavailable.
 */
public interface AwarenessServiceListener {

	void serviceAvailable(AwarenessServiceEvent event);

	/**
	 * Also called for any service event whose id is not SERVICE_AVAILABLE.
	 */
	void serviceUnavailable(AwarenessServiceEvent event);
}
