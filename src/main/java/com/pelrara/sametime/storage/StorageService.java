package com.pelrara.sametime.storage;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STAttribute;

/**
 * Keeps attributes of the logged-in user on the server, each under a numeric key. Replies come
 * to the listeners with the id that the request returned.
 */
public interface StorageService extends STCompApi {

	/**
	 * A listener gets the replies to every request, not just its own, so it should match them by
	 * request id.
	 */
	void addStorageServiceListener(StorageServiceListener listener);

	void removeStorageServiceListener(StorageServiceListener listener);

	/**
	 * Asks for the attribute stored under the key.
	 * @return the request id, which the reply carries.
	 */
	Integer queryAttr(int key);

	/**
	 * Stores the attribute, replacing any stored under its key.
	 * @return the request id, which the reply carries.
	 */
	Integer storeAttr(STAttribute attr);
}
