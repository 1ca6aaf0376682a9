package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;

/**
 * Makes the watched form of an object given to a watch list, and tells its type in the add and
 * remove requests.
 */
public class WatchedObjectsFactory {

	/** The type of a user in an add or remove request. */
	public static final short USER = 2;

	/** The type of a public group in an add or remove request. */
	public static final short GROUP = 3;

	/**
	 * @param object a user; groups are watched as they are.
	 */
	STWatchedUser getWatchedObject(STObject object) {
		// The cast fails for anything that is not an STUser, so groups must not be passed here.
		return new STWatchedUser((STUser) object);
	}

	/**
	 * Every object is typed as a user.
	 */
	short getType(STObject object) {
		return USER;
	}
}
