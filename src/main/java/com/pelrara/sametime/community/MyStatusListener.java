package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Receives the changes of the logged in user's own status.
 */
public interface MyStatusListener extends EventListener {

	/**
	 * Called on the session's event thread, and only while a login exists.
	 */
	public void myStatusChanged(MyStatusEvent event);
}
