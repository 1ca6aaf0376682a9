package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

/**
 * The awareness service: watch lists that report the status and attributes of users and public
 * groups.
 */
public interface AwarenessService extends STCompApi {

	/**
	 * @return a new, empty watch list.
	 */
	WatchList createWatchList();

	/**
	 * @return the status last reported for the user on any watch list, or null if the user is
	 * not watched.
	 */
	STUserStatus findUserStatus(STUser user);

	/**
	 * Adds attribute keys to those reported to the attribute listeners of the watch lists.
	 */
	void addToAttrFilter(int[] keys);

	/**
	 * Keys not in the filter are ignored. The whole remaining filter is sent again.
	 */
	void removeFromAttrFilter(int[] keys);

	/**
	 * A listener added during a dispatch is told from the next event on.
	 */
	void addAwarenessServiceListener(AwarenessServiceListener listener);

	void removeAwarenessServiceListener(AwarenessServiceListener listener);
}
