package com.pelrara.sametime.location;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STUser;

/**
 * Reports where watched users are. The locations come to the listeners.
 */
public interface LocationService extends STCompApi {

	/**
	 * Listeners also hear when the location service becomes available or unavailable.
	 */
	void addLocationServiceListener(LocationServiceListener listener);

	void removeLocationServiceListener(LocationServiceListener listener);

	/**
	 * Watches the location of the user; the listeners are told of it at once and whenever the
	 * service comes up again.
	 */
	void addWatchedUser(STUser user);
}
