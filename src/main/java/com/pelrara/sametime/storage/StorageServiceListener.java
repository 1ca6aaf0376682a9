package com.pelrara.sametime.storage;

import java.util.EventListener;

/**
 * Told of the replies of the storage service and of its state.
 */
public interface StorageServiceListener extends EventListener {

	/**
	 * A query was answered: the result, and the attributes found.
	 */
	void attrQueried(StorageEvent event);

	/**
	 * A store was answered: the result, and the attributes stored.
	 */
	void attrStored(StorageEvent event);

	/**
	 * Another login of the user stored attributes, whose keys the event holds.
	 */
	void attrUpdated(StorageEvent event);

	/**
	 * Raised only once the storage channel is open. Requests made before then are answered as
	 * failed.
	 */
	void serviceAvailable(StorageEvent event);

	/**
	 * The result holds the reason the channel closed, or 0 when the login ended.
	 */
	void serviceUnavailable(StorageEvent event);
}
