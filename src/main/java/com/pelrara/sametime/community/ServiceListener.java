package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Receives the services that the server reports available, in answer to senseService.
 */
public interface ServiceListener extends EventListener {

	/**
	 * Called on the session's event thread once for each service that the server reports.
	 */
	public void serviceAvailable(ServiceEvent event);
}
