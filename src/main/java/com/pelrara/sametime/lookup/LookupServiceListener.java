package com.pelrara.sametime.lookup;

import java.util.EventListener;

/**
 * Told when the lookup service becomes available.
 */
public interface LookupServiceListener extends EventListener {

	/**
	 * No call tells of the service going away.
	 */
	void serviceAvailable(LookupEvent event);
}
