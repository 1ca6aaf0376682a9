package com.pelrara.sametime.lookup;

import java.util.EventListener;

/**
 * Told of the content of the groups a GroupContentGetter queries.
 */
public interface GroupContentListener extends EventListener {

	void groupContentQueried(GroupContentEvent event);

	/**
	 * getReason says why the content could not be had. The content may be null.
	 */
	void queryGroupContentFailed(GroupContentEvent event);
}
