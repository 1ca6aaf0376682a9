package com.pelrara.sametime.location;

import java.util.EventListener;

/**
 * Told of the locations of the watched users, of one's own location and of the state of the
 * location service.
 */
public interface LocationServiceListener extends EventListener {

	/**
	 * The location of a watched user, as it is now.
	 */
	void locationChanged(LocationEvent event);

	/**
	 * A watched user has no location.
	 */
	void locationRemoved(LocationEvent event);

	/**
	 * One's own location was set or changed.
	 */
	void myLocationChanged(LocationEvent event);

	void myLocationChangeFailed(LocationEvent event);

	void myLocationRemoved(LocationEvent event);

	/**
	 * Removing one's own location did not succeed.
	 */
	void myLocationRemovedFailed(LocationEvent event);

	void serviceAvailable(LocationEvent event);

	/**
	 * No further call tells when the service comes back; serviceAvailable does that.
	 */
	void serviceUnavailable(LocationEvent event);
}
