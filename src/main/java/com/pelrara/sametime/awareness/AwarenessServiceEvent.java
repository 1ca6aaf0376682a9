package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The awareness service became available (id 0x80000004) or unavailable (id 0x80000005).
 */
public class AwarenessServiceEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * High bit set, so negative as int, like the other report ids.
	 */
	static final int SERVICE_AVAILABLE = 0x80000004;

	static final int SERVICE_UNAVAILABLE = 0x80000005;

	public AwarenessServiceEvent(Object source, int id) {
		super(source, id);
	}
}
