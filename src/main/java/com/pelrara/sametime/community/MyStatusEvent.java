package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The logged in user's own status was set by the server; its source is the Login.
 */
public class MyStatusEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	static final int MY_STATUS_CHANGED = 4;

	MyStatusEvent(Login source) {
		// Carries no status; read the status from the source's getMyStatus.
		super(source, MY_STATUS_CHANGED);
	}
}
